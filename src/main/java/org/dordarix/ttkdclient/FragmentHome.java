/*
 * Builds the home tab: a list of four entry rows, a tracking-number box with scan and search
 * buttons, and an image carousel over two pictures. onViewCreated runs initView, which wires the
 * list and buttons, and then initViewPager, which builds the pager and its dots once and starts a
 * worker thread. That thread posts the next page index to viewHandler every three seconds.
 * atomicInteger holds the current page and is shared by that thread, viewHandler and
 * AdPageChangeListener, which also recolors the dots. A twelve-digit number, typed or scanned, is
 * added to the billhistory table if it is not there yet, then opened in BillDetailActivity.
 */
package org.dordarix.ttkdclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.PreferenceUtils;

/**
 * 首页
 */
@SuppressLint({ "ValidFragment", "NewApi" })
public class FragmentHome extends BackHandledFragment {

	// Context passed in at construction; the Intents, inflaters, preference reads and database
	// calls in this class use it instead of the attached activity.
	private Context _context;
	public View rootView = null;

	private ListView listView;
	private List<Map<String, Object>> listItems;// 存放文字、图片信息
	private ListViewAdapter listViewAdapter; // 适配器
	private Integer[] imageIDs = { R.drawable.homepage_item_1,
			R.drawable.homepage_item_2, R.drawable.homepage_item_3,
			R.drawable.homepage_item_4 }; // 图片
	private String[] titles = { "我要查件", "我要寄件", "附近网点", "工具" };
	private String[] subtitles = { "扫条码或输入运单号查询，方便快捷", "打400电话或在网上下单，方便又省时",
			"根据您当前位置，显示出您附近的网点", "派送范围  服务网点 禁运品 时效查询" };
	private ViewPager adViewPager;
	private List<View> pageViews;
	private ImageView[] imageViews;
	private ImageView imageView;
	private AdPageAdapter adapter;
	// Page index the carousel shows or moves to next. The scroll thread writes it through
	// atomicOption and onPageSelected writes it on a swipe, so both threads touch it, hence the
	// atomic type.
	private AtomicInteger atomicInteger = new AtomicInteger(0);
	private boolean isContinue = true;
	private Thread scrollThread;
	private EditText billcode;
	private Button bt_search;
	private String mailno;
	private Button scanbtn;
	// Request code for the CaptureActivity launch, matched again in onActivityResult.
	private static final int SCAN = 102;
	private LinearLayout pagerLayout;

	private String customer;
	// Set by the first onBackPressed so that only the first back press pops the back stack.
	private boolean hadIntercept;

	public FragmentHome(Context context) {
		_context = context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept across onCreateView calls and reused instead of being inflated
		// again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.homepage, null);
		}
		// A view can have only one parent, so the kept view is detached from its old container
		// before it is returned for a new one.
		ViewGroup parent = (ViewGroup) rootView.getParent();
		if (parent != null) {
			parent.removeView(rootView);
		}
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		initView(view);
		initViewPager(view);
	}

	/**
	 * 初始化轮播广告位对象
	 * 
	 * @param view
	 */
	private void initViewPager(View view) {
		// The pager and its dots are created only on the first call; later calls only re-attach the
		// adapter and the page listener below.
		if (null == adViewPager) {
			pagerLayout = (LinearLayout) view.findViewById(R.id.ll);
			adViewPager = new ViewPager(_context);
			// Screen size is read from preferences under the keys as spelled. The pager spans that
			// width and a quarter of the height, e.g. a height of 1920 gives 480; if the keys are
			// absent both default to 0.
			int height = PreferenceUtils.getPrefInt(_context, "g_hight", 0);
			int width = PreferenceUtils.getPrefInt(_context, "g_width", 0);
			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height / 4);
			adViewPager.setLayoutParams(params);
			pagerLayout.addView(adViewPager);
			initPageAdapter();
			// This must run before the scroll thread starts below, because atomicOption reads
			// imageViews.length.
			initCirclePoint(view);
		}

		// Views may only be touched on the main thread, so this worker thread just posts the
		// page index to viewHandler. The 3000 ms sleep in atomicOption sets the carousel
		// speed. onDestroy interrupts it, and the fragment, added again, starts a new one here.
		if (null == scrollThread) {
			scrollThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (!Thread.currentThread().isInterrupted()) {
						if (isContinue) {
							// The message's what field carries the page index. The loop posts the
							// current index first, then advances it and sleeps.
							viewHandler.sendEmptyMessage(atomicInteger.get());
							atomicOption();
						}
					}
				}
			});
			scrollThread.start();
		}

		adViewPager.setAdapter(adapter);
		adViewPager.setOnPageChangeListener(new AdPageChangeListener());
		adapter.notifyDataSetChanged();
	}

	private final Handler viewHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A Handler built with no arguments uses the looper of the thread that creates it,
			// here the thread that builds the fragment. setCurrentItem also fires onPageSelected,
			// which writes the same index back.
			adViewPager.setCurrentItem(msg.what);
			super.handleMessage(msg);
		}
	};

	/**
	 * 原子操作 对当前页面的页码进行 加1 操作后判断是否超过了最后一页 超过了 返回第一页
	 */
	private void atomicOption() {
		// With two pages, 0 becomes 1 and is kept; 1 becomes 2, which exceeds length - 1 = 1, so 2
		// is subtracted and the next page is 0.
		atomicInteger.incrementAndGet();
		if (atomicInteger.get() > imageViews.length - 1) {
			atomicInteger.getAndAdd(-2);
		}

		try {
			// An interrupt ends the wait early; the flag is set again so that the loop ends.
			Thread.sleep(3000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 初始化广告栏适配器 添加要轮播的图片
	 */
	private void initPageAdapter() {
		// Carousel pages are two fixed drawables. The dot count in initCirclePoint and the wrap in
		// atomicOption both follow this list's size.
		pageViews = new ArrayList<View>();

		// 保存图片的ImageView
		ImageView img1 = new ImageView(_context);
		img1.setBackgroundResource(R.drawable.gga);
		pageViews.add(img1);

		ImageView img2 = new ImageView(_context);
		img2.setBackgroundResource(R.drawable.ggb);
		pageViews.add(img2);

		adapter = new AdPageAdapter(pageViews);
	}

	/*
	 * 广告轮播位的原点处理
	 */
	private void initCirclePoint(View view) {
		ViewGroup group = (ViewGroup) view.findViewById(R.id.viewGroup);
		// One dot per page, each 10 by 10 pixels with 5-pixel side margins. Only the first starts
		// focused, which matches page 0.
		imageViews = new ImageView[pageViews.size()];
		for (int i = 0; i < pageViews.size(); i++) {
			imageView = new ImageView(_context);
			// 获取LinearLayout的布局参数
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					10, 10);
			// 左右边距
			layoutParams.setMargins(5, 0, 5, 0);
			imageView.setLayoutParams(layoutParams);
			imageViews[i] = imageView;
			if (i == 0) {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
			group.addView(imageViews[i]);
		}
	}

	public void initView(View view) {
		// An empty string means no login. It is read once per view creation and checked later when
		// the send row is tapped.
		customer = PreferenceUtils.getPrefString(_context, "customer", "");
		listView = (ListView) view.findViewById(R.id.list);
		listItems = getListItems();
		listViewAdapter = new ListViewAdapter(_context, listItems); // 创建适配器
		listView.setAdapter(listViewAdapter); // 设置列表显示的适配器
		listView.setOnItemClickListener(new itemClick());

		billcode = (EditText) view.findViewById(R.id.et_number);
		scanbtn = (Button) view.findViewById(R.id.bt_scan);
		scanbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent openCameraIntent = new Intent(_context,
						CaptureActivity.class);
				// The scan result comes back to onActivityResult under request code SCAN.
				startActivityForResult(openCameraIntent, SCAN);
			}
		});
		bt_search = (Button) view.findViewById(R.id.bt_search);
		bt_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mailno = billcode.getText().toString();
				// Only exactly twelve digits 0-9 pass. Anything else shows a toast and leaves the
				// text in the box.
				if (!isMailNo(mailno)) {
					DialogUtil.getInstance().ToastShow(_context, "请输入12位单号!");
				} else {
					// findByBillcode returns true when no history row has this number, so a number
					// already recorded is not inserted again.
					if (findByBillcode(mailno)) {
						insert(mailno);
					}
					// The box is cleared before the detail screen opens; the number travels in the
					// extra named mailno.
					billcode.setText("");
					Intent itn = new Intent(_context, BillDetailActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("mailno", mailno);
					itn.putExtras(bundle);
					startActivity(itn);
				}
			}
		});
	}

	private boolean findByBillcode(String billcode) {
		// The number is placed between double quotes in the SQL text. The result is what
		// DBOpenHelper.query returns for this handler, which answers true for an empty cursor.
		String strsql = "select * from billhistory where billcode=\"" + billcode
				+ "\"";
		return DBOpenHelper.getInstance(_context).query(strsql,
				new ResultSetHandler() {

					@Override
					public boolean handle(Cursor rs) {
						return rs.getCount() == 0;
					}
				});
	}

	private void insert(String billcode) {
		// The time stamp uses the device's default time zone, as year-month-day and a 24-hour time
		// with seconds.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String datetime = sdf.format(new Date());
		String strsql = "insert into billhistory(billcode,datetime) values(\""
				+ billcode + "\",\"" + datetime + "\")";
		DBOpenHelper.getInstance(_context).opersql(strsql);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == SCAN && resultCode == Activity.RESULT_OK) {
			String scanResult = data.getExtras().getString("result");
			// judgeScan sets mailno only for a twelve-digit result and otherwise clears the box.
			// The check after it ensures that the mailno used below was just set by this scan and
			// is not an earlier value.
			judgeScan(scanResult, billcode);
			if (!isMailNo(scanResult)) {
				return;// 非12位单号只清空输入框
			}
			if (findByBillcode(mailno)) {
				insert(mailno);
			}
			Intent itn = new Intent(_context, BillDetailActivity.class);
			Bundle bundle2 = new Bundle();
			bundle2.putString("mailno", mailno);
			itn.putExtras(bundle2);
			startActivity(itn);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void judgeScan(String scanResult, EditText billcode) {
		// Uses the same pattern as isMailNo. On a match the number is shown with the cursor at its
		// end; no search starts from here.
		if (scanResult.matches("^[0-9]{12}$")) {
			mailno = scanResult;
			billcode.setText(scanResult);
			billcode.setFocusable(true);
			billcode.requestFocus();
			billcode.setSelection(scanResult.length());
		} else {
			billcode.setText("");
		}
	}

	// 获取列表项数据
	private List<Map<String, Object>> getListItems() {
		List<Map<String, Object>> listItems = new ArrayList<Map<String, Object>>();
		// imageIDs, titles and subtitles are parallel arrays. Index i of each forms row i, so
		// all three must keep the same length and order.
		for (int i = 0; i < imageIDs.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", imageIDs[i]);
			map.put("tv1", titles[i]);
			map.put("tv2", subtitles[i]);
			listItems.add(map);
		}
		return listItems;
	}

	// 自定义适配器类
	public class ListViewAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater listContainer;
		private List<Map<String, Object>> listItems;

		public ListViewAdapter(Context context,
				List<Map<String, Object>> listItems) {
			this.context = context;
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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder; // 自定义控件集合
			// A row view is inflated only when convertView is null. Its children are cached in a
			// ViewHolder tag so later binds skip findViewById.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.homepage_item,
						null); // 按homepage_item布局实例化一个新的视图
				holder.ItemImage = (ImageView) convertView
						.findViewById(R.id.ItemImage);
				holder.tv1 = (TextView) convertView.findViewById(R.id.tv1);
				holder.tv2 = (TextView) convertView.findViewById(R.id.tv2);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag(); // 如果视图容器已创建，则直接取出相关视图对象
			}
			// Every field is set on each bind, so a recycled view never keeps the previous row's
			// image or text.
			holder.ItemImage.setBackgroundResource((Integer) listItems
					.get(position).get("ItemImage"));
			holder.tv1.setText((String) listItems.get(position)
					.get("tv1"));
			holder.tv2.setText((String) listItems.get(position)
					.get("tv2"));

			return convertView;
		}
	}

	public final class ViewHolder {
		public ImageView ItemImage;
		public TextView tv1;
		public TextView tv2;
	}

	// listview的点击事件
	private final class itemClick implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The cast holds because getListItems builds every row as a HashMap.
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);

			// Rows are dispatched by their title text, so any change to titles must be repeated
			// here.
			if (item.get("tv1").equals("我要查件")) {
				Intent itn = new Intent(_context, BillSearchActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("我要寄件")) {
				// customer was read in initView, so a login made after that shows here only once
				// the view is created again.
				if ("".equals(customer)) {
					DialogUtil.getInstance().ToastShow(_context,
							"您还未登录系统，请登录...");
					Intent itn = new Intent(_context, LoginActivity.class);
					startActivity(itn);
				} else {
					Intent itn = new Intent(_context, SentActivity.class);
					startActivity(itn);
				}
			}
			if (item.get("tv1").equals("附近网点")) {
				Intent itn = new Intent(_context,
						NearbyLocationActivity.class);
				startActivity(itn);
			}
			if (item.get("tv1").equals("工具")) {
				Intent itn = new Intent(_context, ToolsActivity.class);
				startActivity(itn);
			}
		}
	}

	/*
	 * 判断客户是否输入的12位数字
	 */
	public static boolean isMailNo(String str) {
		// Matches strings of exactly twelve digits. A null argument makes matcher throw
		// NullPointerException.
		String strPattern = "^[0-9]{12}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private final class AdPageAdapter extends PagerAdapter {

		private List<View> views = null;

		public AdPageAdapter(List<View> views) {
			this.views = views;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(views.get(position));

		}

		@Override
		public int getCount() {
			return views.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(views.get(position), 0);
			return views.get(position);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}

	private final class AdPageChangeListener implements
			ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The scroll counter is synced to the shown page, so after a manual swipe the
			// auto-advance continues from there.
			atomicInteger.getAndSet(position);
			// Each pass marks the selected dot focused and dot i unfocused unless i is the
			// selected one, so in the end only the selected dot is focused.
			for (int i = 0; i < imageViews.length; i++) {
				imageViews[position].setBackgroundResource(R.drawable.page_indicator_focused);
				if (position != i) {
					imageViews[i].setBackgroundResource(R.drawable.page_indicator_unfocused);
				}
			}

		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// 结束广告轮播线程
		if (scrollThread != null) {
			// The interrupt wakes the sleep in atomicOption. Nulling the field lets the null check
			// in initViewPager pass next time.
			scrollThread.interrupt();
			scrollThread = null;
		}
	}

	@Override
	protected boolean onBackPressed() {
		// The first press pops the fragment manager's back stack and consumes the event by
		// returning true. hadIntercept is not cleared in this class, so later presses return false
		// and are left to the host.
		if (hadIntercept) {
			return false;
		} else {
			getFragmentManager().popBackStack();
			hadIntercept = true;
			return true;
		}
	}
}
