package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordarix.util.LogOutUtil;

/**
 * 工具：派送范围、服务网点、禁运品、时效查询
 */
public class ToolsActivity extends Activity {

	/**
	 * 顶部
	 */
	private ImageButton bt_b;
	private TextView tvname;

	private ListView listView;
	private ListViewAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;

	private Integer[] imgeIDs = { R.drawable.more_service,
			R.drawable.tools_network, R.drawable.tools_contraband,
			R.drawable.tools_aging };

	private String[] textView = { "派送范围", "服务网点", "禁运品", "时效查询" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_tools);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);

		/**
		 * 顶部标题
		 */
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("工具");
		bt_b.setOnClickListener(new backclick());

		listView = (ListView) findViewById(R.id.listview);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter(this, listItems);
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(new itemClick());
	}

	// 生成动态数组，加入数据
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imgeIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", imgeIDs[i]);// 添加图像资源的ID
			map.put("tv1", textView[i]);// 按序号做ItemText
			listItems.add(map);
		}
		return listItems;
	}

	/**
	 * 单击监听
	 */
	private final class itemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			if (item.get("tv1").equals("派送范围")) {
				Intent itn = new Intent(ToolsActivity.this, ServicesActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("服务网点")) {
				Intent itn = new Intent(ToolsActivity.this, SiteSearchActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("禁运品")) {
				Intent itn = new Intent(ToolsActivity.this, ContrabandActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("时效查询")) {
				Intent itn = new Intent(ToolsActivity.this, ExpressAgingActivity.class);
				startActivity(itn);
			}
		}
	}

	/**
	 * 列表适配器
	 */
	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater listContainer; // 视图容器
		private List<Map<String, Object>> listItems;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> listItems) {
			listContainer = LayoutInflater.from(context);
			this.listItems = listItems;
		}

		@Override
		public int getCount() {
			return listItems.size();
		}

		@Override
		public Object getItem(int position) {
			return listItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder listItemView = null;
			if (convertView == null) {
				listItemView = new ViewHolder();
				convertView = listContainer.inflate(R.layout.more_item, null);
				listItemView.ItemImage = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				listItemView.tv1 = (TextView) convertView
						.findViewById(R.id.tv_name);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder) convertView.getTag();
			}
			listItemView.ItemImage.setBackgroundResource((Integer) listItems
					.get(position).get("ItemImage"));
			listItemView.tv1.setText((String) listItems.get(position).get("tv1"));
			return convertView;
		}
	}

	/**
	 * 视图控件
	 */
	public final class ViewHolder {
		public ImageView ItemImage;
		public TextView tv1;
	}

	private final class backclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			ToolsActivity.this.finish();
		}
	}
}
