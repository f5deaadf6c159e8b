/*
 * Runs the forgotten-password flow: the user enters a phone number, requests a verification code,
 * types it in, and after a successful check moves on to ResetPasswordActivity. The code button
 * first sends an "AppUser" request with op type "query". If the reply code is 8005, it starts a
 * three-minute TimeCount and posts "SendIdentifyCode". Any failure of that send cancels the
 * countdown and restores the button. The submit button posts "CheckIdentifyCode" and, when the
 * message is "成功", passes the number on and finishes this screen. All requests share the "pkey"
 * read in onCreate and one Gson instance.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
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
import org.dordarix.customer.CheckIdentifyCodeReq;
import org.dordarix.customer.SendIdentifyCodeReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class ForgetActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;

	private EditText et_name;
	private String name;
	private Button bt_submit;

	private EditText et_checkcode;
	private String checkcode;
	/**
	 * Read only once in onCreate, so a preference change made while this screen is open is not
	 * seen by its requests.
	 */
	private String pkey;
	/**
	 * A single timer serves every code request; onDestroy cancels it so no tick updates the button
	 * after the screen is gone.
	 */
	private TimeCount time;
	private Button bt_check;
	private Gson gson = new Gson();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_forget);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(ForgetActivity.this);
		pkey = PreferenceUtils.getPrefString(ForgetActivity.this, "pkey", "");
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		et_name = (EditText) findViewById(R.id.et_name);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		et_checkcode = (EditText) findViewById(R.id.et_checkcode);
		bt_check = (Button) findViewById(R.id.bt_check);
		// 180000 ms in total with a tick every 1000 ms locks the code button for 180 seconds after
		// a code request is accepted.
		time = new TimeCount(180000, 1000);// 构造CountDownTimer对象
		bt_check.setOnClickListener(new checkclick());
		bt_b.setOnClickListener(new backclick());
		tvname.setText("忘记密码");
		bt_submit.setOnClickListener(new submitclick());
	}

	private final class checkclick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			name = et_name.getText().toString();
			// The number is checked locally before any network call; a bad format shows only a
			// toast, and nothing is sent.
			if (!isMobileNO(name))
				// 手机输入框输入错误，弹出提示
				DialogUtil.getInstance().ToastShow(ForgetActivity.this,
						"手机号码格式错误!");
			else {
				AppUserReq Req = new AppUserReq();
				Req.setPhoneKey(pkey);
				// The number goes in as both customer and mobile of the queried user; only reply
				// code 8005 leads on to sending a code, and every other code is reported as an
				// unregistered number.
				Req.setOpType("query");
				AppUser appUser = new AppUser();
				appUser.setCustomer(name);
				appUser.setMobile(name);
				Req.setAppUser(appUser);
				AbJAX queryJax = new AbJAX(ForgetActivity.this, false);
				// The callbacks use the number of this request, not the field name, which a later
				// edit followed by a submit changes.
				queryJax.getJSON("AppUser", gson.toJson(Req), new AbCallBack() {
					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject json = new JSONObject("" + data);
							int code = json.optInt("code");

							if (code == 8005) {
								// The countdown starts before the send result is known; a failed
								// send stops it and frees the button.
								time.start();
								SendIdentifyCodeReq sendcode = new SendIdentifyCodeReq();
								sendcode.setPhoneKey(pkey);
								sendcode.setMobile(appUser.getMobile());
								AbJAX sendJax = new AbJAX(ForgetActivity.this,
										false);
								sendJax.getJSON("SendIdentifyCode",
										gson.toJson(sendcode),
										new AbCallBack() {

											@Override
											public void run(int isError,
													Object result) {
												try {
													JSONObject json = new JSONObject(
															"" + result);
													// A missing message counts as a failure.
													String message = json
															.optString("message");
													if (!message.equals("成功")) {
														// cancel stops further ticks but does not call
														// onFinish, so onFinish is called directly to make
														// the button clickable again with its re-request
														// label.
														time.cancel();
														time.onFinish();
														DialogUtil
																.getInstance()
																.Alertdialog(
																		ForgetActivity.this,
																		"获取验证码失败，请重新获取！");
													}
												} catch (JSONException e) {
													time.cancel();
													time.onFinish();
													DialogUtil.getInstance().Alertdialog(
															ForgetActivity.this,
															"获取验证码失败，请重新获取！");
												}
											}

										});
							} else {
								DialogUtil.getInstance().Alertdialog(
										ForgetActivity.this, "该号码未注册，请先注册！");
							}
						} catch (JSONException e1) {
							// A malformed query reply shows the send-failure message without
							// touching the timer, which is not started on this path.
							DialogUtil.getInstance().Alertdialog(
									ForgetActivity.this, "获取验证码失败，请重新获取！");
						}
					}
				});

			}

		}

	}

	/**
	 * Drives the code button's lockout. Each tick greys the button, disables it and shows the
	 * seconds left. Finishing restores the login background, the blue text and the re-request
	 * label. Calling onFinish by hand has the same effect as the timer running out.
	 */
	class TimeCount extends CountDownTimer {
		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			bt_check.setText("重新获取验证码");
			bt_check.setClickable(true);

			bt_check.setBackgroundResource(R.drawable.login);
			bt_check.setTextColor(Color.parseColor("#00afec"));
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Look and clickability are set again on every tick, so the button stays disabled
			// through the whole countdown.
			bt_check.setBackgroundColor(Color.GRAY);
			bt_check.setClickable(false);
			// Integer division truncates: with 59500 ms left the label reads "59 S后重新获取".
			bt_check.setText(millisUntilFinished / 1000 + " S后重新获取");
			bt_check.setTextColor(Color.WHITE);
		}

	}

	@Override
	protected void onDestroy() {
		// Stops pending ticks before teardown so that onTick or onFinish cannot change the button
		// of a destroyed screen.
		time.cancel();
		super.onDestroy();
	}

	/** 手机号验证，验证通过返回true */
	public static boolean isMobileNO(String mobiles) {
		// Same pattern as FeedbackActivity.isMobileNO: 11 digits, starting with 1 and then 3 to 9;
		// the two copies must be changed together.
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}

	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	private final class submitclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			name = et_name.getText().toString();
			checkcode = et_checkcode.getText().toString();

			// The format check runs again here because the field can be edited after a code was
			// sent; an empty code is rejected before any request is made.
			if (!isMobileNO(name))
				// 手机输入框输入错误，弹出提示
				DialogUtil.getInstance().ToastShow(ForgetActivity.this,
						"手机号码格式错误!");
			else {
				if (checkcode.equals("")) {
					DialogUtil.getInstance().ToastShow(ForgetActivity.this,
							"请填写验证码！");
				} else {
					CheckIdentifyCodeReq Req = new CheckIdentifyCodeReq();
					Req.setPhoneKey(pkey);
					Req.setMobile(name);
					Req.setCheckcode(checkcode);
					AbJAX checkJax = new AbJAX(ForgetActivity.this, true);
					checkJax.getJSON("CheckIdentifyCode", gson.toJson(Req),
							new AbCallBack() {

								@Override
								public void run(int isError, Object result) {
									try {
										JSONObject json = new JSONObject(""
												+ result);
										// getString throws when "message" is missing, which lands
										// in the catch and shows the same failure dialog as a
										// message other than "成功".
										String message = json.getString("message");
										if (message.equals("成功")) {
											Intent itn = new Intent(
													ForgetActivity.this,
													ResetPasswordActivity.class);
											Bundle bundle = new Bundle();
											// The reset screen receives the checked number under
											// the key "name".
											bundle.putString("name", Req.getMobile());
											itn.putExtras(bundle);
											startActivity(itn);
											// Finishing takes this screen off the back stack, so
											// going back from the reset screen does not return
											// here.
											finish();
										} else {
											DialogUtil.getInstance().Alertdialog(
													ForgetActivity.this,
													"提交失败，请稍后重试！");
										}

									} catch (JSONException e) {
										DialogUtil.getInstance().Alertdialog(
												ForgetActivity.this,
												"提交失败，请稍后重试！");
									}

								}

							});
				}
			}
		}
	}
}
