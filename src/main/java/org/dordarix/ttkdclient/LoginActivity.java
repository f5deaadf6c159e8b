/*
 * Shows the login screen, checks the mobile number and password, and sends an AppUserReq with op
 * type "query" through AbJAX. When the response code is 1000, it copies the returned customer,
 * user name, mobile and email into StrUtil fields and preferences, stores a password digest, opens
 * MainActivity and calls LogOutUtil exit. Any other code shows the server's message as a toast.
 * ConnectionOutTimeProcess is a polling timer that posts LOGIN_OUT_TIME to mHandler after 20
 * seconds; the handler stops it, dismisses the login dialog and shows a timeout toast.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AppUser;
import org.dordarix.customer.AppUserReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;
import org.dordarix.util.StrUtil;

public class LoginActivity extends Activity {

	/**
	 * Message code that mHandler treats as a login timeout.
	 */
	private static final int LOGIN_OUT_TIME = 0;

	private ImageButton bt_b;

	private Button bt;

	private TextView tvname;

	private EditText etlname;

	private EditText etlpswd;

	private Button bt_dl;
	private Button bt_wjmm;

	private String lname;
	private String lpswd;
	
	private String name = "";
	
	private String pkey;

	private ConnectionOutTimeProcess mLoginOutTimeProcess;
	private Dialog mLoginDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_load);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		
		// Sent with each login request as the phone key.
		pkey = PreferenceUtils.getPrefString(this, "pkey", "");
		// Stores the heap limit that getMemoryClass reports, in megabytes, under "mem".
		PreferenceUtils.setPrefInt(LoginActivity.this, "mem",
				((ActivityManager) getSystemService(ACTIVITY_SERVICE))
				.getMemoryClass());

		mLoginDialog = DialogUtil.getLoginDialog(this);
		mLoginOutTimeProcess = new ConnectionOutTimeProcess();

		Bundle bundle = this.getIntent().getExtras();
		// The name field is pre-filled only when the starting intent carries extras; otherwise it
		// starts from "".
		if(bundle !=null) name = bundle.getString("name");		

		bt_b = (ImageButton) findViewById(R.id.bt_b);

		tvname = (TextView) findViewById(R.id.tvname);

		bt = (Button) findViewById(R.id.bt);

		tvname.setText("登录");

		bt_b.setOnClickListener(new backclick());

		bt.setText("注册");

		bt.setOnClickListener(new registerclick());

		bt_dl = (Button) findViewById(R.id.bt_dl);
		etlname = (EditText) findViewById(R.id.lname);
		etlpswd = (EditText) findViewById(R.id.lpswd);
		
		etlname.setText(name);

		bt_dl.setOnClickListener(new blogin());

		bt_wjmm = (Button) findViewById(R.id.bt_wjmm);

		bt_wjmm.setOnClickListener(new forgetclick());

	}

	/**
	 * @param mobiles
	 * @return 验证手机号码
	 */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits, where the first is 1 and the second is 3 to 9. For example,
		// "13812345678" matches, "12812345678" fails on its second digit, and a 10-digit number
		// fails on length. The pattern is compiled on every call.
		Pattern p = Pattern
				.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * Created on the thread that builds the activity, so the timeout handling runs where it can
	 * touch the dialog and show toasts.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOGIN_OUT_TIME:
				// Checking running first means only a message that arrives while the timer is
				// running stops it.
				if (mLoginOutTimeProcess != null
						&& mLoginOutTimeProcess.running) {
					mLoginOutTimeProcess.stop();
				}
				if (mLoginDialog != null && mLoginDialog.isShowing()) {
					mLoginDialog.dismiss();
				}
				DialogUtil.getInstance().ToastShow(LoginActivity.this,
						"网络连接超时，请重试...");
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Poll loop on its own thread: every 10 ms it compares the elapsed time with 20 000 ms. Once
	 * that limit has passed, every pass posts LOGIN_OUT_TIME until running turns false.
	 */
	class ConnectionOutTimeProcess implements Runnable {
		public boolean running = false;
		private Thread thread = null;
		private long startTime = 0;

		public void run() {
			while (running) {
				if (System.currentTimeMillis() - startTime > 20 * 1000) {
					mHandler.sendEmptyMessage(LOGIN_OUT_TIME);
				}
				try {
					Thread.sleep(10);
				} catch (Exception e) {
				}
			}
		}

		public void start() {
			thread = new Thread(this);
			running = true;
			// startTime is set before the thread starts, so the first check measures from this
			// call.
			startTime = System.currentTimeMillis();
			thread.start();
		}

		public void stop() {
			// The loop sees running false and ends after its current sleep.
			running = false;
			thread = null;
			startTime = 0;
		}
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			LoginActivity.this.finish();
		}
	}

	private final class blogin implements OnClickListener {
		public void onClick(View v) {		

			lname = etlname.getText().toString();
			lpswd = etlpswd.getText().toString();

			// Empty fields are rejected with a dialog before the number format is checked.
			if ("".equals(lname) || "".equals(lpswd)) {
				DialogUtil.getInstance().Alertdialog(LoginActivity.this, "请填写必要内容");
				return;
			}
			
			if (!isMobileNO(lname)) {
				DialogUtil.getInstance().ToastShow(LoginActivity.this, "手机号码格式错误!");
				return;
			}
			
			Gson gson = new Gson();
			
			// The typed mobile number is sent as both customer and mobile.
			AppUser appUser = new AppUser();
			appUser.setCustomer(lname);
			appUser.setMobile(lname);
			appUser.setPassword(lpswd);
			
			AppUserReq Req = new AppUserReq();
			Req.setAppUser(appUser);
			Req.setOpType("query");
			Req.setPhoneKey(pkey);
			
			AbJAX abjax = new AbJAX(LoginActivity.this, true);		

			abjax.getJSON("AppUser", gson.toJson(Req), new AbCallBack() {			
				@Override
				public void run(int isError, Object data) {
					try {
						// isError is not read; success is judged only by the code. Concatenating
						// with "" turns a null data into "null", which JSONObject rejects, so the
						// catch shows the failure toast.
						JSONObject jdata = new JSONObject(data + "");			        
				        // optInt returns 0 when code is missing, so a response without it counts
				        // as a failure.
				        if(jdata.optInt("code") != 1000){
				        	String message = jdata.optString("message");
				        	DialogUtil.getInstance().ToastShow(LoginActivity.this, message);
				        }else{
				        	// The data field holds a JSON string that is parsed again; if data is
				        	// missing, optString gives "" and the parse throws into the same
				        	// catch.
				        	JSONObject jsob = new JSONObject(jdata.optString("data"));
				        	
				        	String customer = jsob.optString("customer");
				        	StrUtil.CUSTOMER = customer;
				        	StrUtil.USERNAME = jsob.optString("userName");
				        	StrUtil.MOBILE = jsob.optString("mobile");
				        	StrUtil.EMAIL = jsob.optString("email");
				        	
				        	PreferenceUtils.setPrefString(LoginActivity.this, "customer", StrUtil.CUSTOMER);
				        	PreferenceUtils.setPrefString(LoginActivity.this, "userName", StrUtil.USERNAME);
				        	PreferenceUtils.setPrefString(LoginActivity.this, "mobile", StrUtil.MOBILE);
				        	PreferenceUtils.setPrefString(LoginActivity.this, "email", StrUtil.EMAIL);
				        	// Stores what passwordDigest returns for the customer and the typed
				        	// password, not the typed text itself.
				        	PreferenceUtils.setPrefString(LoginActivity.this, "password", StrUtil.passwordDigest(customer, lpswd));
				        	
				        	Intent intent = new Intent(LoginActivity.this,MainActivity.class);  
				            startActivity(intent); 
				            
				        	LogOutUtil.getInstance().exit();
				        }
					} catch (JSONException e) {
						DialogUtil.getInstance().ToastShow(LoginActivity.this, "提交失败，请稍后再试...");
					}
				}
			});
			
		}
	}

	/**
	 * 切换到找回密码界面
	 */
	private final class forgetclick implements OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(LoginActivity.this, ForgetActivity.class);
			startActivity(itn);

		}
	}

	/**
	 * 切换到注册界面
	 */
	private final class registerclick implements OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(LoginActivity.this, RegisterActivity.class);
			startActivity(itn);

		}
	}

}
