/*
 * Screen that searches service sites by area and lists the results. The area field is filled in
 * one of two ways. One is the area picker, whose choice comes back through onActivityResult. The
 * other is a network location fix: the locate button starts AMap updates, onLocationChanged fills
 * the field once per tap, and run(), posted 12 seconds later, stops location if no fix has come.
 * The search splits the field into province, city and county and adds the phone key from
 * preferences. It sends a "SiteQuery" request through AbJAX, turns the returned array into maps
 * shown by ListViewAdapter, and a tapped row opens SiteDetailActivity.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.SiteQueryReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.NetworkProber;
import org.dordarix.util.PreferenceConstants;
import org.dordarix.util.PreferenceUtils;

/**
 * Implements Runnable so the activity itself can be posted on the handler as the location timeout.
 */
public class SiteSearchActivity extends Activity implements AMapLocationListener, Runnable {

	private ImageButton bt_b;
	private TextView tvname;
	private Button bt_area, bt_search;
	private EditText et_area;
	private ListView listView;
	private ListViewAdapter listViewAdapter;
	/**
	 * A new list is made on each search; the adapter built in the callback holds this same list.
	 */
	private List<Map<String, Object>> listItems;

	// 高德定位到当前地址
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation; // 用此定位结果
	/**
	 * Created on the main thread, so run() executes on the UI thread alongside the listeners.
	 */
	private Handler handler = new Handler();

	private static final int REQUEST_CODE = 1; // 页面回调
	/**
	 * When true, the next location fix with a full area overwrites the area field, after which it
	 * is cleared, so later fixes leave user edits alone.
	 */
	private boolean isFirst = true; // 是否用定位结果填写地区

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, while setFeatureInt only works
		// after it; swapping them breaks the custom title bar.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sitesearch);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("服务网点查询");

		bt_area = (Button) findViewById(R.id.bt_area);
		bt_area.setOnClickListener(new gpsaddressClick());

		listView = (ListView) findViewById(R.id.list_sitesearch);
		et_area = (EditText) findViewById(R.id.et_area);
		et_area.setOnClickListener(new areaClick());
		bt_search = (Button) findViewById(R.id.bt_search);
		bt_search.setOnClickListener(new searchClick());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Only the area picker's reply is handled; both the request code and
		// ChooseAreaActivity.RESULT_CODE must match.
		if (requestCode == REQUEST_CODE && resultCode == ChooseAreaActivity.RESULT_CODE) {
			// The picked text replaces the whole field, so the search later splits it on single
			// spaces.
			String addr = data.getExtras().getString("addr"); // 得到新Activity关闭后返回的数据
			et_area.setText(addr);
		}
	}

	private final class gpsaddressClick implements OnClickListener {
		@Override
		public void onClick(View view) {
			// Resetting the flag lets this tap overwrite the field even if an earlier fix already
			// filled it.
			isFirst = true;
			initgps();
		}
	}

	/**
	 * 初始化定位
	 */
	private void initgps() {
		// Releasing the previous manager first keeps repeated taps from leaving several listeners
		// registered.
		stopLocation();// 再次定位前释放上次的定位
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Network provider, at least 2000 ms and 10 m between updates.
		aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		// Each tap posts one more timeout; when it fires, run() checks whether any fix arrived.
		handler.postDelayed(this, 12000);
		// aMapLocation keeps the last fix across taps, so once any fix has come, this toast no
		// longer shows even when offline.
		if (!NetworkProber.isNetworkAvailable(this) && aMapLocation == null) {
			DialogUtil.getInstance().ToastShow(this, "获取当前地址失败！");
		}
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		// Clearing the field makes a second call do nothing and makes initgps fetch a fresh
		// instance.
		aMapLocManager = null;
	}

	@Override
	protected void onDestroy() {
		// The pending timeout is removed first so run() cannot act after the screen is gone.
		handler.removeCallbacks(this);
		stopLocation();
		super.onDestroy();
	}

	/**
	 * The plain platform callbacks are left empty; only the AMapLocation overload does any work.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			// Keeping the fix is what run() and initgps later test for.
			this.aMapLocation = location;// 判断超时机制

			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				// Defaults to empty; an empty desc splits into one empty part, so nothing is
				// filled.
				desc = locBundle.getString("desc", "");
			}
			if (isFirst) {
				// Expects desc to hold at least three space-separated parts: province, city,
				// county, the same format the search splits on. A shorter one fills nothing.
				String add[] = desc.split(" ");
				if (add.length >= 3) {
					// Only the first three parts are kept: a desc of "A B C D" becomes "A B C",
					// and isFirst is cleared so later fixes stop writing.
					et_area.setText(add[0]+" "+add[1]+" "+add[2]);
					isFirst = false;
				}
			}
		}
	}

	@Override
	public void run() {
		// If a fix did arrive, updates stay registered until the screen is destroyed.
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
	}

	/**
	 * 网点列表适配器
	 */
	public class ListViewAdapter extends BaseAdapter {

		/**
		 * Built from the activity context so inflated rows use its theme.
		 */
		private LayoutInflater listContainer;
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
			// Row ids are just positions, since the maps carry no numeric id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Each row view is inflated once and its TextView cached in the tag, so scrolling
			// reuses views instead of searching them again.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = listContainer.inflate(R.layout.sitesearch_item,
						null);
				holder.siteName = (TextView) convertView
						.findViewById(R.id.tv_siteName);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Each map must hold "siteName" as a String, otherwise the cast throws.
			holder.siteName.setText((String) listItems.get(position).get(
					"siteName"));
			return convertView;
		}
	}

	public final class ViewHolder {
		public TextView siteName;
	}

	private final class areaClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			Intent itn = new Intent(SiteSearchActivity.this,
					ChooseAreaActivity.class);
			// REQUEST_CODE lets onActivityResult tell the picker's reply apart.
			startActivityForResult(itn, REQUEST_CODE);
		}
	}

	private final class itemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The cast holds because the search fills the list with HashMap instances.
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			Intent itn = new Intent(SiteSearchActivity.this,
					SiteDetailActivity.class);
			Bundle bundle = new Bundle();
			// Only name and phone go to the detail screen, although each map also carries number,
			// province, city and county.
			bundle.putString("siteName", (String) item.get("siteName"));
			bundle.putString("tel", (String) item.get("tel"));
			itn.putExtras(bundle);
			startActivity(itn);
		}
	}

	private final class searchClick implements OnClickListener {
		@Override
		public void onClick(View view) {
			String area = et_area.getText().toString();
			// An area of fewer than three parts counts as not chosen.
			if (area.equals("") || area.split(" ").length < 3) {
				DialogUtil.getInstance().Alertdialog(SiteSearchActivity.this, "请选择地区");
			} else {
				// The area reads "province city county" with single spaces, as the check above
				// makes sure; parts 0 to 2 become the request fields.
				String region[] = area.split(" ");
				// Phone key saved in preferences, empty when none is stored.
				String pkey = PreferenceUtils.getPrefString(SiteSearchActivity.this, PreferenceConstants.pkey, "");
				Gson gson = new Gson();
				SiteQueryReq Req = new SiteQueryReq();
				Req.setProvince(region[0]);
				Req.setCity(region[1]);
				Req.setCounty(region[2]);
				// Site number is left empty, so the query filters by area only.
				Req.setSiteNo("");
				Req.setPhoneKey(pkey);
				// The list is replaced before the request and filled in the callback, once the
				// response arrives.
				listItems = new ArrayList<Map<String, Object>>();
				new AbJAX(SiteSearchActivity.this, true).getJSON("SiteQuery", gson.toJson(Req), new AbCallBack() {
					public void run(int isError, Object data) {
						try {
							// Concatenating with "" turns a null response into "null", which is
							// not an object, so parsing throws and the catch shows the no-data
							// alert.
							JSONObject jdata = new JSONObject("" + data);
							String datas = jdata.optString("data");
							// optString gives "" when the key is missing, and "[]" is an empty
							// array; both end with the alert and leave the old list on screen.
							if ("".equals(datas) || "[]".equals(datas)) {
								DialogUtil.getInstance().Alertdialog(SiteSearchActivity.this, "暂无数据！");
								return;
							} else {
								JSONArray ja = jdata.getJSONArray("data");
								for (int i = 0; i < ja.length(); i++) {
									Map<String, Object> map = new HashMap<String, Object>();
									JSONObject jo = ja.getJSONObject(i);
									// getString throws if any field is missing from any element,
									// which aborts the whole loop; the partly filled list is then
									// never bound.
									map.put("siteNo", jo.getString("siteNo"));
									map.put("siteName", jo.getString("siteName"));
									map.put("province", jo.getString("province"));
									map.put("city", jo.getString("city"));
									map.put("county", jo.getString("county"));
									map.put("tel", jo.getString("tel"));
									listItems.add(map);
								}
								// A fresh adapter and click listener are set on each successful
								// search.
								listViewAdapter = new ListViewAdapter(SiteSearchActivity.this,listItems);
								listView.setAdapter(listViewAdapter);
								listView.setOnItemClickListener(new itemClick());
							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtil.getInstance().Alertdialog(SiteSearchActivity.this, "暂无数据！");
						}
					}
				});
			}
		}
	}

	private final class backclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

}
