/*
 * Lets the user look up a waybill by typing or scanning a 12-digit number, and lists the numbers
 * already looked up from the billhistory table with the time each was first stored. Typed input, a
 * scan result and a tap on a history row all end the same way: a BillDetailActivity is started
 * with the number in the "mailno" extra. Before that, the typed and scanned paths check the table,
 * insert the number only when no row has it yet, and reload the list. The mailno field carries the
 * number between these steps, so the scan path depends on judgeScan having set it first.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.activity.CaptureActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;

public class BillSearchActivity extends Activity {
	
	private ImageButton bt_b;
	private TextView tvname;
	
	private ListView listView;
	private ListViewAdapter listViewAdapter;
	/**
	 * Each row is a HashMap with keys "billcode" and "datetime"; itemClick casts rows back to
	 * HashMap, so rows must stay HashMap instances.
	 */
	private List<Map<String, Object>> listItems; // 存放列表项数据
	private Button submit;
	private EditText billcode;
	private Button scanbtn;
	/**
	 * The number acted on last, written by the submit click, judgeScan and itemClick and read when
	 * the detail intent is built.
	 */
	private String mailno;
	/**
	 * Request code that lets onActivityResult tell the scanner's reply apart from other results.
	 */
	private static final int SCAN = 102;
	private LinearLayout ll_clear;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 请求自定义title;
		setContentView(R.layout.activity_search);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);// 填充相应的自定义titlebar布局
		
		//将当前acctivity加入管理栈当中
		LogOutUtil.getInstance().addActivity(this);

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("我要查件");
		bt_b.setOnClickListener(new backclick());
		
		listView=(ListView)findViewById(R.id.list_search);
		// Loads the stored history into the list as soon as the screen opens.
		findAllBillcode();
		billcode = (EditText) findViewById(R.id.et_billcode);
		scanbtn = (Button) findViewById(R.id.bt_scan);
		scanbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(BillSearchActivity.this,
						CaptureActivity.class);
				startActivityForResult(openCameraIntent, SCAN);
			}
		});

		submit=(Button)this.findViewById(R.id.bt_submit);
		submit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//1.首先对输入的运单号进行校验，如果不合法，则弹出消息框，提示用户
				mailno=billcode.getText().toString();
				// Anything but exactly twelve digits, such as eleven digits or a letter mixed in,
				// only shows the toast; nothing is stored and no screen opens.
				if(!BillSearchActivity.isMailNo(mailno)){
					DialogUtil.getInstance().ToastShow(BillSearchActivity.this, "请输入12位单号!");
				}else{
					//1.通过运单号，查询表中是否存在相同运单号，如果否，新增一行记录
					//2.外加查询所有运单号及时间到listview上
					if(findByBillcode(mailno)){
						// Stores the number only when no row has it, so each number appears once;
						// the reload that follows makes the new row visible.
						insert(mailno);
						findAllBillcode();
					}
					//3.进入运单跟踪界面，并且传入运单号
					Intent itn = new Intent(BillSearchActivity.this, BillDetailActivity.class);
					// The detail screen is opened whether or not the number was new, with the
					// number under the "mailno" key.
					Bundle bundle = new Bundle();
					bundle.putString("mailno", mailno);
					itn.putExtras(bundle);
					startActivity(itn);
				}
			}
		});
		ll_clear=(LinearLayout)this.findViewById(R.id.ll_clear);
		ll_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clear();
			}
		});

	}
	
	//判断运单号是否不存在
	private boolean findByBillcode(String billcode){
		// Matches rows with exactly this billcode; the handler answers true when none match, so
		// true here means the number is not stored yet.
		String strsql = "select * from billhistory where billcode=\""+billcode+"\"";
		return DBOpenHelper.getInstance(this).query(strsql, new ResultSetHandler() {
			@Override
			public boolean handle(Cursor rs) {
				return rs.getCount()==0;
			}
		});
	}
	
	//存储查询记录到数据库
	private void insert(String billcode){
		// The stored time is device-clock text in "yyyy-MM-dd HH:mm:ss" form; since repeats are
		// never inserted, it records the first lookup only.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = sdf.format(new Date());
		String strsql = "insert into billhistory(billcode,datetime) values(\""+billcode+"\",\""+datetime+"\")";
		DBOpenHelper.getInstance(this).opersql(strsql);
	}
	
	//查询查询记录
	private void findAllBillcode(){
		String strsql = "select * from billhistory";
		// A fresh list on each call keeps a reload from adding rows twice.
		listItems=new ArrayList<Map<String, Object>>();
		DBOpenHelper.getInstance(this).query(strsql, new ResultSetHandler() {

			@Override
			public boolean handle(Cursor rs) {
				// On an empty table the adapter and click listener are left as they were, so the
				// list keeps what was bound before.
				if(rs.getCount()!=0){
					// Walks the cursor from the first row with one moveToNext per pass, getCount
					// passes in all, keeping the order the query returns.
					rs.moveToFirst();//移动到结果集第一行
					for(int i=0;i<rs.getCount();i++){
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("billcode",rs.getString(rs.getColumnIndex("billcode")));
						map.put("datetime", rs.getString(rs.getColumnIndex("datetime")));
						listItems.add(map);
						//将结果集向后移动一行
						rs.moveToNext();
					}
					// A new adapter over the new list is bound on every reload, together with the
					// row click listener.
					listViewAdapter=new ListViewAdapter(BillSearchActivity.this, listItems);
					listView.setAdapter(listViewAdapter);// 为ListView绑定适配器
					listView.setOnItemClickListener(new itemClick());
					return true;
				}else{
					return false;
				}
			}
		});

	}
	
	
	private void clear(){
		// Deletes every history row, then binds an empty list so the screen empties at once.
		String strsql = "delete from billhistory";
		DBOpenHelper.getInstance(this).opersql(strsql);
		listItems = new ArrayList<Map<String, Object>>();
		listViewAdapter=new ListViewAdapter(BillSearchActivity.this, listItems);
		listView.setAdapter(listViewAdapter);// 为ListView绑定适配器
		listView.setOnItemClickListener(new itemClick());
		listViewAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 返回按钮，关闭当前界面
	 */
	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			BillSearchActivity.this.finish();
		}
	}

	/**
	 * Caches a row's two TextViews and is stored as the row view's tag so recycled rows skip
	 * findViewById.
	 */
	public final class ViewHolder {
		public TextView billcode;
		public TextView datetime;
	}

	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;// 数据集合

		public ListViewAdapter(Context context,
				List<Map<String, Object>> listItems) {
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
			this.listItems = listItems;
		}

		public int getCount() {
			return listItems.size();
		}

		public Object getItem(int position) {
			return listItems.get(position);
		}

		public long getItemId(int position) {
			// The row's position doubles as its id.
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// 自定义视图
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.search_item, null);
				holder.billcode = (TextView) convertView
						.findViewById(R.id.tv_billcode);
				holder.datetime = (TextView) convertView
						.findViewById(R.id.tv_datetime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.billcode.setText((String) listItems.get(position).get(
					"billcode"));
			holder.datetime.setText((String) listItems.get(position).get(
					"datetime"));

			return convertView;
		}

	}
	
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Only a successful reply to SCAN is handled here; every other result goes to the
      // superclass.
      if (requestCode == SCAN && resultCode == RESULT_OK) {
    	// The scanner hands back its text under the "result" key.
    	String scanResult = data.getExtras().getString("result");
    	// judgeScan must run first: it is what puts a valid scan into mailno, which the lookup and
    	// intent below read; an invalid scan just clears the field and the method returns.
    	judgeScan(scanResult,billcode);
    	if(!isMailNo(scanResult)){
    		return;//非12位单号只清空输入框
    	}
		//1.通过查询该运单号，判断是否已经存在
		//2.如果是，则不写入记录，如果否，则写入记录
		if(findByBillcode(mailno)){
			insert(mailno);
			findAllBillcode();
		}
		//直接跳转到详细界面
		Intent itn = new Intent(BillSearchActivity.this, BillDetailActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("mailno", mailno);
		itn.putExtras(bundle);
		startActivity(itn);
      } else {
        super.onActivityResult(requestCode, resultCode, data);
      }
    }
    
    public void judgeScan(String scanResult, EditText billcode){
    	// On a twelve-digit match the number is placed in mailno and in the field, with the cursor
    	// after its last digit; any other text empties the field.
    	if (scanResult.matches("^[0-9]{12}$")) {
    		this.mailno=scanResult;
    		billcode.setText(scanResult);
    		billcode.setFocusable(true);
    		billcode.requestFocus();
    		billcode.setSelection(scanResult.length());
    	}else{
    		billcode.setText("");
    	}
    }
	
    /**
     * The whole string must be exactly twelve digits: "123456789012" passes, while "12345678901"
     * and "12345678901a" fail.
     */
    public static boolean isMailNo(String str){
     	String strPattern = "^[0-9]{12}$";
    	Pattern p = Pattern.compile(strPattern);
	    Matcher m = p.matcher(str);
	    return m.matches();
     }
    
    /*
      点击查询记录，进入运单详细界面
     */
	private final class itemClick implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String,Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
			// The number comes from the tapped row, which is already stored, so nothing is
			// inserted on this path.
			mailno = (String)item.get("billcode");    
			Intent itn = new Intent(BillSearchActivity.this, BillDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("mailno", mailno);
			itn.putExtras(bundle);
			BillSearchActivity.this.startActivity(itn);
		}
		
	}
}
