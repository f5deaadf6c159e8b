/*
 * Edits one saved sender address, keeping a local SQLite table and a remote address book in step.
 * onCreate fills the form from the launching intent's extras. On save, saveclick reads and checks
 * the fields, then update() rejects local duplicates, clears other default rows, writes the local
 * row, and the "upd" request goes to the server. Delete reverses that order: the server call comes
 * first, and the local row goes only after success. A location button can fill the area and detail
 * fields from a network fix, with a 12-second timeout run through this activity's Runnable.
 */
package org.dordarix.ttkdclient;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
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

public class ModifyAddressActivity extends Activity implements AMapLocationListener,Runnable  {
	private EditText etuname;
	private EditText etcontact;
	private EditText etarea;
	private EditText etdetailadd;
	private Button btsubmit;
	private TextView tvname;
	private Button bt;
	private ImageButton bt_b;
	private Button bt_a;
	private CheckBox checkBox1;
	private LinearLayout ll_name;
	private LinearLayout ll_tel;
	private LinearLayout ll_area;
	private LinearLayout ll_detail;
	/**
	 * Form values as last read. saveclick overwrites them before update(), find() and the request
	 * use them, so all of those see the edited text rather than the intent's original.
	 */
	private String uname;
	private String id;
	private String detailadd;
	private String area;
	private String contact;
	/**
	 * Default-address marker, "1" or "0". It starts from the intent and afterwards follows the
	 * checkbox through checkClick.
	 */
	private String flag;
	private String type;
	private Gson gson = new Gson();
	/**
	 * Request object shared by findFlag and saveclick. Each caller resets its fields and
	 * serializes it at once with gson.toJson, so a later reuse does not change a request already
	 * sent.
	 */
	private SenderAddressBookReq Req = new SenderAddressBookReq();
	private String customer;
	private String pkey;
	private LocationManagerProxy aMapLocManager = null;
	private AMapLocation aMapLocation;
	private Handler handler = new Handler();
	/**
	 * Lets only the first usable fix after a button press write into the form.
	 */
	private boolean isFirst = true;
	private final static int REQUEST_CODE = 1;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_addaddress);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		//添加activity
		LogOutUtil.getInstance().addActivity(this);
		//返回
		bt_b = (ImageButton)findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());		
		//标题
		tvname = (TextView)findViewById(R.id.tvname);
		tvname.setText("修改寄件地址");
		//控件实例化
		etuname = (EditText)findViewById(R.id.et_name);
		etcontact = (EditText)findViewById(R.id.et_tel);
		etarea = (EditText)findViewById(R.id.et_area);
		etdetailadd = (EditText)findViewById(R.id.et_detail);
		checkBox1 = (CheckBox)findViewById(R.id.checkBox1);
		// The listener is attached before setChecked below, so that call also runs checkClick,
		// which writes back the same flag value.
		checkBox1.setOnCheckedChangeListener(new checkClick());
		//赋值
		Bundle bundle = getIntent().getExtras();
		uname = bundle.getString("name");
		id = bundle.getString("id");
		detailadd = bundle.getString("addre");
		area = bundle.getString("area");
		contact = bundle.getString("tell");
		flag = bundle.getString("flag");
		type  = bundle.getString("type");
		//数据填充
		etuname.setText(uname);
		etcontact.setText(contact);
		etarea.setText(area);
		etdetailadd.setText(detailadd);
		// The checkbox mirrors the passed flag. Any value other than "1" shows unchecked.
		if(flag.equals("1")){
			checkBox1.setChecked(true);
		}else{
			checkBox1.setChecked(false);
		}				
		customer = PreferenceUtils.getPrefString(this, "customer", "");
		pkey = PreferenceUtils.getPrefString(this, "pkey", "");
		//修改
		btsubmit = (Button)findViewById(R.id.bt_submit);
		btsubmit.setOnClickListener(new saveclick());
		//GPS
		bt_a = (Button)findViewById(R.id.bt_a);
		bt_a.setOnClickListener(new gpsaddressClick());
		//获取地址
		etarea.setOnClickListener(new addressClick());
		//删除地址
		bt = (Button)findViewById(R.id.bt);
		bt.setText("删除");
		bt.setOnClickListener(new delClick());
		//点击选中框变光标
		setEditText();	
	}
	//点击选中框变光标
	private void setEditText() {
		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		// Taps on the row put the cursor after the last character, focus the field and toggle the
		// soft keyboard, so a tap anywhere on the row starts editing.
		ll_name.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etuname.setSelection(etuname.getText().length());
				etuname.requestFocus();
				InputMethodManager inputManager = 
			            (InputMethodManager) etuname.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_tel = (LinearLayout) findViewById(R.id.ll_tel);
		ll_tel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etcontact.setSelection(etcontact.getText().length());
				etcontact.requestFocus();
				InputMethodManager inputManager = 
			            (InputMethodManager) etcontact.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_area = (LinearLayout) findViewById(R.id.ll_area);
		// The area row opens the area chooser instead of editing, the same as tapping the area
		// field.
		ll_area.setOnClickListener(new addressClick());
		ll_detail = (LinearLayout) findViewById(R.id.ll_detail);
		ll_detail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				etdetailadd.setSelection(etdetailadd.getText().length());
				etdetailadd.requestFocus();
				InputMethodManager inputManager = 
			            (InputMethodManager) etdetailadd.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a result from the area chooser's own result code is taken. Its "addr" extra
		// replaces the area text, which saveclick later splits into province, city and county.
		if (requestCode == REQUEST_CODE && resultCode == ChooseAreaActivity.RESULT_CODE) {
			Bundle bundle = data.getExtras();
			String str = bundle.getString("addr");
			etarea.setText(str);
		}
	}
	//转义双引号，防止SQL注入
	private static String escapeSql(String value){
		// Doubles each double quote so the value stays inside the double-quoted SQL literal it is
		// pasted into. For example, a"b becomes a""b. Null passes through unchanged.
		return value == null ? null : value.replace("\"", "\"\"");
	}
	//重复地址查询
	public boolean find(){
		// A duplicate is a row of the same customer and type whose name, phone, area and detail
		// all match. The "num != id" term leaves out the row being edited, so saving it unchanged,
		// or changing only the default checkbox, is not a duplicate.
		String sql = "select * from senderaddress where linkMan=\""+escapeSql(uname)+"\" and tell=\""+escapeSql(contact)+"\" and area=\""+escapeSql(area)+"\""+
				" and detail=\""+escapeSql(detailadd)+"\" and type=\""+escapeSql(type)+"\" and customer=\""+escapeSql(customer)+"\" and num!=\""+escapeSql(id)+"\"";
		return DBOpenHelper.getInstance(this).query(sql, new ResultSetHandler() {
			
			@Override
			public boolean handle(Cursor rs) {
				// True when at least one such row exists, and update() then refuses to save.
				return rs.getCount()!=0;
			}
		});
	}
	/**
	 * Looks for a default address with the same customer and type, other than the edited one. If it
	 * finds one, it sends "upd" with flag "0" for that row's num. The return value only tells
	 * whether such a row existed, and update ignores it.
	 */
	public boolean findFlag(){
		String sql = "select * from senderaddress where customer=\""+ escapeSql(customer) +"\" and flag=1 and type=\""+escapeSql(type)+"\" and num!=\""+escapeSql(id)+"\"";
		return DBOpenHelper.getInstance(this).query(sql, new ResultSetHandler() {
			
			@Override
			public boolean handle(Cursor rs) {
				boolean flag = false;
				if(rs.getCount()!=0){
					flag = true;
					// Only the first matching row is sent. updateflag clears every matching row
					// locally.
					rs.moveToFirst();
					final String num = rs.getString(rs.getColumnIndex("num"));
					Req.setPhoneKey(pkey);
					Req.setCustomer(customer);
					Req.setOpType("upd");
					List<AddressBook> list = new ArrayList<AddressBook>();
					Req.setAddressBooks(list);
					AddressBook addressBook = new AddressBook();
					addressBook.setCustomer(customer);
					addressBook.setFlag("0");
					addressBook.setAddressType(type);
					addressBook.setId(num);
					list.add(addressBook);
					// This callback only reports failures. Nothing waits for it, and update() goes
					// on at once.
					AbJAX aj = new AbJAX(ModifyAddressActivity.this, false);
					aj.getJSON("SenderAddressBook", gson.toJson(Req), new AbCallBack() {
						
						@Override
						public void run(int isError, Object data) {
							try {
								JSONObject jobj = new JSONObject(data + "");
								if (!jobj.getString("message").equals("成功")){
									DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "地址修改失败，请稍后再试!");
								}
							} catch (JSONException e) {
								e.printStackTrace();
								DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "地址修改失败，请稍后再试!");
							}
						}
					});
				}
				return flag;
			}
		});
	}
	
	private void updateflag(){
		// Local counterpart of findFlag. For example, with rows 5 (default) and 7 (edited) of the
		// same customer and type, row 5 becomes "0", so after the edited row's own update at most
		// one default is left.
		String sql = "update senderaddress set flag=\"0\" where flag=\"1\" and customer=\""+escapeSql(customer)+"\" and type=\""+escapeSql(type)+"\" and num!=\""+escapeSql(id)+"\""; 
		DBOpenHelper.getInstance(this).opersql(sql);
	}
	//修改
	private boolean update(){
		// Returns false only when find() reports a duplicate. In that case nothing is written and
		// saveclick sends nothing.
		boolean flag = true;
		if(find()){
			DialogUtil.getInstance().Alertdialog(this, "地址重复...");
			flag = false;
		}else{
		// Other defaults are cleared before this row is written, so the local table never holds
		// two defaults for this customer and type.
		if(this.flag.equals("1")){
			findFlag();
			updateflag();
		}
		// The local row is written here, before the server request in saveclick is sent.
		String sql = "update senderaddress set flag=\""+escapeSql(this.flag)+"\", linkMan=\""+escapeSql(uname)+"\", tell=\""+escapeSql(contact)+"\", area=\""+
				escapeSql(area)+"\", detail=\""+escapeSql(detailadd)+"\" where num=\""+escapeSql(id)+"\"";
		DBOpenHelper.getInstance(this).opersql(sql);
		}
		return flag;
	}
	//删除
	private void delete(){
		// Called only after the server confirms the "del" request, so the local row stays when the
		// remote delete fails.
		String sql = "delete from senderaddress where num=\"" + escapeSql(id) + "\"";
		DBOpenHelper.getInstance(this).opersql(sql);
	}
	//判断手机号码格式
	public static boolean isMobileNO(String mobiles){
		// Eleven digits, starting with 1 and then 3 to 9. For example, 13812345678 matches and
		// 12712345678 does not.
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();

	}
	private final class backclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Going back starts the address list again and closes this screen, so the list is
			// rebuilt and shows the current rows.
			Intent itn = new Intent(ModifyAddressActivity.this,AddressActivity.class);
			startActivity(itn);
			ModifyAddressActivity.this.finish();
            
		}		
	}
	@Override
	public void onBackPressed() {
		// The system back key takes the same path as the title-bar back button.
		Intent itn = new Intent(ModifyAddressActivity.this,AddressActivity.class);
		startActivity(itn);
		ModifyAddressActivity.this.finish();
	}
	//判断当前是不是默认地址	
	private final class checkClick implements OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if(isChecked){
				flag = "1";
			}else{
				flag = "0";
			}
		}		
	}
	//删除
	private final class delClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			Gson gson = new Gson();
			// Local request object, separate from the shared Req.
			SenderAddressBookReq Req = new SenderAddressBookReq();
			Req.setPhoneKey(pkey);
			Req.setCustomer(customer);
			Req.setOpType("del");
			List<AddressBook> list = new ArrayList<AddressBook>();			
			Req.setAddressBooks(list);			
			AddressBook addressBook = new AddressBook();
			addressBook.setCustomer(customer);
			addressBook.setAddressType(type);
			addressBook.setId(id);
			list.add(addressBook);
			AbJAX aj = new AbJAX(ModifyAddressActivity.this, true);
			aj.getJSON("SenderAddressBook", gson.toJson(Req), new AbCallBack() {
				
				@Override
				public void run(int isError, Object data) {
					// isError 1 and 2 each get their own message. Any other value goes on to parse
					// the response body as JSON.
					if(isError == 1){
						DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "暂无数据...");
					}else if(isError == 2){
						DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "获取数据错误...");
					}else{
					try {
						JSONObject jobj = new JSONObject(data + "");
						// Success is detected only by the "message" text. Any other text, or a
						// body without that key, shows the failure dialog.
						if (jobj.getString("message").equals("成功")){
							delete();
							Intent itn = new Intent(ModifyAddressActivity.this,AddressActivity.class);
							startActivity(itn);
							ModifyAddressActivity.this.finish();
						} else{
							DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "数据删除失败，请稍后再试！");
						}
					} catch (JSONException e) {
						e.printStackTrace();
						DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "数据删除失败，请稍后再试！");
					}
				}}
			});
		}
	}
	//GPS地址
	private final class gpsaddressClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Re-arms the one-shot fill in onLocationChanged for this press.
			isFirst = true;
			initgps();
		}		
	}
	//选择地区
	private final class addressClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			Intent itn = new Intent(ModifyAddressActivity.this,ChooseAreaActivity.class);
			startActivityForResult(itn,REQUEST_CODE);
			// The detail text is cleared as soon as the chooser opens, because it belonged to the
			// old area.
			etdetailadd.setText("");
		}
		
	}
	//修改
	private final class saveclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Fields are read in the same order in which they are checked below: completeness
			// first, then the phone format.
			uname = etuname.getText().toString();
			contact = etcontact.getText().toString();
			area = etarea.getText().toString();
			detailadd = etdetailadd.getText().toString();
			// An area of fewer than three parts counts as not filled in.
			if(uname.equals("") || area.equals("") || area.split(" ").length < 3 || detailadd.equals("")){
				DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "请填写所有内容！");
			}else if(!isMobileNO(contact)){
				DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "手机号码格式错误！");
			}else{			
			// Province, city and county come from s[0], s[1] and s[2]. The area text is expected
			// as three space-separated parts, as set by the area chooser or by the location
			// result; the check above makes sure they exist.
			String[] s = area.split(" ");
			// The server "upd" is sent only after the local update succeeds. The new flag, id and
			// three area parts go with it.
			if(update()){
				Req.setPhoneKey(pkey);
				Req.setCustomer(customer);
				Req.setOpType("upd");
				List<AddressBook> list = new ArrayList<AddressBook>();
				Req.setAddressBooks(list);
				AddressBook addressBook = new AddressBook();
				addressBook.setCustomer(customer);
				addressBook.setLinkMan(uname);
				addressBook.setProvince(s[0]);
				addressBook.setCity(s[1]);
				addressBook.setCounty(s[2]);
				addressBook.setAddress(detailadd);
				addressBook.setTel(contact);
				addressBook.setFlag(flag);
				addressBook.setAddressType(type);
				addressBook.setId(id);
				list.add(addressBook);
				AbJAX aj = new AbJAX(ModifyAddressActivity.this, true);
				aj.getJSON("SenderAddressBook", gson.toJson(Req), new AbCallBack() {
					
					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject jobj = new JSONObject(data + "");
							// Only a confirmed success returns to the list. A failure keeps the
							// form open, and the local row already holds the new values.
							if (jobj.getString("message").equals("成功")){
								Intent itn = new Intent(ModifyAddressActivity.this,AddressActivity.class);
								startActivity(itn);
								ModifyAddressActivity.this.finish();
							}else{
								DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "数据修改失败，请稍后再试！");
							}
						} catch (JSONException e) {
							e.printStackTrace();
							DialogUtil.getInstance().Alertdialog(ModifyAddressActivity.this, "数据修改失败，请稍后再试！");
						}
					}
				});
				}}}
	}
	//***********************GPS*******************************
	private void initgps(){
		// Removing any earlier listener first means repeated presses do not stack location
		// listeners.
		stopLocation();//再次定位前释放上次的定位
		aMapLocManager = LocationManagerProxy.getInstance(ModifyAddressActivity.this);
		//网络定位
		aMapLocManager.requestLocationUpdates(
				LocationProviderProxy.AMapNetwork, 2000, 10, this);
		//12秒后仍未定位成功则停止定位
		handler.postDelayed(this, 12000);
		// With no network and no earlier fix, failure is reported at once, while the request and
		// timeout stay in place.
		if(!NetworkProber.isNetworkAvailable(this) && aMapLocation == null )
			DialogUtil.getInstance().ToastShow(ModifyAddressActivity.this, "获取当前地址失败！");
		
	}
	private void stopLocation() {
		// Unregisters this listener and releases the manager. Setting the field to null makes
		// repeated calls harmless.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}
	@Override
	protected void onDestroy() {
		// The pending timeout and the location listener both refer to this activity, so they are
		// removed before it is destroyed.
		handler.removeCallbacks(this);
		stopLocation();
		super.onDestroy();
	}
	/**
	 * The plain Location callbacks belong to the interface and do nothing here. Fixes are handled
	 * by the AMapLocation overload below.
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
		if(location != null){
			// The stored fix is what run() and initgps check to decide whether a fix has arrived.
			aMapLocation = location;
			String desc = "";
			// The readable address comes from the fix's "desc" extra. Without extras it stays
			// empty and fills nothing.
			Bundle locBundle = location.getExtras();
			if (locBundle != null){
				desc = locBundle.getString("desc", "");
			}
			// Only the first full fix after a button press fills the fields. gpsaddressClick sets
			// isFirst back to true. The "desc" text is expected to hold at least four
			// space-separated parts: the first three go to area and the fourth goes to detail. A
			// shorter one fills nothing.
			if(isFirst){
			String[] str = desc.split(" ");
			if(str.length >= 4){
			etarea.setText(str[0] + " " + str[1] + " " + str[2]);
			etdetailadd.setText(str[3]);
			isFirst = false;
			}
		   }
		}
	}

	@Override
	public void run() {
		// Stops updates only when no fix has been stored.
		if(aMapLocation == null)
			stopLocation();
	}

}
