/*
 * Shows a grid of region names the user drills through: a top-level list picked by radio tab, then
 * the cities of a tapped entry, then the counties of a tapped city. Tapping a county returns
 * "pname cname name" in the "addr" extra with RESULT_CODE and finishes. getData refills the shared
 * lstImageItem list in place from one of four queries and builds a new SimpleAdapter over it,
 * while taps rely on the adapter already attached to the grid seeing the refilled list.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.LogOutUtil;

public class ChooseAreaActivity extends Activity {
	/**
	 * Result code sent back with the chosen address.
	 */
	public static final int RESULT_CODE = 1;
	/**
	 * One list shared by every adapter built here; getData clears and refills it in place rather
	 * than replacing it.
	 */
	private ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
	public SimpleAdapter saImageItems;
	private ImageButton bt_b;
	private TextView tvname;
	private GridView gridview;
	private RadioGroup tab_menu; 
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 请求自定义title;
		setContentView(R.layout.activity_choosearea);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);// 填充相应的自定义titlebar布局
		
		//将当前acctivity加入管理栈当中
		LogOutUtil.getInstance().addActivity(this);

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("选择地区");
		
		gridview = (GridView) findViewById(R.id.gridview);
		// Starts on the tag=1 list.
		getData(0,"","");
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(new ItemClickListener());
		
		tab_menu = (RadioGroup) findViewById(R.id.tab_menu);
		tab_menu.setOnCheckedChangeListener(new checkedChangeListener());
		
	}
	
	private final class checkedChangeListener implements RadioGroup.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(RadioGroup group, int checkId) {
			// rbDL loads the tag=1 rows and rbGAT the tag=2 rows; any other id leaves the list as
			// it is but still rebinds it below.
			switch (checkId) {
			case R.id.rbDL:
				getData(0,"","");
				break;
			case R.id.rbGAT:
				getData(1,"","");
				break;
			default:
				break;
			}
			// Rebinding is needed here because getData replaced saImageItems with a new adapter.
			gridview.setAdapter(saImageItems);
			gridview.setOnItemClickListener(new ItemClickListener());
			saImageItems.notifyDataSetChanged();
		}
	}
	
	/**
	 * typeid 0 and 1 load provinces by tag, 2 loads cities whose province_id equals pname, and 3
	 * loads counties whose city_name equals cname; any other value leaves sql empty. Each row map
	 * records the typeid so a tap knows its level.
	 */
	private void getData(int typeid,String pname,String cname){
		String sql = "";
		if(typeid==0){
			sql = "select * from provinces where tag=1";
		}
		if(typeid==1){
			sql = "select * from provinces where tag=2";
		}
		if(typeid==2){
			sql = "select * from citys where province_id="+pname;
		}
		if(typeid==3){
			sql = "select * from county where  city_name='"+cname+"'";
		}
		lstImageItem.clear();
		DBOpenHelper.getInstance(this).query(sql, new ResultSetHandler() {
			@Override
			public boolean handle(Cursor rs) {
				rs.moveToFirst();
				// Runs getCount passes, so an empty result leaves the list empty.
				for(int i=0;i<rs.getCount();i++){
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("typeid", typeid);
					if(typeid==0||typeid==1){
						// Appending "" turns a null column into the text "null".
						String name = rs.getString(rs.getColumnIndex("sname"))+"";
						String id = rs.getString(rs.getColumnIndex("_id"))+"";
						map.put("id",id);
						map.put("name", name);
					}
					if(typeid==2){
						// A city's fname is what a tap on it passes on as the county query's
						// city_name.
						String fname = rs.getString(rs.getColumnIndex("fname"))+"";
						String name = rs.getString(rs.getColumnIndex("sname"))+"";
						String id = rs.getString(rs.getColumnIndex("_id"))+"";
						String pid = rs.getString(rs.getColumnIndex("province_id"))+"";
						map.put("id", id);
						map.put("pid", pid);
						map.put("fname",fname);
						map.put("name", name);
					}
					if(typeid==3){
						String cname = rs.getString(rs.getColumnIndex("city_name"))+"";
						String id = rs.getString(rs.getColumnIndex("_id"))+"";
						String pname = rs.getString(rs.getColumnIndex("province_name"))+"";
						String name = rs.getString(rs.getColumnIndex("name"))+"";
						map.put("id", id);
						map.put("pname",pname);
						map.put("cname", cname);
						map.put("name", name);
					}
					lstImageItem.add(map);
					rs.moveToNext();
				}
				return false;
			}
		});
		// Only the "name" value is shown, in the R.id.fname view of each cell.
		saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.choosearea_item, new String[] {"name" },
				new int[] { R.id.fname });
	}
	
	/**
	 * 控件点击事件
	 */
	public class ItemClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// This is the adapter attached to the grid, not the new one getData builds; both wrap
			// lstImageItem, so notifying this one shows the refilled rows.
			SimpleAdapter saImageItems = (SimpleAdapter) parent
					.getAdapter();
			if (saImageItems == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			// 0 or 1 means a top-level row, so its id loads cities; 2 means a city, so its fname
			// loads counties; 3 means a county, which ends the choice.
			int typeid = (Integer)item.get("typeid");
			if(typeid==0||typeid==1){
				getData(2, (String)item.get("id"), "");
			}
			if(typeid==2){
				getData(3, "",(String)item.get("fname"));
			}
			saImageItems.notifyDataSetChanged();
			if(typeid==3){
				Intent intent = new Intent();
				// For pname "A", cname "B" and name "C" the result is "A B C".
				intent.putExtra("addr",item.get("pname")+" "+item.get("cname")+" "+item.get("name"));
				setResult(RESULT_CODE,intent);
				finish();
			}
		}
	}
	
	/**
	 * 返回按钮，关闭当前界面
	 */
	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			ChooseAreaActivity.this.finish();
		}
	}
	
}
