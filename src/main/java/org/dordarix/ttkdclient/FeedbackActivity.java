/*
 * Collects a contact name, phone number and opinion, and sends them to the server as a complaint
 * of type "建议" through the "Complaint" call. onCreate builds the custom-title screen and registers
 * the activity with LogOutUtil. It also fills the phone field from the stored "mobile" preference
 * and wires the buttons. setEditText makes each surrounding row focus its field and toggle the
 * soft keyboard. The submit listener validates the fields, adds the stored "pkey" and "customer"
 * preferences, and shows the server's result code as a dialog.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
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
import org.dordarix.customer.AddressBook;
import org.dordarix.customer.ComplaintReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class FeedbackActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;

	private EditText et_name;
	private EditText et_tel;
	private EditText et_opinion;
	private Button bt_submit;
	/**
	 * Copies of the field text taken when submit is tapped; each tap overwrites them before
	 * validation runs.
	 */
	private String name;
	private String tel;
	private String opinion;

	private LinearLayout ll_name;
	private LinearLayout ll_tel;
	private LinearLayout ll_opinion;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView and its layout set
		// after it, so these three calls stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_feedback);
		this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(FeedbackActivity.this);
		// 绑定两个id
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("意见反馈");
		// 绑定返回键
		bt_b.setOnClickListener(new backclick());

		et_name = (EditText) findViewById(R.id.et_name);
		et_tel = (EditText) findViewById(R.id.et_tel);
		et_opinion = (EditText) findViewById(R.id.et_opinion);

		// With no stored number the field starts empty, and submitting then fails the mobile
		// format check until the user types one.
		String mobile = PreferenceUtils
				.getPrefString(FeedbackActivity.this, "mobile", "");
		et_tel.setText(mobile);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());

		setEditText();
	}

	/**
	 * Whole rows are made tappable, not just the text fields; toggleSoftInput shows the keyboard
	 * when it is hidden and hides it when shown, so a second tap on a row can close it.
	 */
	private void setEditText() {
		// 点击eidttext后强制获取焦点，弹出软键盘
		ll_name = (LinearLayout) findViewById(R.id.ll_name);
		ll_name.setOnClickListener(new View.OnClickListener() {//设置单击事件监听器
					public void onClick(View v) {
						et_name.requestFocus();//设置eidttext获得焦点
						InputMethodManager imm = (InputMethodManager) et_name.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);//定义输入法类
						imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);//切换输入法显示
					}
				});

		ll_tel = (LinearLayout) findViewById(R.id.ll_tel);
		ll_tel.setOnClickListener(new View.OnClickListener() {//设置单击事件监听器
					public void onClick(View v) {
						// Puts the cursor after the prefilled number so typing continues at its
						// end instead of at the start.
						et_tel.setSelection(et_tel.getText().length());
						et_tel.requestFocus();//设置eidttext获得焦点
						InputMethodManager imm = (InputMethodManager) et_tel.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);//定义输入法类
						imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);//切换输入法显示
					}
				});

		ll_opinion = (LinearLayout) findViewById(R.id.ll_opinion);
		ll_opinion.setOnClickListener(new View.OnClickListener() {//设置单击事件监听器
					public void onClick(View v) {
						et_opinion.requestFocus();//设置eidttext获得焦点
						InputMethodManager imm = (InputMethodManager) et_opinion.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);//定义输入法类
						imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS);//切换输入法显示
					}
				});
	}

	/** 手机号验证，验证通过返回true */
	public static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits beginning with 1 and then 3 to 9. For example,
		// "13812345678" matches, while "12812345678" and "1381234567" do not.
		Pattern p = Pattern.compile("^[1][3-9]\\d{9}$");
		Matcher m = p.matcher(mobiles);

		return m.matches();
	}

	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}

	// 提交按钮事件
	private final class submitClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			name = et_name.getText().toString();
			tel = et_tel.getText().toString();
			opinion = et_opinion.getText().toString();
			// Only name and opinion are checked for emptiness here; an empty phone falls through
			// to the format check and gets the format error instead.
			if (name.equals("") || opinion.equals("")) {
				DialogUtil.getInstance().Alertdialog(FeedbackActivity.this,
						"请填写所有内容！");
			} else {
				if (!isMobileNO(tel)) {
					DialogUtil.getInstance().Alertdialog(FeedbackActivity.this,
							"联系电话格式错误！");
				} else {
					String pkey = PreferenceUtils.getPrefString(FeedbackActivity.this, "pkey", "");
					String customer = PreferenceUtils.getPrefString(FeedbackActivity.this, "customer", "");
					Gson gson = new Gson();
					ComplaintReq Req = new ComplaintReq();
					Req.setCustomer(customer);
					Req.setPhoneKey(pkey);
					Req.setContent(opinion);
					Req.setTel(tel);
					// Every request from this screen carries this fixed type; the name and phone
					// also go in a nested AddressBook as the contact details.
					Req.setComplaintType("建议");
					AddressBook address = new AddressBook();
					address.setLinkMan(name);
					address.setTel(tel);
					Req.setAddressBook(address);
					AbJAX abjax = new AbJAX(FeedbackActivity.this, true);
					abjax.getJSON("Complaint", gson.toJson(Req), new AbCallBack() {
						@Override
						public void run(int isError, Object data) {
							try {
								JSONObject json = new JSONObject("" + data);
								// optInt gives 0 when "code" is missing, so only an explicit 1000
								// counts as success; the activity is not finished in either case.
								int code = json.optInt("code");
								if(code==1000)
								{
									DialogUtil.getInstance().Alertdialog(FeedbackActivity.this,
											"意见提交成功！");
								}
								else
								{
									DialogUtil.getInstance().Alertdialog(FeedbackActivity.this,
											"意见提交失败！");
								}

							} catch (JSONException e) {
								// A response that is not valid JSON is only logged, and no dialog
								// is shown.
								e.printStackTrace();
							}
						}
					});
				}
			}
		}
	}
}
