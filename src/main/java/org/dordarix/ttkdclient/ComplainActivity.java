/*
 * Collects a parcel complaint in a form and posts it to the server as JSON. The area field is
 * filled in one of two ways: ChooseAreaActivity returns a value through startActivityForResult and
 * onActivityResult, or an AMap network location fix supplies a description that is split into area
 * and detail. A location request runs until stopLocation is called. The 12-second timeout in run
 * calls it only when no fix has been recorded, and onDestroy calls it on every exit. On submit the
 * fields are checked in turn, then built into a ComplaintReq with a nested AddressBook and sent
 * through AbJAX, whose callback shows a success or failure dialog.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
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
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AddressBook;
import org.dordarix.customer.ComplaintReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.NetworkProber;
import org.dordarix.util.PreferenceUtils;

public class ComplainActivity extends Activity implements AMapLocationListener,Runnable{
	
	/**
	 * Form values, read fresh from the EditTexts on each submit tap; they are not kept in step
	 * with the fields between taps.
	 */
	private String billcode,tel,linkMan,phone,area,detail,complain;
	private EditText et_billcode,et_tel,et_linkMan,et_phone,et_area,et_detail,et_complain;
	/**
	 * Tags the ChooseAreaActivity launch so onActivityResult can tell its result apart.
	 */
	private static final int REQUEST_CODE = 1;
	
	private ImageButton bt_b;
	private TextView tvname;
	private Button bt_a,bt_submit;
    private LinearLayout ll_billcode,ll_tel,ll_linkMan,ll_phone,ll_area,ll_detail,ll_complain;
	
	//自定义定位信息
	private LocationManagerProxy aMapLocManager = null;  
	private AMapLocation         aMapLocation;          //用于判断定位超时
	private Handler handler = new Handler();
	

	/**
	 * Set back to true by each tap on the locate button, and cleared only after a fix with at
	 * least four parts has filled the fields.
	 */
	private boolean isFirst=true;//仅在本次定位的首次结果时填写地址
	
	/**
	 * Builds the form, prefills the contact phone and wires each button and row to its listener.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature has to be requested before setContentView; setFeatureInt below
		// can only set its layout once the content view exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_complain);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);//加入监听列表
		
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		// Empty when no mobile has been stored, which leaves the phone field blank and makes
		// isMobileNO reject it at submit.
		String mobile=PreferenceUtils.getPrefString(this,"mobile","");
		
		et_billcode=(EditText)findViewById(R.id.et_billcode);
		et_tel=(EditText)findViewById(R.id.et_tel);
		et_linkMan=(EditText)findViewById(R.id.et_linkMan);
		et_phone=(EditText)findViewById(R.id.et_phone);
		et_area=(EditText)findViewById(R.id.et_area);
	    et_area.setOnClickListener(new addressClick());//选择地址
		et_detail=(EditText)findViewById(R.id.et_detail);
		et_complain=(EditText)findViewById(R.id.et_complain);
		
		et_tel.setText(mobile);//联系电话为绑定手机号
	
		
		tvname.setText("我要投诉");
		bt_b.setOnClickListener(new backclick());
		
		bt_a=(Button)findViewById(R.id.bt_a);
		bt_a.setOnClickListener(new gpsaddressClick());
		
		bt_submit=(Button)findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
		
		
		setEditText();
		
	}
    /**
     * 调整EditText光标
     */
    private void setEditText(){
    	// Each row container forwards taps to its field: it focuses the field and toggles the soft
    	// keyboard. A tap while the keyboard is showing therefore hides it again.
    	ll_billcode=(LinearLayout)findViewById(R.id.ll_billcode);
    	ll_billcode.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
                et_billcode.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_billcode.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   
    	ll_tel=(LinearLayout)findViewById(R.id.ll_tel);
    	ll_tel.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
                // Puts the cursor after the prefilled phone number instead of at the start.
                et_tel.setSelection(et_tel.getText().length());
                et_tel.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_tel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   
    	ll_linkMan=(LinearLayout)findViewById(R.id.ll_linkMan);
    	ll_linkMan.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
                et_linkMan.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_linkMan.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   
    	ll_phone=(LinearLayout)findViewById(R.id.ll_phone);
    	ll_phone.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
                et_phone.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_phone.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   
    	ll_area=(LinearLayout)findViewById(R.id.ll_area);
    	// The area row opens the area picker like the field itself, so the area is normally chosen
    	// rather than typed.
    	ll_area.setOnClickListener(new addressClick());//选择地址   
    	ll_detail=(LinearLayout)findViewById(R.id.ll_detail);
    	ll_detail.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
                et_detail.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_detail.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   
    	ll_complain=(LinearLayout)findViewById(R.id.ll_complain);
    	ll_complain.setOnClickListener( new OnClickListener(){  
            @Override  
            public void onClick(View v) {  
            	et_complain.requestFocus();   
                InputMethodManager imm = (InputMethodManager) et_complain.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);   
                imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);   
            }  
        });   	
   }
    
    /**
     * Only a result tagged REQUEST_CODE and returned with ChooseAreaActivity.RESULT_CODE changes
     * the area field; any other result leaves it as it was.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == REQUEST_CODE){
    	    if(resultCode == ChooseAreaActivity.RESULT_CODE){
    		// The "addr" extra replaces the whole area text; the detail field was already cleared
    		// when the picker was opened.
    		String str =data.getExtras().getString("addr");
    		et_area.setText(str);
    		}
    	}
    }
    /**
     * 判断手机格式是否正确
     *
     * @param mobiles
     * @return
     */

    public static boolean isMobileNO(String mobiles) {
        // Exactly 11 digits, starting with 1 and then 3 to 9. For example, 1 3 followed by nine
        // digits matches, while 1 2 followed by nine digits does not. An empty string fails.
        Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }
    /**
     * 判断12位运单号是否正确
     *
     * @param str
     * @return
     */
    public static boolean isMailNo(String str) {
        // 验证是否是12位（数字）运单号(包括空值判断)
        String strPattern = "^[0-9]{12}$";
        // Exactly twelve digits: "123456789012" matches, while eleven digits, a letter or an empty
        // string fails.
        Pattern p = Pattern.compile(strPattern);
        Matcher m = p.matcher(str);
        return m.matches();
    }
    /**
	 * 初始化定位
	 */
	private void initgps() {
		stopLocation();// 再次定位前释放上次的定位
		aMapLocManager = LocationManagerProxy.getInstance(this);
		// Asks the network provider for updates at most every 2000 ms or every 10 metres, with
		// this activity as the listener.
		aMapLocManager.requestLocationUpdates(
				LocationProviderProxy.AMapNetwork, 2000, 10, this);

		// Schedules run() after 12 seconds as the timeout check.
		handler.postDelayed(this,12000);
		if (!NetworkProber.isNetworkAvailable(this)&&aMapLocation == null) {// 网络不可用且尚未定位时提示失败
			DialogUtil.getInstance().ToastShow(this,"获取当前地址失败！");
		}

	}
	
	/**
	 * 销毁定位
	 */
	private void stopLocation() {
		// Updates are removed before the manager is destroyed. Setting the field to null
		// afterwards makes a second call do nothing and makes initgps fetch a fresh instance.
		if (aMapLocManager != null) {
			aMapLocManager.removeUpdates(this);
			aMapLocManager.destory();
		}
		aMapLocManager = null;
	}

	@Override
	protected void onDestroy() {
		// Drops a pending timeout so run() cannot fire after the activity has gone.
		handler.removeCallbacks(this);
		stopLocation();
		super.onDestroy();
	}

	/**
	 * The plain android.location callbacks are required by the listener interface but do nothing;
	 * fixes arrive through the AMapLocation overload.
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
	public void onStatusChanged(String provider, int status,Bundle extras) {
	}
	/**
	 * Records every fix for the timeout check, but fills the form only once per locate tap, on the
	 * first fix whose description has four or more parts.
	 */
	@Override
	public void onLocationChanged(AMapLocation location) {
		if (location != null) {
			aMapLocation = location;// 判断超时机制
			String desc = "";
			Bundle locBundle = location.getExtras();
			if (locBundle != null) {
				// A missing "desc" gives "", which splits into one part and so fills nothing.
				desc = locBundle.getString("desc", "");
			}
			if (isFirst){
				// The "desc" extra is read as space-separated parts. The first three fill the area
				// as "province city county", and the fourth fills the detail field. A fix with
				// fewer parts fills nothing.
				String[] str = desc.split(" ");
				if (str.length >= 4) {
					et_area.setText(str[0]+" "+str[1]+" "+str[2]);
					et_detail.setText(str[3]);
					isFirst=false;
				}
			}
		}

	}
	// 超时机制
	@Override
	public void run() {
		// Stops updates only when no fix has been recorded since the activity started;
		// aMapLocation is never cleared, so after one fix the timeout has no effect.
		if (aMapLocation == null) {// 定位超时
			stopLocation();
		}
	}
	
	/////////////////////内部类//////
	private final class backclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			ComplainActivity.this.finish();
		}
	}
	
	private final class addressClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// The chosen area comes back in onActivityResult under REQUEST_CODE.
			Intent itn=new Intent(ComplainActivity.this,ChooseAreaActivity.class);
			startActivityForResult(itn,REQUEST_CODE);
			et_detail.setText("");//重置地址明细内容
		}
	}
	
	private final class gpsaddressClick implements OnClickListener{
		@Override
		public void onClick(View v) {
		    	// Re-arms the one-time fill so the fresh location request can overwrite the area
		    	// and detail fields.
		    	isFirst=true;
		    	initgps();
		}
	}
	private final class submitClick implements OnClickListener{//提交
		@Override
		public void onClick(View v) {
			//获取各个EditText值
			 billcode=et_billcode.getText().toString();
			tel=et_tel.getText().toString();
			 linkMan=et_linkMan.getText().toString();
			 phone=et_phone.getText().toString();
			 area=et_area.getText().toString();
			 detail=et_detail.getText().toString();
			 complain=et_complain.getText().toString();
			 //判断是否为空
			 // An area of fewer than three parts counts as not filled in.
			 if(linkMan.equals("")||area.equals("")||area.split(" ").length<3||detail.equals("")||complain.equals("")){
				// The bill code and phone numbers are not in this check, but the format checks
				// below reject them when they are empty. Only the first failing check is reported.
				DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "请填写所有内容！");
			 }else{
					if(!isMailNo(billcode)){//判断运单号是否正确
						DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "请输入12位运单号！");
					}else if(!isMobileNO(tel)){//判断联系电话是否正确
						DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "联系电话格式错误！");
					}else if(!isMobileNO(phone)){//判断收件人号码是否正确
						DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "收件人电话格式错误！");
					}else{//输入正确
		// The area text holds province, city and county separated by single spaces, as written by
		// the picker or the location fill; the check above makes sure there are three parts.
		String[] str=area.split(" ");
		// Missing preferences default to an empty string, which is sent as it is.
		String pkey = PreferenceUtils.getPrefString(ComplainActivity.this, "pkey", "");
		String customer = PreferenceUtils.getPrefString(ComplainActivity.this, "customer", "");
		final Gson gson = new Gson();
	    final ComplaintReq Req=new ComplaintReq();
	    Req.setCustomer(customer);
	    Req.setPhoneKey(pkey);
	    Req.setTel(tel);
	    Req.setBillcode(billcode);
	    Req.setContent(complain);
	    // Every request from this screen carries the same fixed complaint type.
	    Req.setComplaintType("投诉");
	    AddressBook address=new AddressBook();
	    address.setProvince(str[0]);
	    address.setCity(str[1]);
	    address.setCounty(str[2]);
	    address.setLinkMan(linkMan);
	    address.setTel(phone);
	    address.setAddress(detail);
	    Req.setAddressBook(address);
	    AbJAX abjax = new AbJAX(ComplainActivity.this,true);
		// Posts the Gson-serialised request to the "Complaint" service; the dialogs below run from
		// the callback.
		abjax.getJSON("Complaint", gson.toJson(Req), new AbCallBack() {
			@Override
			public void run(int isError, Object data) {
				try {
					// isError is not read; the outcome rests only on the body. A null data becomes
					// the text "null", which does not parse as an object and so ends in the
					// failure dialog.
					JSONObject datas = new JSONObject(data+"");
					// optInt gives 0 when "code" is missing, so such a reply counts as a failure;
					// only 1000 shows success.
					int code = datas.optInt("code");
					if(code == 1000){
						DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "投诉成功！");
					}else{
						DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "投诉失败！");
					}
				} catch (JSONException e) {
					e.printStackTrace();
					DialogUtil.getInstance().Alertdialog(ComplainActivity.this, "投诉失败！");
				}
			}
		});
					}
			 }
		}	
	}

}
