/*
 * Lets the signed-in user change their password. onCreate reads the user's profile and stored
 * password digest from preferences and wires the views; tapping any of the three rows focuses its
 * field and toggles the soft keyboard. On submit the form is checked locally. Then an AppUserReq
 * with opType "upd" goes out as JSON through AbJAX, and the callback uses the reply's message to
 * decide whether to store the new digest and close, or to show an error toast.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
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
 * 修改密码
 * 
 * 
 */
public class PasswordActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;
	private EditText et_passold;
	private EditText et_passnew;
	private EditText et_passagain;
	/**
	 * Snapshot of the three inputs taken at each submit click; the callback later reads passnew to
	 * store its digest.
	 */
	private String passold;
	private String passnew;
	private String passagain;
	private Button bt_submit;
	/**
	 * Stored digest of the current password, compared with the digest of the typed old password.
	 */
	private String passw;
	private String customer;
	private String userName;
	private String email;
	private String mobile;
	private LinearLayout ll_passold;
	private LinearLayout ll_passnew;
	private LinearLayout ll_passagain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_password);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		// 获取环境变量中用户信息
		customer = PreferenceUtils.getPrefString(this, "customer", "");
		userName = PreferenceUtils.getPrefString(this, "userName", "");
		email = PreferenceUtils.getPrefString(this, "email", "");
		mobile = PreferenceUtils.getPrefString(this, "mobile", "");
		passw = PreferenceUtils.getPrefString(this, "password", "");
		// 页面初始化
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("修改密码");
		bt_b.setOnClickListener(new backclick());
		et_passold = (EditText) findViewById(R.id.et_passold);
		et_passnew = (EditText) findViewById(R.id.et_passnew);
		et_passagain = (EditText) findViewById(R.id.et_passagain);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
		setEditText();
	}

	/**
	 * 设置编辑状态
	 */
	private void setEditText() {
		ll_passold = (LinearLayout) findViewById(R.id.ll_passold);
		ll_passold.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// 光标放置尾部
				et_passold.setSelection(et_passold.getText().length());
				et_passold.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) et_passold
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				// toggleSoftInput shows the keyboard when hidden and hides it when shown, so a
				// second tap on the row dismisses it.
				inputManager
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_passnew = (LinearLayout) findViewById(R.id.ll_passnew);
		ll_passnew.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_passnew.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) et_passnew
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		ll_passagain = (LinearLayout) findViewById(R.id.ll_passagain);
		ll_passagain.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				et_passagain.requestFocus();
				InputMethodManager inputManager = (InputMethodManager) et_passagain
						.getContext().getSystemService(
								Context.INPUT_METHOD_SERVICE);
				inputManager
						.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
	}

	/**
	 * 密码校验
	 */
	public static boolean isPassWord(String password) {
		// 验证密码格式：6-12位字母或数字
		String strPattern = "^[a-zA-Z0-9]{6,12}$";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(password);
		return m.matches();
	}

	/**
	 * 密码提交
	 */
	private final class submitClick implements OnClickListener {

		@Override
		public void onClick(View v) {
			passold = et_passold.getText().toString();
			passnew = et_passnew.getText().toString();
			passagain = et_passagain.getText().toString();
			// Checks run in a fixed order and stop at the first failure: old password, then new
			// format, then confirmation, so only a fully valid form reaches the network call. The
			// typed old password is digested with customer, the same way the stored value is, so
			// digest is compared with digest.
			if (!passw.equals(StrUtil.passwordDigest(customer, passold))) {
				DialogUtil.getInstance().ToastShow(PasswordActivity.this,
						"原密码填写错误！");
			} else {
				// 检验新密码格式
				if (!isPassWord(passnew)) {
					DialogUtil.getInstance().ToastShow(PasswordActivity.this,
							"请填写6-12位由字母和数字组成的密码！");
				} else {
					if (!passnew.equals(passagain)) {
						DialogUtil.getInstance()
								.ToastShow(PasswordActivity.this,
										"确认密码填写错误！");
					} else {
						// 获取唯一登陆标识
						String pkey = PreferenceUtils.getPrefString(
								PasswordActivity.this, "pkey", "");
						// 初始化
						Gson gson = new Gson();
						// The request carries the profile read from preferences plus the new
						// password as typed, with opType "upd" and the stored pkey.
						AppUser appUser = new AppUser();
						appUser.setMobile(mobile);
						appUser.setCustomer(customer);
						appUser.setUserName(userName);
						appUser.setPassword(passnew);
						appUser.setEmail(email);
						AppUserReq Req = new AppUserReq();
						Req.setAppUser(appUser);
						Req.setOpType("upd");
						Req.setPhoneKey(pkey);
						new AbJAX(PasswordActivity.this, true).getJSON(
								"AppUser", gson.toJson(Req), new AbCallBack() {
									@Override
									public void run(int isError,
											Object callBackData) {
										try {
											// Prefixing "" turns a null callBackData into the text
											// "null", which fails to parse and lands in the
											// JSONException branch; optString yields "" when
											// message is absent.
											String message = new JSONObject(
													"" + callBackData)
													.optString("message");
											if (message
													.equalsIgnoreCase("成功")) {
												// Only on 成功 is the new digest stored, computed the
												// same way as the old-password check, so the next
												// change compares against it.
												PreferenceUtils.setPrefString(
														PasswordActivity.this,
														"password", StrUtil.passwordDigest(customer, passnew));
												DialogUtil
														.getInstance()
														.ToastShow(
																PasswordActivity.this,
																"密码修改成功！");
												PasswordActivity.this.finish();
											} else {
												// A missing or empty server message falls back to a
												// generic retry text.
												if ("".equals(message)) {
													message = "提交失败，请稍后再试...";
												}
												DialogUtil.getInstance()
														.ToastShow(
																PasswordActivity.this,
																message);
											}
										} catch (JSONException e) {
											DialogUtil.getInstance().ToastShow(
													PasswordActivity.this, "提交失败，请稍后再试...");
										}
									}
								});
					}
				}
			}
		}
	}

	/**
	 * 返回
	 */
	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			PasswordActivity.this.finish();
		}
	}
}
