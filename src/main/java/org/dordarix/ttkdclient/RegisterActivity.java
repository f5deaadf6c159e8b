/*
 * Registers a new account from a phone number and password. The save button checks both fields
 * locally, then sends a "query" request for that user through AbJAX. Only when that reply's code
 * is 8004 does it resend the same request object with op type "add" and a registration time. A
 * "成功" message on the add reply posts REGISTER_LOGIN to mHandler, which opens LoginActivity with
 * the entered phone number as the "name" extra and closes this screen.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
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

import java.text.SimpleDateFormat;
import java.util.Date;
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

/**
 * 注册
 */
public class RegisterActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;
	private EditText et_name;
	private EditText et_pswd;
	private Button bt_zc;
	private String name;
	private String ps;
	private String pkey;
	/**
	 * The only message "what" mHandler acts on; it is sent only after the add request succeeds.
	 */
	private static final int REGISTER_LOGIN = 0;

	private Gson gson = new Gson();
	/**
	 * Req and appUser are reused by both requests: the add step changes only the op type and
	 * registration time, so it resends the phone key, customer, mobile and password used by the
	 * query.
	 */
	private AppUserReq Req = new AppUserReq();
	private AppUser appUser = new AppUser();

	/**
	 * Built while the activity is constructed, so messages run on that thread's looper; any "what"
	 * other than REGISTER_LOGIN is ignored.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case REGISTER_LOGIN:
				try {
					// Waits one second, while the success toast is showing, before starting
					// LoginActivity.
					Thread.sleep(1000);
					Intent itn = new Intent(RegisterActivity.this, LoginActivity.class);
					Bundle bundle = new Bundle();
					// name holds the phone number read at the last click, so the login screen
					// receives the number just registered.
					bundle.putString("name", name);
					itn.putExtras(bundle);
					startActivity(itn);
					RegisterActivity.this.finish();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_register);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		// Read once at creation, defaulting to an empty string, and sent as the phone key with
		// every request.
		pkey = PreferenceUtils.getPrefString(this, "pkey", "");

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		et_name = (EditText) findViewById(R.id.et_name);
		et_pswd = (EditText) findViewById(R.id.et_pswd);
		bt_zc = (Button) findViewById(R.id.bt_zc);
		tvname.setText("注册");
		bt_b.setOnClickListener(new backclick());
		bt_zc.setOnClickListener(new saveclick());
	}

	/**
	 * Matches exactly 11 digits: a leading 1, then 3-9, then nine more. For example "13812345678"
	 * passes, "12812345678" fails on the second digit and a 10-digit number fails on length.
	 */
	public static boolean isMobileNO(String mobiles) {
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * Allows 6 to 12 ASCII letters or digits. For example "abc123" passes, while "abc12" (five
	 * characters) and "abc_123" (underscore) fail.
	 */
	public static boolean isPassWord(String str) {
		String strPattern = "^[a-zA-Z0-9]{6,12}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			RegisterActivity.this.finish();
		}
	}

	private final class saveclick implements OnClickListener {

		@Override
		public void onClick(View v) {
			name = et_name.getText().toString();
			ps = et_pswd.getText().toString();
			// The phone is checked before the password, so at most one toast appears per click.
			if (!isMobileNO(name)) {
				DialogUtil.getInstance().ToastShow(RegisterActivity.this, "手机号码格式错误!");
			} else {
				if (!isPassWord(ps)) {
					DialogUtil.getInstance().ToastShow(RegisterActivity.this, "请填写6-12位由字母和数字组成的密码！");
				} else {
					Req.setPhoneKey(pkey);
					Req.setOpType("query");
					Req.setAppUser(appUser);
					appUser.setCustomer(name);
					appUser.setMobile(name);
					appUser.setPassword(ps);
					AbJAX mjax = new AbJAX(RegisterActivity.this, false);
					mjax.getJSON("AppUser", gson.toJson(Req), new AbCallBack() {
						@Override
						public void run(int isError, Object data) {
							try {
								// optInt yields 0 when "code" is missing, which takes the alert
								// branch below. A null data becomes "null", which is not a JSON
								// object, so it lands in the catch.
								JSONObject obj = new JSONObject("" + data);
								int code = obj.optInt("code");
								// Any code other than 8004 ends the flow. Codes 1000 and 8005 show
								// the already-exists text; any other code shows the server
								// message, or an empty one if it is absent.
								if (code != 8004) {
									DialogUtil.getInstance().Alertdialog(RegisterActivity.this,
											code == 1000 || code == 8005 ? "该用户已经存在!" : obj.optString("message"));
								} else {
									Req.setOpType("add");
									// Date and time are joined by a vertical bar and use the
									// device's default time zone.
									SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd|HH:mm:ss");
									String regTime = sdf.format(new Date());
									appUser.setRegTime(regTime);
									AbJAX mjax = new AbJAX(RegisterActivity.this, true);
									mjax.getJSON("AppUser", gson.toJson(Req), new AbCallBack() {
										@Override
										public void run(int isError, Object data) {
											try {
												JSONObject obj = new JSONObject("" + data);
												// Requires the message to equal "成功" exactly; a
												// missing or different message shows the generic
												// failure alert.
												if (obj.optString("message").equals("成功")) {
													DialogUtil.getInstance().ToastShow(RegisterActivity.this, "注册成功，正在跳转登录页面...");
													// Navigation goes through mHandler, which adds the
													// one-second delay.
													mHandler.sendEmptyMessage(REGISTER_LOGIN);
												} else {
													DialogUtil.getInstance().Alertdialog(RegisterActivity.this, "提交失败，请稍后再试...");
												}
											} catch (JSONException e) {
												DialogUtil.getInstance().Alertdialog(RegisterActivity.this, "提交失败，请稍后再试...");
											}
										}
									});
								}
							} catch (Exception e) {
								// This catch covers any exception from the query reply, not only
								// JSON errors.
								DialogUtil.getInstance().Alertdialog(RegisterActivity.this, "提交失败，请稍后再试...");
							}
						}
					});
				}
			}
		}
	}
}
