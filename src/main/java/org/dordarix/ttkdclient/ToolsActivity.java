/*
 * Lists four tool entries, each an icon with a title, and opens the matching screen when one is
 * tapped. getListItems pairs imageIDs with titles by index to build the rows that SimpleAdapter
 * shows, and itemClick picks the target by comparing the tapped row's title text.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
	private SimpleAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;

	/**
	 * Kept in step with titles: entry i uses imageIDs[i] and titles[i], and getListItems walks the
	 * length of imageIDs, so titles must be at least as long.
	 */
	private Integer[] imageIDs = { R.drawable.more_service,
			R.drawable.tools_network, R.drawable.tools_contraband,
			R.drawable.tools_aging };

	/**
	 * itemClick matches these exact strings, so renaming one here needs the same change there, or
	 * the row opens nothing.
	 */
	private String[] titles = { "派送范围", "服务网点", "禁运品", "时效查询" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_tools);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		// Registered so that LogOutUtil.exit() can finish this screen too.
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
		// The key order "ItemImage", "tv1" pairs with ItemImage and tv_name, and these keys must
		// equal the ones put in getListItems.
		listViewAdapter = new SimpleAdapter(this, listItems, R.layout.more_item,
				new String[] { "ItemImage", "tv1" }, new int[] { R.id.ItemImage, R.id.tv_name });
		listView.setAdapter(listViewAdapter);
		listView.setOnItemClickListener(new itemClick());
	}

	// 生成动态数组，加入数据
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imageIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			// Stored as the Integer resource ID, which SimpleAdapter sets as the row's image.
			map.put("ItemImage", imageIDs[i]);// 添加图像资源的ID
			map.put("tv1", titles[i]);// 按序号做ItemText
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
			// The checks are independent rather than else-if; because the titles differ, at most
			// one matches, and a title that matches none does nothing.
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

	private final class backclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Closes only this screen and returns to the one below it.
			ToolsActivity.this.finish();
		}
	}
}
