/*
 * Shows the user's located place and the service sites of that county. initgps starts AMap network
 * location and posts this Runnable as a 12-second check. The first fix fills my_place and calls
 * search, whose SiteQuery reply fills the list, while later fixes only refresh aMapLocation.
 * Tapping a site opens SiteDetailActivity with its name and phone number.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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
 * 附近网点：定位当前地址，列出所在区县的服务网点。
 */
public class NearbyLocationActivity extends Activity implements AMapLocationListener, Runnable {

	/**
	 * 顶部
	 */
	private ImageButton bt_b;
	private TextView tvname;

	private TextView my_place;
	private ListView listView;
	private SimpleAdapter listViewAdapter;
	private List<Map<String, Object>> listItems;

	// 高德定位到当前地址
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation; // 用此定位结果
	private Handler handler = new Handler();

	private boolean isFirst = true; // 只用第一次定位结果查询网点

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_nearbylocation);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);

		/**
		 * 顶部标题
		 */
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("附近网点");

		my_place = (TextView) findViewById(R.id.my_place);
		listView = (ListView) findViewById(R.id.list_sitesearch);
		listView.setOnItemClickListener(new itemClick());

		initgps();
	}

	/**
	 * 初始化定位
	 */
	private void initgps() {
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Updates come at most every 2000 ms and every 10 m, and they keep arriving after the
		// first fix until stopLocation runs.
		aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		// 12秒内没有定位结果则停止定位
		handler.postDelayed(this, 12000);
		// aMapLocation is still null right after the request, so this toast appears whenever no
		// network is connected at start.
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
		// Cleared so that a later call, such as onDestroy after run(), skips the removal.
		aMapLocManager = null;
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(this);
		stopLocation();
		super.onDestroy();
	}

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
			// Any non-null fix is kept; run() checks this field when the 12 seconds are up.
			this.aMapLocation = location;// 判断超时机制

			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				desc = locBundle.getString("desc");
			}
			// Only the first fix searches; later fixes neither change my_place nor query again.
			if (isFirst) {
				// desc: 省 市 区县 街道
				String add[] = desc.split(" ");
				my_place.setText(desc);
				isFirst = false;
				// The first three words are used: for example, desc "P C X S" gives search("P",
				// "C", "X"), and the street word is shown but not sent.
				search(add[0], add[1], add[2]);
			}
		}
	}

	@Override
	public void run() {
		if (aMapLocation == null) {
			stopLocation();// 销毁掉定位
		}
	}

	/**
	 * 查询所在区县的网点
	 */
	private void search(String province, String city, String county) {
		String pkey = PreferenceUtils.getPrefString(NearbyLocationActivity.this, PreferenceConstants.pkey, "");
		Gson gson = new Gson();
		SiteQueryReq Req = new SiteQueryReq();
		Req.setProvince(province);
		Req.setCity(city);
		Req.setCounty(county);
		Req.setSiteNo("");
		Req.setPhoneKey(pkey);
		// Replaced on every search, but the adapter is rebuilt only when sites arrive, so a
		// no-data reply leaves any previous rows on screen.
		listItems = new ArrayList<Map<String, Object>>();
		new AbJAX(NearbyLocationActivity.this, true).getJSON("SiteQuery", gson.toJson(Req), new AbCallBack() {
			public void run(int isError, Object data) {
				try {
					JSONObject jdata = new JSONObject("" + data);
					String datas = jdata.optString("data");
					// optString turns a missing "data" key into an empty string, so that case also
					// takes this no-data branch.
					if ("".equals(datas) || "[]".equals(datas)) {
						DialogUtil.getInstance().Alertdialog(NearbyLocationActivity.this, "暂无数据！");
						return;
					} else {
						JSONArray ja = jdata.getJSONArray("data");
						for (int i = 0; i < ja.length(); i++) {
							Map<String, Object> map = new HashMap<String, Object>();
							JSONObject jo = ja.getJSONObject(i);
							// A missing key makes getString throw; the catch then drops the whole
							// reply, because the adapter is set only after the loop.
							map.put("siteNo", jo.getString("siteNo"));
							map.put("siteName", jo.getString("siteName"));
							map.put("tel", jo.getString("tel"));
							listItems.add(map);
						}
						// Only siteName is displayed; tel and siteName travel on to the click
						// handler through the row map.
						listViewAdapter = new SimpleAdapter(NearbyLocationActivity.this, listItems,
								R.layout.sitesearch_item, new String[] { "siteName" },
								new int[] { R.id.tv_siteName });
						listView.setAdapter(listViewAdapter);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private final class itemClick implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			@SuppressWarnings("unchecked")
			HashMap<String, Object> item = (HashMap<String, Object>) parent
					.getItemAtPosition(position);
			Intent itn = new Intent(NearbyLocationActivity.this,
					SiteDetailActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("siteName", (String) item.get("siteName"));
			bundle.putString("tel", (String) item.get("tel"));
			itn.putExtras(bundle);
			startActivity(itn);
		}
	}

	private final class backclick implements OnClickListener {
		@Override
		public void onClick(View v) {
			// Finishing leads to onDestroy, which stops location and removes the pending check.
			finish();
		}
	}

}
