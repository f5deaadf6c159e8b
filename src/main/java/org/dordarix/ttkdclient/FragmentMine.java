/*
 * Builds the account tab: a header and a six-row list of account actions. With no customer in
 * preferences the header shows a login button; otherwise it shows the user name, or the customer
 * value when the name is empty. initView reads customer and userName once, sets the header and
 * wires the header image and the more button to the account detail screen or to login. Row taps
 * are routed by title text. The last row clears the stored login fields, opens LoginActivity and
 * then calls LogOutUtil's exit.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

/**
 * 我的
 */
@SuppressLint("ValidFragment")
public class FragmentMine extends BackHandledFragment {
	
	/**
	 * Context passed in at construction; the Intents, preferences and list inflater here use it
	 * instead of the attached activity.
	 */
	private Context _context;
	public View rootView = null;
	
	private ListView listView;
	private List<Map<String, Object>> listItems;// 存放文字、图片信息
	private ListViewAdapter listViewAdapter; //适配器
	private Integer[] imageIDs={R.drawable.mine_order,R.drawable.mine_address,R.drawable.mine_complaint
			,R.drawable.mnie_data,R.drawable.mine_password,R.drawable.more_logout};  //图片
	private ImageView image;
	private Button bt;
	private Button bt_more;
	private TextView tv_tell;
	private String userName;
	private String customer;
	private boolean hadIntercept;

	public FragmentMine(Context context) {
		_context=context;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept and reused. It is detached from any old parent first, because
		// a view can have only one parent.
		if(rootView==null){
			rootView=inflater.inflate(R.layout.activity_mine, null);
		}
		ViewGroup parent=(ViewGroup)rootView.getParent();
		if(parent!=null){
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initView(view);
	}

	public void initView(View view){
		// An empty customer means logged out. Both the header branch below and detailClick depend
		// on this value, which is read only when the view is created.
		customer=PreferenceUtils.getPrefString(_context, "customer", "");
		userName=PreferenceUtils.getPrefString(_context, "userName", "");
		bt=(Button)view.findViewById(R.id.bt_login);
		tv_tell=(TextView)view.findViewById(R.id.tv_tell);
		image=(ImageView)view.findViewById(R.id.ItemImage);
		bt_more=(Button)view.findViewById(R.id.bt_more);
		if("".equals(customer)){
			bt.setVisibility(View.VISIBLE);
			tv_tell.setVisibility(View.GONE);
			bt.setOnClickListener(new login());
		}else{
			bt.setVisibility(View.GONE);
			tv_tell.setVisibility(View.VISIBLE);
			if("".equals(userName)){
				tv_tell.setText(customer);
			}else{
				tv_tell.setText(userName);
			}
		}
		// The image and the more button go to the same place: MaterialDetailActivity when logged
		// in, otherwise LoginActivity.
		image.setOnClickListener(new detailClick());
		bt_more.setOnClickListener(new detailClick());
		listView=(ListView)view.findViewById(R.id.listview);
		listItems=getListItems();
		listViewAdapter=new ListViewAdapter(_context, listItems); // 创建适配器
		listView.setAdapter(listViewAdapter); //设置ListView
		listView.setOnItemClickListener(new itemClick());
	}

	//listview的点击事件
	private final class itemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Rows are dispatched by title, so these strings must match the titles array in
			// getListItems exactly.
			HashMap<String,Object> item=(HashMap<String,Object>)parent.getItemAtPosition(position);
			if(item.get("tv").equals("我的订单")){
				Intent itn=new Intent(_context, MyOrderActivity.class);
				startActivity(itn);
			}
			if(item.get("tv").equals("寄件地址")){
				Intent itn=new Intent(_context, AddressActivity.class);
				startActivity(itn);
			}
			if(item.get("tv").equals("我要投诉")){
				Intent itn=new Intent(_context, ComplainActivity.class);
				startActivity(itn);
			}
			if(item.get("tv").equals("修改资料")){
				Intent itn=new Intent(_context, MaterialActivity.class);
				startActivity(itn);
			}
			if(item.get("tv").equals("修改密码")){
				Intent itn=new Intent(_context, PasswordActivity.class);
				startActivity(itn);
			}
			if(item.get("tv").equals("退出当前账号")){
				// Five stored login fields are blanked, so the next initView of either tab sees a
				// logged-out state. LoginActivity is started before exit is called.
				PreferenceUtils.setPrefString(_context, "customer", "");
				PreferenceUtils.setPrefString(_context, "userName", "");
				PreferenceUtils.setPrefString(_context, "mobile", "");
				PreferenceUtils.setPrefString(_context, "email", "");
				PreferenceUtils.setPrefString(_context, "password", "");
				Intent itn=new Intent(_context, LoginActivity.class);
				startActivity(itn);
				//退出,删除栈所有activity
				LogOutUtil.getInstance().exit();
			}
		}
	}
	
	//获取列表项数据
	private List<Map<String, Object>> getListItems() {
		// titles is parallel to imageIDs, with six entries each. The loop runs over
		// imageIDs.length, so titles needs at least as many entries.
		String[] titles={"我的订单","寄件地址","我要投诉","修改资料","修改密码","退出当前账号"};
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < imageIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", imageIDs[i]);
			map.put("tv", titles[i]);
			listItems.add(map);
		}
		return listItems;
	}
	
	//自定义适配器类
	public class ListViewAdapter extends BaseAdapter {
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;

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
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder listItemView = null;
			if (convertView == null) {
				listItemView = new ViewHolder();
				// A row view is inflated only when none is recycled; its children are cached in
				// the ViewHolder tag.
				convertView = listContainer.inflate(R.layout.most_item, null);
				listItemView.ItemImage = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				listItemView.tv = (TextView) convertView
						.findViewById(R.id.tv_name);
				listItemView.ll_line=(LinearLayout)convertView.findViewById(R.id.ll_line);
				convertView.setTag(listItemView);
			} else {
				listItemView = (ViewHolder) convertView.getTag(); // 如果视图容器已创建，则直接取出相关视图对象
			}
			// The icon and title are set on every bind, so a recycled row never shows the previous
			// row's content.
			listItemView.ItemImage.setBackgroundResource((Integer) listItems.get(position).get("ItemImage"));
			listItemView.tv.setText((String) listItems.get(position).get("tv"));
			// Only the fourth row (修改资料) shows its ll_line view; a recycled row hides it again.
			if(position==3){
				listItemView.ll_line.setVisibility(View.VISIBLE);
			}else{
				listItemView.ll_line.setVisibility(View.GONE);
			}
			return convertView;
		}
	}
	
	public final class ViewHolder {
		public ImageView ItemImage;
		public TextView tv;
		public LinearLayout ll_line;
	}
	
	/*
	 * bt.OnClickListener
	 */
	private final class login implements View.OnClickListener{
		/**
		 * Attached only when no customer is stored, so it opens LoginActivity without further
		 * checks.
		 */
		public void onClick(View v){
			Intent itn=new Intent(_context, LoginActivity.class);
			startActivity(itn);
		}
	}
	
	/*
	 * 账号详情和扩大页面
	 */
	private final class detailClick implements View.OnClickListener{
		public void onClick(View v){
			// customer holds the value read in initView, so a login made later is seen only after
			// the view is built again.
			if("".equals(customer)){
				Intent itn=new Intent(_context, LoginActivity.class);
				startActivity(itn);
			}else{
				Intent itn=new Intent(_context, MaterialDetailActivity.class);
				startActivity(itn);
			}
		}
	}

	@Override
	protected boolean onBackPressed() {
		// Only the first back press pops the back stack and returns true; after it, presses return
		// false and are left to the host.
		if(hadIntercept){
			return false;
		}else{
			getFragmentManager().popBackStack();
			hadIntercept=true;
			return true;
		}
	}
}
