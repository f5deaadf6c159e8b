/*
 * Lets a customer place a pickup order. The form is filled by hand, from a region picker screen,
 * from the stored default sender address, or from a network location fix. On submit the form is
 * checked and sent to the server as JSON, and once the server reports success the order is also
 * written to the local orderlist table. The radio group switches between the pickup form and a
 * panel that dials the shown phone number. Location requests, the 12-second timeout posted on
 * handler, and onDestroy share aMapLocManager and aMapLocation. stopLocation runs before each new
 * request and on destroy so the previous listener is unregistered first.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AddressBook;
import org.dordarix.customer.AppOrder;
import org.dordarix.customer.AppOrderReq;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.NetworkProber;
import org.dordarix.util.PreferenceUtils;

/**
 * Implements AMapLocationListener so it receives location fixes itself, and Runnable so it can
 * post itself to handler as the location timeout.
 */
public class SentActivity extends Activity implements AMapLocationListener, Runnable {

	/**
	 * 顶部
	 */
	private Button bt_submit;
	private ImageButton bt_b;
	private TextView tvname;
	private RadioGroup tab_menu;
	/**
	 * 上门取件
	 */
	private LinearLayout ll_OnLine;
	private Button bt_address;
	private EditText et_address;
	private EditText et_name;
	private EditText et_tel;
	private EditText et_detail;

	/**
	 * 电话下单
	 */
	private TextView tv_phonenum;
	private LinearLayout ll_phone;

	/**
	 * 默认地址
	 */
	private Button bt_name;

	/**
	 * 参数
	 */
	private String address;
	private String name;
	private String tel;
	private String detail;
	private String customer;
	private String pkey;
	private String orderNo;
	/**
	 * status is sent with every order and stored in its local copy; type picks the sender rows in
	 * the default-address query.
	 */
	private String status = "已接单";
	private String type = "寄件人";

	private static final int REQUEST_CODE = 1;// 请求码

	/**
	 * 地址
	 */
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Stays null until the first fix and is never reset afterwards, so run() only stops updates
	 * when no fix has ever arrived during this screen's life.
	 */
	private AMapLocation aMapLocation;// 用于判断定位超时
	private Handler handler = new Handler();
	/**
	 * Each tap on bt_address sets this to true, and the first fix with enough parts sets it back
	 * to false.
	 */
	private boolean isFirst = true;

	/**
	 * 设置键盘
	 */
	private LinearLayout ll_name;
	private LinearLayout ll_tel;
	private LinearLayout ll_address;
	private LinearLayout ll_detail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, and setFeatureInt after it, for
		// the custom title layout to take effect.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sent);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);

		/**
		 * 顶部标题
		 */
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("我要寄件");

		/**
		 * 获取参数
		 */
		customer = PreferenceUtils.getPrefString(this, "customer", "");
		pkey = PreferenceUtils.getPrefString(this, "pkey", "");
		bt_b.setOnClickListener(new backclick());

		/**
		 * 取件方式
		 */
		tab_menu = (RadioGroup) findViewById(R.id.tab_menu);
		tab_menu.setOnCheckedChangeListener(new checkedChangeListener());

		/**
		 * 上门取件
		 */
		ll_OnLine = (LinearLayout) findViewById(R.id.ll_OnLine);

		/**
		 * 电话下单
		 */
		ll_phone = (LinearLayout) findViewById(R.id.ll_phone);
		ll_phone.setOnClickListener(new phoneClick());
		tv_phonenum = (TextView) findViewById(R.id.tv_phonenum);

		/**
		 * 地址
		 */
		bt_address = (Button) findViewById(R.id.bt_address);
		bt_address.setOnClickListener(new gpsaddressClick());
		et_address = (EditText) findViewById(R.id.et_address);
		et_address.setOnClickListener(new addressClick());
		et_name = (EditText) findViewById(R.id.et_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_detail = (EditText) findViewById(R.id.et_detail);

		/**
		 * 默认地址
		 */
		bt_name = (Button) findViewById(R.id.bt_name);
		bt_name.setOnClickListener(new nameClick());

		/**
		 * 下单
		 */
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());

		setEditText();
	}

	/**
	 * A tap anywhere on a row layout focuses that row's field and toggles the soft keyboard. The
	 * address row instead opens the region picker, just as the address field does.
	 */
	private void setEditText() {
		/**
		 * 设置edittext键盘生效
		 */
		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_name.requestFocus();
				InputMethodManager m = (InputMethodManager) et_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput shows the keyboard if it is hidden and hides it if it is shown,
				// so a second tap on a row closes it again.
				m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_tel = (LinearLayout) findViewById(R.id.ll_tel);
		ll_tel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_tel.requestFocus();
				InputMethodManager m = (InputMethodManager) et_tel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_address = (LinearLayout) findViewById(R.id.ll_address);
		ll_address.setOnClickListener(new addressClick());
		ll_detail = (LinearLayout) findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_detail.requestFocus();
				InputMethodManager m = (InputMethodManager) et_detail.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				m.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			SentActivity.this.finish();
		}
	}

	private final class checkedChangeListener implements OnCheckedChangeListener {

		public void onCheckedChanged(RadioGroup group, int checkId) {
			// Any other id leaves both panels unchanged.
			switch (checkId) {
			case R.id.rbOnLine:
				ll_OnLine.setVisibility(View.VISIBLE);
				ll_phone.setVisibility(View.GONE);
				break;
			case R.id.rbTel:
				ll_OnLine.setVisibility(View.GONE);
				ll_phone.setVisibility(View.VISIBLE);
				break;
			}
		}
	}

	private final class addressClick implements OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(SentActivity.this, ChooseAreaActivity.class);
			startActivityForResult(itn, REQUEST_CODE);
			// This runs right after the picker is started and before any result comes back, so the
			// detail text is cleared even if the picker is left without a choice.
			et_detail.setText("");// 当重新选择时清空楼层详细
		}
	}

	private final class phoneClick implements OnClickListener {
		public void onClick(View v) {
			String number = tv_phonenum.getText().toString();
			// ACTION_CALL places the call at once rather than opening the dialer, and it needs the
			// call-phone permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
			startActivity(intent);
		}
	}

	private final class nameClick implements OnClickListener {
		public void onClick(View v) {
			// Reads the default (flag=1) sender row for this customer. The customer value has its
			// double quotes doubled by escape before it goes into the quoted literal.
			String sql = "select * from senderaddress where customer=\"" + escape(customer) + "\" and flag=1 and type=\"" + type + "\"";
			DBOpenHelper.getInstance(SentActivity.this).query(sql, new ResultSetHandler() {

				public boolean handle(Cursor rs) {
					// With no matching row, an alert asks the user to set a default sender address
					// and the fields are left as they were.
					if (rs.getCount() == 0) {
						DialogUtil.getInstance().Alertdialog(SentActivity.this, "地址库没有设置默认地址,请在寄件地址中设置！");
						return false;
					}
					// Only the first row is used if several rows are marked as default.
					rs.moveToFirst();
					// Both the member variables and the fields are filled, but submit reads the
					// fields again, so any edits made after this are what gets sent.
					address = rs.getString(rs.getColumnIndex("area"));
					name = rs.getString(rs.getColumnIndex("linkMan"));
					tel = rs.getString(rs.getColumnIndex("tell"));
					detail = rs.getString(rs.getColumnIndex("detail"));
					et_address.setText(address);
					et_name.setText(name);
					et_tel.setText(tel);
					et_detail.setText(detail);
					return true;
				}

			});
		}
	}

	private final class gpsaddressClick implements OnClickListener {
		public void onClick(View v) {
			// Resetting isFirst lets the next fix overwrite the form even if an earlier tap
			// already filled it.
			isFirst = true;
			initgps();
		}
	}

	private final class submitClick implements OnClickListener {
		public void onClick(View v) {
			address = et_address.getText().toString();
			name = et_name.getText().toString();
			tel = et_tel.getText().toString();
			detail = et_detail.getText().toString();
			// An empty phone number is not tested here because isMobileNO rejects it. An address of
			// fewer than three parts counts as missing.
			if (address.equals("") || address.split(" ").length < 3 || name.equals("") || detail.equals("")) {
				DialogUtil.getInstance().Alertdialog(SentActivity.this, "请填写必填数据！");
			} else if (!isMobileNO(tel)) {
				DialogUtil.getInstance().Alertdialog(SentActivity.this, "手机号码格式错误！");
			} else {
				// The address holds at least three space-separated parts (province, city,
				// county), as the check above makes sure.
				String[] str = address.split(" ");
				Gson gson = new Gson();
				AppOrderReq Req = new AppOrderReq();
				AppOrder order = new AppOrder();
				Req.setAppOrder(order);
				Req.setPhoneKey(pkey);
				order.setCustomer(customer);
				// The order number is 17 timestamp digits, 3 random digits and the APP_CUS suffix,
				// 27 characters in all.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");// 当前时间加上随机数生成订单号
				Random rand = new Random();
				int number = rand.nextInt(900) + 100;// 范围在100到999
				orderNo = sdf.format(new Date()) + number + "APP_CUS";
				order.setOrderno(orderNo);
				order.setStatus(status);
				AddressBook book = new AddressBook();
				order.setAddressBook(book);
				// The book's address holds the floor detail, while province, city and county come
				// from the split area text.
				book.setAddress(detail);
				book.setProvince(str[0]);
				book.setCity(str[1]);
				book.setCounty(str[2]);
				book.setTel(tel);
				book.setCustomer(customer);
				book.setLinkMan(name);
				// The callback parses data as JSON and treats only a message equal to "成功" as
				// success.
				new AbJAX(SentActivity.this, true).getJSON("AppOrder", gson.toJson(Req), new AbCallBack() {
					public void run(int isError, Object data) {
						try {
							JSONObject obj = new JSONObject(data + "");
							if (obj.getString("message").equals("成功")) {
								// insert runs before finish and stores orderNo together with the
								// address, name, tel and detail read at the start of this click.
								insert();
								DialogUtil.getInstance().ToastShow(SentActivity.this, "订单提交成功,跳转到我的订单中查找...");
								Intent itn = new Intent(SentActivity.this, MyOrderActivity.class);
								startActivity(itn);
								SentActivity.this.finish();
							} else {
								DialogUtil.getInstance().Alertdialog(SentActivity.this, "订单提交失败！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtil.getInstance().Alertdialog(SentActivity.this, "订单提交失败！");
						}
					}
				});
			}
		}
	}

	/**
	 * 设置返回的参数
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the region picker carrying its RESULT_CODE updates the address; any
		// other result leaves the field as it was.
		if (requestCode == REQUEST_CODE && resultCode == ChooseAreaActivity.RESULT_CODE) {
			Bundle result = data.getExtras();
			String str = result.getString("addr"); // 得到新Activity 关闭后返回的数据
			// The returned text goes into the field as is; submit later splits it on spaces and
			// needs at least three parts.
			et_address.setText(str);
		}
	}

	/**
	 * Stores the submitted order locally with a yyyy-MM-dd HH:mm:ss timestamp. That timestamp
	 * comes from the formatter, so it is the one value left unescaped.
	 */
	private void insert() {
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 时间
		String datetime = sdf2.format(new Date());
		String sql = "insert into orderlist(orderno,address,name,tel,detail,customer,status,datetime) " + "values(\"" + escape(orderNo) + "\",\"" + escape(address) + "\",\"" + escape(name) + "\",\"" + escape(tel) + "\",\"" + escape(detail)
				+ "\",\"" + escape(customer) + "\",\"" + escape(status) + "\",\"" + datetime + "\")";
		DBOpenHelper.getInstance(this).opersql(sql);
	}

	/**
	 * 转义双引号，防止拼接到SQL字符串中出错
	 */
	private static String escape(String value) {
		// Doubling each double quote keeps the value inside its double-quoted SQL literal, so a"b
		// becomes a""b.
		return value == null ? null : value.replace("\"", "\"\"");
	}

	/**
	 * 验证手机格式
	 */
	public static boolean isMobileNO(String mobiles) {
		// Eleven digits: 1, then 3 to 9, then nine digits. An empty string fails.
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	private void initgps() {

		/**
		 * 获取地址
		 */
		stopLocation();// 再次定位前释放上次的定位
		// A new proxy is fetched each time, because stopLocation has destroyed the previous one
		// and set the field to null.
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Asks for network-based fixes at a 2000 ms interval and 10 m minimum distance, delivered
		// to onLocationChanged.
		aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 2000, 10, this);
		// The timeout stops updates only if no fix has ever arrived. After a fix, updates keep
		// running until the screen is destroyed.
		handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位

		// With no network and no fix so far, a failure toast shows at once, but the request stays
		// registered until the timeout runs.
		if (!NetworkProber.isNetworkAvailable(this)) {
			if (aMapLocation == null) {
				DialogUtil.getInstance().ToastShow(this, "获取当前地址失败！");
			}
		}

	}

	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;// 判断超时机制
			String result = "";
			// If the extras bundle or its desc key is absent, result stays empty; splitting it
			// gives one part, so the form is not filled.
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				result = locBundle.getString("desc", "");
			}
			// Only the first full fix after a tap fills the form. Later fixes only refresh
			// aMapLocation.
			if (isFirst) {
				// desc must hold at least four space-separated parts. The first three go to the
				// address in the form submit splits, and the fourth goes to the detail field. A
				// shorter one fills nothing.
				String[] str = result.split(" ");
				if (str.length >= 4) {
					et_address.setText(str[0] + " " + str[1] + " " + str[2]);
					et_detail.setText(str[3]);
					isFirst = false;
				}
			}
		}
	}

	/**
	 * These callbacks come with the listener interface and do nothing; only the AMapLocation
	 * overload handles fixes.
	 */
	public void onLocationChanged(Location location) {
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	protected void onDestroy() {
		// The pending timeout is removed first so that run() cannot touch the location manager
		// after the screen is gone.
		handler.removeCallbacks(this);
		stopLocation();
		super.onDestroy();
	}

	/**
	 * 超过设定时间后定位尚未成功时运行
	 */
	public void run() {
		// If a fix arrived in time, nothing happens here and updates keep running.
		if (aMapLocation == null) {
			stopLocation();
		}
	}
}
