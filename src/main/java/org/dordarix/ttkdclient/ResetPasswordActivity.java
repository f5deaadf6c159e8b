/*
 * Sets a new password for the phone number passed in the launching intent's "name" extra. The
 * submit button checks that the new password matches the allowed pattern and equals the
 * confirmation, then sends an "upd" request with the phone key through AbJAX. On a "成功" reply, a
 * digest of the password is stored in preferences and LoginActivity opens with the same name.
 * Otherwise the server message, or a generic failure text when it is empty, is toasted. The two
 * row layouts pass taps to their password fields.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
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

/**
 * 重置密码
 */
public class ResetPasswordActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;
	private EditText et_phone;
	private EditText et_passnew;
	private EditText et_passagain;
	private Button bt_submit;
	private LinearLayout ll_passnew;
	private LinearLayout ll_passagain;

	/**
	 * Read once in onCreate, defaulting to an empty string, and sent as the phone key with the
	 * request.
	 */
	private String pkey;

	private String passnew;
	private String passagain;
	/**
	 * Set only from the intent extras and used as both mobile and customer in the request. The
	 * request uses this value, not the current text of et_phone.
	 */
	private String name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_resetpassword);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);

		pkey = PreferenceUtils.getPrefString(this, "pkey", "");
		Bundle bundle = this.getIntent().getExtras();
		// Without extras, name stays null.
		if (bundle != null) {
			name = bundle.getString("name");
		}
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("重置密码");
		bt_b.setOnClickListener(new backclick());
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_passnew = (EditText) findViewById(R.id.et_passnew);
		et_passagain = (EditText) findViewById(R.id.et_passagain);
		et_phone.setText(name);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
		setEditText();
	}

	/**
	 * Makes each whole row tappable: a tap focuses that row's password field.
	 */
	private void setEditText() {
		ll_passnew = (LinearLayout) findViewById(R.id.ll_passnew);
		ll_passnew.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_passnew.requestFocus();
				InputMethodManager imm = (InputMethodManager) et_passnew.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput with no show flags shows the keyboard if it is hidden and hides
				// it if it is showing, so a second tap on the row closes it.
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_passagain = (LinearLayout) findViewById(R.id.ll_passagain);
		ll_passagain.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				et_passagain.requestFocus();
				InputMethodManager imm = (InputMethodManager) et_passagain.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	/**
	 * Same 6-12 letters-or-digits rule as RegisterActivity, e.g. "pass12" passes and "pass1"
	 * fails.
	 */
	public static boolean isPassWord(String str) {
		String strPattern = "^[a-zA-Z0-9]{6,12}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(str);
		return m.matches();
	}

	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			ResetPasswordActivity.this.finish();
		}
	}

	private final class submitClick implements OnClickListener {
		@Override
		public void onClick(View v) {
			passnew = et_passnew.getText().toString();
			passagain = et_passagain.getText().toString();
			if (!isPassWord(passnew)) {
				DialogUtil.getInstance().ToastShow(ResetPasswordActivity.this, "请填写6-12位由字母和数字组成的密码！");
			} else {
				// Compared only after the pattern check, so a mismatch is reported only for a
				// valid new password.
				if (!passnew.equals(passagain)) {
					DialogUtil.getInstance().ToastShow(ResetPasswordActivity.this, "确认密码填写错误！");
				} else {
					// Fresh request objects are built on every click, so nothing carries over from
					// an earlier submit.
					Gson gson = new Gson();

					AppUser appUser = new AppUser();
					appUser.setMobile(name);
					appUser.setCustomer(name);
					appUser.setPassword(passnew);

					AppUserReq Req = new AppUserReq();
					Req.setAppUser(appUser);
					Req.setOpType("upd");
					Req.setPhoneKey(pkey);
					AbJAX ajax = new AbJAX(ResetPasswordActivity.this, true);
					ajax.getJSON("AppUser", gson.toJson(Req), new AbCallBack() {
						@Override
						public void run(int isError, Object data) {
							try {
								JSONObject obj = new JSONObject("" + data);
								String message = obj.optString("message");
								if (message.equalsIgnoreCase("成功")) {
									// Overwrites the "password" preference with
									// StrUtil.passwordDigest of the phone number and the new
									// password.
									PreferenceUtils.setPrefString(ResetPasswordActivity.this, "password", StrUtil.passwordDigest(name, passnew));
									DialogUtil.getInstance().ToastShow(ResetPasswordActivity.this, "密码重置成功,跳转到登录页面...");
									Intent itn = new Intent(ResetPasswordActivity.this, LoginActivity.class);
									Bundle bundle = new Bundle();
									bundle.putString("name", name);
									itn.putExtras(bundle);
									startActivity(itn);
									ResetPasswordActivity.this.finish();
								} else {
									// optString returns an empty string when "message" is absent;
									// that case is replaced with the generic failure text.
									if ("".equals(message)) {
										message = "提交失败，请稍后再试...";
									}
									DialogUtil.getInstance().ToastShow(ResetPasswordActivity.this, message);
								}
							} catch (JSONException e) {
								// Unparseable replies, including a null data that becomes "null",
								// show the generic failure toast.
								DialogUtil.getInstance().ToastShow(ResetPasswordActivity.this, "提交失败，请稍后再试...");
							}
						}
					});
				}
			}
		}
	}
}
