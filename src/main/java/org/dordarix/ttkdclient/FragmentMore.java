/*
 * Builds the "more" tab: a six-row list of icons and titles. Clicking a row opens the about,
 * contraband, service-site, delivery-time or feedback screen, or runs an update check. initView
 * loads the stored update settings and customer from preferences, then binds the rows from
 * getListItems through ListViewAdapter. The adapter and the click listener share the flag field:
 * getView refreshes it whenever it draws row 5, and a click on that row reads it to choose between
 * a toast and update.update(). The root view is inflated once and reused on later onCreateView
 * calls.
 */
package org.dordarix.ttkdclient;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordarix.util.DialogUtil;
import org.dordarix.util.PreferenceUtils;
import org.dordarix.util.UpdateManager;

/**
 * The only constructor takes a Context, so the system cannot recreate this fragment on its own;
 * MainActivity constructs it directly.
 */
@SuppressLint("ValidFragment")
public class FragmentMore extends BackHandledFragment {

	/**
	 * Kept across onCreateView calls so that returning to this tab shows the same view tree
	 * instead of inflating a new one.
	 */
	public View rootView = null;

	private Context _context;
	private ListView listView;

	private ListViewAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;

	/**
	 * imageIDs and titles are paired by index and must keep the same length and order.
	 * getListItems loops over imageIDs.length and indexes titles with it, and getView treats index
	 * 5 as the update-check row.
	 */
	private Integer[] imageIDs = { R.drawable.more_about,
			R.drawable.tools_contraband, R.drawable.tools_network,
			R.drawable.tools_aging, R.drawable.more_feedback,
			R.drawable.more_version };

	private String[] titles = { "关于天天", "禁运品", "服务网点", "时效查询", "意见反馈",
			"检测升级" };

	/**
	 * Set by the first back press so that the next press is passed on instead of popping the stack
	 * again.
	 */
	private boolean hadIntercept;
	private UpdateManager update;

	private String version = "";
	/**
	 * Copy of the "flag" preference taken when getView draws row 5; the click on that row reads
	 * this copy rather than preferences.
	 */
	private String flag = "";
	private String customer;

	public FragmentMore(Context context) {
		_context = context;
	}

	/**
	 * 进入这个Fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.activity_more, null);
		}
		ViewGroup parent = (ViewGroup) rootView.getParent();// 复用的视图先从原父容器中移除
		// Android throws IllegalStateException when a view that still has a parent is added to
		// another container, so the cached view is detached first.
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;

	}

	// 视图创建完成后初始化控件
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initView(view);

	}

	@SuppressLint("NewApi")
	public void initView(View view) {

		// A new UpdateManager is built on each view creation from the stored update settings; a
		// stored flag of "1" starts the update at once, before the list is bound.
		update = new UpdateManager(_context);
		update.updateType = PreferenceUtils.getPrefString(_context,
				"updateType", "");
		update.servicename = PreferenceUtils.getPrefString(_context,
				"servicename", "");
		update.serviceurl = PreferenceUtils.getPrefString(_context,
				"serviceurl", "");
		update.flag = PreferenceUtils.getPrefString(_context, "flag", "");

		if (update.flag.equals("1")) {
			update.update();
		}

		// Read once per view creation; an empty value sends the feedback row to the login screen
		// instead.
		customer = PreferenceUtils.getPrefString(_context, "customer", "");

		listView = (ListView) view.findViewById(R.id.list_more);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter(_context, listItems);
		listView.setAdapter(listViewAdapter);

		listView.setOnItemClickListener(new itemClick());

	}

	// 生成动态数组，加入数据
	private List<Map<String, Object>> getListItems() {
		// Each row is a HashMap with keys ItemImage and tv1; for example, index 4 yields
		// {ItemImage=R.drawable.more_feedback, tv1=titles[4]}.
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imageIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", imageIDs[i]);// 添加图像资源的ID
			map.put("tv1", titles[i]);// 按序号做ItemText
			listItems.add(map);
		}
		return listItems;
	}

	/**
	 * 单击监听
	 * 
	 */
	private final class itemClick implements AdapterView.OnItemClickListener {
		@SuppressWarnings("unused")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// The cast to HashMap holds because getListItems stores HashMap instances. Rows are
			// matched by their title text, not by position, so renaming a title means changing it
			// here too.
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			if (item.get("tv1").equals("关于天天")) {
				Intent itn = new Intent(_context, AboutActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("禁运品")) {
				Intent itn = new Intent(_context, ContrabandActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("服务网点")) {
				Intent itn = new Intent(_context, SiteSearchActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("时效查询")) {
				Intent itn = new Intent(_context, ExpressAgingActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("意见反馈")) {
				// Feedback needs a logged-in customer; without one a toast is shown and the login
				// screen opens.
				if ("".equals(customer)) {
					DialogUtil.getInstance().ToastShow(_context,
							"您还未登录系统，请登录...");
					Intent itn = new Intent(_context, LoginActivity.class);
					startActivity(itn);
				} else {
					Intent itn = new Intent(_context, FeedbackActivity.class);
					startActivity(itn);
				}
			}
			if (item.get("tv1").equals("检测升级")) {
				// Uses the flag captured while row 5 was drawn: "0" only shows a toast, and any
				// other value runs update.update().
				if (flag.equals("0")) {
					DialogUtil.getInstance().ToastShow(_context, "当前版本为最新版本!");
				} else {
					update.update();
				}

			}
		}
	}

	/**
	 * The first press pops the fragment back stack and returns true to mark it handled; every
	 * later press returns false, leaving it to the caller.
	 */
	protected boolean onBackPressed() {
		if (hadIntercept) {
			return false;
		} else {
			getFragmentManager().popBackStack();
			hadIntercept = true;
			return true;
		}
	}

	/**
	 * *****************************************************************************
	 * 
	 * 以下是自定义的列表适配器内部类
	 * *****************************************************************************
	 */
	public class ListViewAdapter extends BaseAdapter {

		private LayoutInflater listContainer; // 视图容器
		private List<Map<String, Object>> listItems;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> listItems) {
			// Rows are inflated from the given context and read from the caller's list itself.
			listContainer = LayoutInflater.from(context); // 创建视图容器并设置上下文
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
			// The row index doubles as the item id.
			return position;
		}

		// 使用convertView遍历
		@SuppressLint("NewApi")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// 自定义视图
			ViewHolder listItemView = null;
			// Only a new row is inflated and has its child views looked up; a recycled row gets
			// its ViewHolder back from the tag, which saves the findViewById calls.
			if (convertView == null) {
				listItemView = new ViewHolder();

				convertView = listContainer.inflate(R.layout.more_item, null);
				listItemView.ItemImage = (ImageView) convertView
						.findViewById(R.id.ItemImage);// 获取图像控件
				listItemView.tv1 = (TextView) convertView
						.findViewById(R.id.tv_name); // 获取内容控件
				listItemView.tv2 = (TextView) convertView
						.findViewById(R.id.tv_version); // 获取内容控件

				listItemView.bt_new = (Button) convertView
						.findViewById(R.id.bt_new);
				
				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder) convertView.getTag();
			}

			// Only row 5 shows extra state. A flag of "0" shows the stored version text and hides
			// the new button; any other value shows the button instead. All other rows hide both,
			// which also clears state left on a recycled view.
			if (position == 5) {
				flag = PreferenceUtils.getPrefString(_context, "flag", "");

				version = PreferenceUtils
						.getPrefString(_context, "version", "");

				if (flag.equals("0")) {

					listItemView.tv2.setVisibility(View.VISIBLE);
					listItemView.bt_new.setVisibility(View.GONE);
					listItemView.tv2.setText(version);

				} else {

					listItemView.bt_new.setVisibility(View.VISIBLE);
					listItemView.tv2.setVisibility(View.GONE);

				}
			} else {
				listItemView.tv2.setVisibility(View.GONE);
				listItemView.bt_new.setVisibility(View.GONE);
			}

			// 设置文字和控件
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
		/**
		 * Child views of one row, looked up once and cached as the row view's tag.
		 */
		public ImageView ItemImage;
		public Button bt_new;
		public TextView tv1;
		public TextView tv2;
	}

}
