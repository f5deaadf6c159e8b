/*
 * Form for adding a sender address for the logged-in customer, kept both in the local
 * senderaddress table and on the server. On save it checks the fields and the phone number and
 * builds an id. addaddress then writes the local row. If the new address is the first one or the
 * box is ticked, it becomes the default, which clears the previous default locally and asks the
 * server to clear it too. Only after that is an "add" request posted: success reopens
 * AddressActivity, and any other reply calls undo, which relies on num and oldnum from that same
 * save. The area text comes from ChooseAreaActivity or from an AMap network fix, and a 12-second
 * Runnable stops location if no fix arrives.
 */
package org.dordarix.ttkdclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AddressBook;
import org.dordarix.customer.SenderAddressBookReq;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.NetworkProber;
import org.dordarix.util.PreferenceUtils;

/**
 * 新增寄件人地址页面
 */

@SuppressLint("NewApi")
public class AddAddressActivity extends Activity implements AMapLocationListener,Runnable{
	private LinearLayout ll_name,ll_tel,ll_area,ll_detail;
	private EditText etuname, etcontact, etarea, etdetailadd;
	private ImageButton bt_b;
	private TextView tvname;
	/**
	 * Tags the area chooser request so that onActivityResult reacts only to that result.
	 */
	private static final int REQUEST_CODE = 1;
	/**
	 * Copied from the inputs on each save; find and the insert in addaddress read these fields,
	 * not the views.
	 */
	private String uname, contact, area, detailadd;
	private CheckBox checkBox1;
	private String num = "0", type = "寄件人";// 地址id,地址类型
	private String customer; // 用户名
	/**
	 * Kept as the text "1" or "0" because it goes into the SQL and into AddressBook as a string;
	 * addaddress may also force it to "1".
	 */
	private String flag = "0";// 是否为常用地址
	private String oldnum;// 本次保存取消的原常用地址id，服务器保存失败时恢复
	private Button btsubmit;
	private String pkey;
	private Gson gson = new Gson();
	/**
	 * Shared by findFlag ("upd") and the save request ("add"). Each use is turned into JSON at the
	 * moment it is sent, so filling it again later does not change a request already built.
	 */
	private SenderAddressBookReq Req = new SenderAddressBookReq();
	private Button bt_a;
	//定位
	private AMapLocation aMapLocation;// 用于判断定位超时
	private LocationManagerProxy aMapLocManager = null;
	/**
	 * Created on the UI thread, so the timeout posted in initgps runs run() on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Lets only one fix per button press fill the fields; onLocationChanged clears it and
	 * gpsaddressClick sets it again.
	 */
	private boolean isFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.activity_addaddress);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);// 自定义的标题栏
		LogOutUtil.getInstance().addActivity(this); // 加入退出登录集合
		// 本地缓存获取key和用户名
		pkey = PreferenceUtils.getPrefString(AddAddressActivity.this,
				"pkey", "");
		customer = PreferenceUtils.getPrefString(AddAddressActivity.this,
				"customer", "");

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("新增寄件地址"); // 标题栏显示地址
		etuname = (EditText) findViewById(R.id.et_name);
		etcontact = (EditText) findViewById(R.id.et_tel);
		etarea = (EditText) findViewById(R.id.et_area);
		etdetailadd = (EditText) findViewById(R.id.et_detail);
		bt_a = (Button) findViewById(R.id.bt_a);
		bt_a.setOnClickListener(new gpsaddressClick());// gps定位
		etarea.setOnClickListener(new addressClick());
		checkBox1 = (CheckBox) findViewById(R.id.checkBox1);
		checkBox1.setOnCheckedChangeListener(new checkClick());
		btsubmit = (Button) findViewById(R.id.bt_submit);
		btsubmit.setOnClickListener(new saveclick());
		setEditText();
	}

	private void setEditText(){
		ll_name = (LinearLayout)findViewById(R.id.ll_name);
		// Each row forwards a tap to its own field, so a tap anywhere in the row focuses the
		// input.
		ll_name.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etuname.requestFocus();
				InputMethodManager imm = (InputMethodManager)etuname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				// Toggles the keyboard for the focused field, as the other forms do, so tapping the
				// row while the keyboard shows hides it again.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_tel = (LinearLayout)findViewById(R.id.ll_tel);
		ll_tel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etcontact.requestFocus();
				InputMethodManager imm = (InputMethodManager)etcontact.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_area = (LinearLayout)findViewById(R.id.ll_area);
		// The area row opens the same chooser as the area field itself, since the area is picked,
		// not typed.
		ll_area.setOnClickListener(new addressClick());
		ll_detail = (LinearLayout)findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etdetailadd.requestFocus();
				InputMethodManager imm = (InputMethodManager)etdetailadd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE); 
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}
	
	// 起始地监听器
	private final class addressClick implements View.OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(AddAddressActivity.this,
					ChooseAreaActivity.class);
			startActivityForResult(itn, REQUEST_CODE);
			// The detail line belongs to the previously chosen area, so it is cleared as soon as
			// the chooser opens, as on the other address forms.
			etdetailadd.setText("");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The area chooser has to finish with result code 1 (RESULT_CODE), not RESULT_OK. It also
		// has to pass the chosen text under "addr".
		if (requestCode == REQUEST_CODE && resultCode == ChooseAreaActivity.RESULT_CODE) {
			Bundle bun = data.getExtras();
			String str = bun.getString("addr");
			etarea.setText(str);
		}
	}

	// 返回键监听器
	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			// Opens a new AddressActivity instead of going back in the stack, as the successful
			// save does.
			Intent itn = new Intent(AddAddressActivity.this,
					AddressActivity.class);
			startActivity(itn);
			finish();
		}

	}

	// 是否是常用地址
	private final class checkClick implements
			CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				flag = "1";
			} else {
				flag = "0";
			}
		}

	}

	// 保存按钮监听器
	private final class saveclick implements View.OnClickListener {
		public void onClick(View v) {
			uname = etuname.getText().toString();
			contact = etcontact.getText().toString();
			area = etarea.getText().toString();
			detailadd = etdetailadd.getText().toString();
			// Reset on every save; findNull, find, findFlag and update all filter on this type.
			type = "寄件人";
			// 随机生成地址id
			// The id is a 17-digit yyyyMMddHHmmssSSS timestamp followed by a random 100–999
			// suffix, so it is always 20 digits. Two saves in the same millisecond collide only if
			// they draw the same suffix.
			long ntime = System.currentTimeMillis();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			Random rd = new Random();
			int rd1 = rd.nextInt(900) + 100;
			num = sdf.format(new Date(ntime)) + rd1;
			// An empty phone number is not checked here, because isMobileNO rejects it below. An
			// area of fewer than three parts counts as not filled in.
			if (uname.equals("") || area.equals("") || area.split(" ").length < 3
					|| detailadd.equals("")) {
				// For example, an area of "A B" splits into two parts and ends up here.
				DialogUtil.getInstance().Alertdialog(AddAddressActivity.this,
						"请填写所有内容！");
			} else {
				if (isMobileNO(contact)) {
					// Province, city and county are read from str[0..2], which the check above
					// makes sure exist.
					String str[] = area.split(" ");
					// addaddress writes the local row first and returns false only for a
					// duplicate. The server request is sent afterwards; if it fails, undo takes
					// the local changes back.
					if (addaddress()) {
						// Req is filled again because findFlag, run inside addaddress, may have
						// just used it for the "upd" request.
						Req.setPhoneKey(pkey);
						Req.setCustomer(customer);
						Req.setOpType("add");
						List<AddressBook> lis = new ArrayList<AddressBook>();
						Req.setAddressBooks(lis);
						AddressBook ls = new AddressBook();
						ls.setCustomer(customer);
						ls.setLinkMan(uname);
						ls.setProvince(str[0]);
						ls.setCity(str[1]);
						ls.setCounty(str[2]);
						ls.setAddress(detailadd);
						ls.setTel(contact);
						ls.setFlag(flag);
						ls.setAddressType(type);
						ls.setId(num);
						lis.add(ls);
						AbJAX jx = new AbJAX(AddAddressActivity.this, true);
						jx.getJSON("SenderAddressBook",
								gson.toJson(Req), new AbCallBack() {

									@Override
									public void run(int isError, Object data) {
										try {
											JSONObject json = new JSONObject(
													data + "");
											String msg = json
													.getString("message");
											if (msg.equals("成功")) {
												Intent itn = new Intent(
														AddAddressActivity.this,
														AddressActivity.class);
												startActivity(itn);
												finish();
											} else {
												undo();
												DialogUtil
														.getInstance()
														.Alertdialog(
																AddAddressActivity.this,
																"地址添加失败，请稍后再试!");
											}
										} catch (JSONException e) {
											e.printStackTrace();
											undo();
											DialogUtil.getInstance().Alertdialog(AddAddressActivity.this, "地址添加失败，请稍后再试!");
										}
									}
								});
					}
				} else {
					DialogUtil.getInstance().Alertdialog(
							AddAddressActivity.this,
							"手机号码格式错误！");
				}
			}
		}
	}

	// 查找是否是第一个地址
	public boolean findNull() {
		// Returns true when the customer already has at least one address of this type; addaddress
		// uses a false result to make the new one the default.
		String sql = "select * from senderaddress where customer="
				+ DatabaseUtils.sqlEscapeString(customer) + " and type="
				+ DatabaseUtils.sqlEscapeString(type);
		return DBOpenHelper.getInstance(AddAddressActivity.this).query(sql,
				new ResultSetHandler() {

					@Override
					public boolean handle(Cursor c) {
						return c.getCount() != 0;
					}
				});
	}

	// 查找本用户的地址,判断是否存在重复地址
	public boolean find() {
		// A duplicate must match all six columns exactly, so a change of a single character counts
		// as a new address.
		String sql = "select * from senderaddress where linkMan="
				+ DatabaseUtils.sqlEscapeString(uname) + " and tell="
				+ DatabaseUtils.sqlEscapeString(contact) + " and area="
				+ DatabaseUtils.sqlEscapeString(area) + " and detail="
				+ DatabaseUtils.sqlEscapeString(detailadd) + " and type="
				+ DatabaseUtils.sqlEscapeString(type) + " and customer="
				+ DatabaseUtils.sqlEscapeString(customer);
		return DBOpenHelper.getInstance(AddAddressActivity.this).query(sql,
				new ResultSetHandler() {

					@Override
					public boolean handle(Cursor c) {
						return c.getCount() != 0;
					}
				});
	}

	// 查找本用户的是否是有常用寄件人地址,判断是否需要更新
	public boolean findFlag() {
		String sql = "select * from senderaddress where customer="
				+ DatabaseUtils.sqlEscapeString(customer)
				+ " and flag=1 and type=" + DatabaseUtils.sqlEscapeString(type);
		return DBOpenHelper.getInstance(AddAddressActivity.this).query(sql,
				new ResultSetHandler() {

					@Override
					public boolean handle(Cursor c) {
						// This local variable hides the outer flag field; the field is not changed
						// here.
						boolean flag = false;
						if (c.getCount() == 0) {
							flag = false;
						} else {
							c.moveToFirst();
							int num1 = c.getColumnIndex("num");
							String num = c.getString(num1);
							// Recorded so that undo can make this row the default again if the
							// server rejects the new address.
							oldnum = num;
							// 更新地址为非常用地址

							Req.setPhoneKey(pkey);
							Req.setCustomer(customer);
							Req.setOpType("upd");
							List<AddressBook> lis = new ArrayList<AddressBook>();
							Req.setAddressBooks(lis);
							AddressBook ls = new AddressBook();
							ls.setCustomer(customer);
							ls.setFlag("0");
							ls.setAddressType(type);
							ls.setId(num);
							lis.add(ls);
							// The reply only decides whether a failure dialog is shown; local rows
							// are not changed from this callback.
							AbJAX jx = new AbJAX(AddAddressActivity.this, false);
							jx.getJSON("SenderAddressBook",
									gson.toJson(Req), new AbCallBack() {

										@Override
										public void run(int isError, Object data) {
											try {
												JSONObject json = new JSONObject(
														data + "");
												String msg = json
														.getString("message");
												if (!msg.equals("成功")) {
													DialogUtil
															.getInstance()
															.Alertdialog(
																	AddAddressActivity.this,
																	"地址添加失败，请稍后再试!");
												}
											} catch (JSONException e) {
												e.printStackTrace();
												DialogUtil.getInstance().Alertdialog(AddAddressActivity.this, "地址添加失败，请稍后再试!");
											}
										}
									});
							// True only says that a default existed; addaddress ignores the
							// result.
							flag = true;
						}
						return flag;
					}
				});
	}

	// 将数据存入DB中
	private boolean addaddress() {
		// When the customer has no address of this type yet, the new one becomes the default
		// whether or not the box is ticked.
		if (!findNull()) {
			flag="1";
		} 
		if (find()) {
			DialogUtil.getInstance().Alertdialog(AddAddressActivity.this,
					"地址重复...");
			return false;
		} else {
			// 将该地址插入数据库中
			if (flag.equals("1")) {
				// findFlag has to run before update: update clears every flag=1 row, after which
				// findFlag would find no row and oldnum would stay unset.
				findFlag();
				// Clears the default locally before the insert, so the new flag="1" row becomes
				// the only default of this type.
				update();
				String sql = "insert into senderaddress(linkMan,tell,area,detail,flag,num,type,customer) values("
						+ DatabaseUtils.sqlEscapeString(uname)
						+ ","
						+ DatabaseUtils.sqlEscapeString(contact)
						+ ","
						+ DatabaseUtils.sqlEscapeString(area)
						+ ","
						+ DatabaseUtils.sqlEscapeString(detailadd)
						+ ","
						+ DatabaseUtils.sqlEscapeString(flag)
						+ ","
						+ DatabaseUtils.sqlEscapeString(num)
						+ ","
						+ DatabaseUtils.sqlEscapeString(type)
						+ "," + DatabaseUtils.sqlEscapeString(customer) + ")";
				DBOpenHelper.getInstance(AddAddressActivity.this).opersql(sql);
			} else {
				String sql = "insert into senderaddress(linkMan,tell,area,detail,flag,num,type,customer) values("
						+ DatabaseUtils.sqlEscapeString(uname)
						+ ","
						+ DatabaseUtils.sqlEscapeString(contact)
						+ ","
						+ DatabaseUtils.sqlEscapeString(area)
						+ ","
						+ DatabaseUtils.sqlEscapeString(detailadd)
						+ ","
						+ DatabaseUtils.sqlEscapeString(flag)
						+ ","
						+ DatabaseUtils.sqlEscapeString(num)
						+ ","
						+ DatabaseUtils.sqlEscapeString(type)
						+ "," + DatabaseUtils.sqlEscapeString(customer) + ")";
				DBOpenHelper.getInstance(AddAddressActivity.this).opersql(sql);
			}
		}
		return true;
	}

	// 服务器未保存新地址时撤销本地的新增行和对原常用地址的取消
	private void undo() {
		// Deletes the row inserted under this save's num, using a bound argument.
		DBOpenHelper.getInstance(AddAddressActivity.this).getDatabase().execSQL(
				"delete from senderaddress where num=?", new Object[] { num });
		// oldnum is null when no earlier default was cleared during this save, so there is nothing
		// to restore.
		if (oldnum != null) {
			DBOpenHelper.getInstance(AddAddressActivity.this).getDatabase().execSQL(
					"update senderaddress set flag=\"1\" where num=?", new Object[] { oldnum });
			// Cleared so that a later undo in this screen does not restore the same row again.
			oldnum = null;
		}
	}

	// 更新DB中flag的值
	private void update() {
		// Clears every default of this type for the customer, not one row by num.
		String sql = "update senderaddress set flag=\"0\" where flag=\"1\" and customer="
				+ DatabaseUtils.sqlEscapeString(customer) + " and type="
				+ DatabaseUtils.sqlEscapeString(type);
		DBOpenHelper.getInstance(AddAddressActivity.this).opersql(sql);
	}

	// 验证手机号码规则
	public static boolean isMobileNO(String mobiles) {
		// Matches eleven digits starting with 1 followed by 3 to 9. For example, 13812345678 and
		// 17812345678 match, but 12812345678 and 138123456789 do not.
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}
	
	
	//定位，gps定位
		private void initgps() {
			// Stopping first keeps a second button press from leaving an earlier listener
			// registered.
			stopLocation();// 再次定位前释放上次的定位
			aMapLocManager = LocationManagerProxy.getInstance(this);
			// 第一个参数是定位provider，第二个参数时间最短是2000毫秒，第三个参数距离间隔单位是米，第四个参数是定位监听者
			aMapLocManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork,
					2000, 10, this);
			// The activity itself is the Runnable, so run() checks for a fix after 12 seconds.
			handler.postDelayed(this, 12000);// 设置超过12秒还没有定位到就停止定位
			// aMapLocation is null here only if no fix has reached this activity yet.
			if (!NetworkProber.isNetworkAvailable(this) && aMapLocation == null) {
				// 网络不可用且尚未定位到时提示失败
				DialogUtil.getInstance().ToastShow(AddAddressActivity.this,
						"获取当前地址失败！");
			}
		}
		
		/**
		 * 停止定位
		 */
		private void stopLocation() {
			// Guards against a null manager, so calling this twice, or before any request, does
			// nothing.
			if (aMapLocManager != null) {
				aMapLocManager.removeUpdates(this);
				aMapLocManager.destory();
			}
			// Set to null so that initgps gets a new instance from LocationManagerProxy next time.
			aMapLocManager = null;
		}

		@Override
		protected void onDestroy() {
			// The pending timeout is removed first so that run() cannot fire after the activity is
			// destroyed.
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
		public void onLocationChanged(AMapLocation loc) {
			if (loc != null) {
				// Stored even when desc gives no usable address, so the timeout in run() treats
				// the fix as received.
				aMapLocation = loc;
				Bundle locBundle = loc.getExtras();
				String desc = "";
				if (locBundle != null) {
					// The "" default keeps desc non-null, so the split below always works.
					desc = locBundle.getString("desc", "");
				}
				// Only the first fix after each button press that has a full address fills the
				// fields. Later fixes just refresh aMapLocation.
				if(isFirst){
					// desc needs at least four space-separated parts: the first three form the
					// area and the fourth becomes the detail line. A shorter one fills nothing.
					String[] str = desc.split(" ");
					if (str.length >= 4) {
						// For example, a desc of "A B C D E" fills the area with "A B C" and the
						// detail with "D"; parts after the fourth are dropped.
						etarea.setText(str[0]+" "+str[1]+" "+str[2]);
						etdetailadd.setText(str[3]);
						isFirst = false;
					}
				}
			}
		}

		private final class gpsaddressClick implements View.OnClickListener {

			@Override
			public void onClick(View v) {
				// Set again so that this press can fill the fields even after an earlier fix
				// already did.
				isFirst = true;
				initgps();
			}
			
		}

		@Override
		public void run() {
			// Stops location only when no fix has ever arrived. Once aMapLocation is set, a later
			// timeout leaves updates running until onDestroy or the next press.
			if (aMapLocation == null) {
				stopLocation();
				// 超时仍未定位到时停止定位
			}
		}
}
