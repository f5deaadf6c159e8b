/*
 * Lets the user change the real name stored with the account. The current name, customer, mobile
 * and email are read from preferences, and the current name is shown as the old name. Submitting
 * sends an AppUser upd request that carries the new name with the stored mobile and email. A reply
 * message of 成功 saves the name to preferences and returns to MaterialActivity.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;
import org.dordarix.abstr.AbCallBack;
import org.dordarix.abstr.AbJAX;
import org.dordarix.customer.AppUser;
import org.dordarix.customer.AppUserReq;
import org.dordarix.util.DialogUtil;
import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class NameActivity extends Activity {
	
	private ImageButton bt_b;	//返回按钮
	private TextView tvname;	//标题	
	private EditText et_oldname;  //旧姓名Edittext
	private EditText et_newname;  //新姓名
	private Button bt_submit;	//提交按钮
	private String customer;	//客户
	private String userName;	//真实姓名
	private String mobile;
	private String email;
	private String name;	//新姓名
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_addname);
		getWindow().setFeatureInt(
				Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this); 

		// Each missing preference falls back to an empty string.
		customer = PreferenceUtils.getPrefString(NameActivity.this, "customer", "");
		userName = PreferenceUtils.getPrefString(NameActivity.this, "userName", "");
		mobile = PreferenceUtils.getPrefString(NameActivity.this, "mobile", "");
		email = PreferenceUtils.getPrefString(NameActivity.this, "email", "");
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("修改姓名");
		bt_b.setOnClickListener(new backclick());
		et_oldname = (EditText) findViewById(R.id.et_oldname);
		et_newname = (EditText) findViewById(R.id.et_newname);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		et_oldname.setText(userName);
		bt_submit.setOnClickListener(new submitClick());
	}
	
	private final class backclick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Back reopens MaterialActivity and finishes this screen instead of just popping the
			// stack.
			Intent intent = new Intent(NameActivity.this, MaterialActivity.class);
			startActivity(intent);
			finish();
		}
	}
	private final class submitClick implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			name = et_newname.getText().toString();
			// An empty new name is refused with a toast and nothing is sent.
			if ("".equals(name)) {
				DialogUtil.getInstance().ToastShow(NameActivity.this,"真实姓名不能为空！");
			} else {
				String pkey = PreferenceUtils.getPrefString(NameActivity.this, "pkey", "");
				Gson gson= new Gson();
				AppUser appUser = new AppUser();
				appUser.setMobile(mobile);
				appUser.setCustomer(customer);
				appUser.setUserName(name);
				appUser.setEmail(email);
				AppUserReq Req = new AppUserReq();
				Req.setAppUser(appUser);
				// The stored mobile and email are sent back so that the update keeps them.
				Req.setOpType("upd");
				Req.setPhoneKey(pkey);
				new AbJAX(NameActivity.this,true).getJSON("AppUser", gson.toJson(Req), new AbCallBack() {
					@Override
					public void run(int isError, Object data) {
						try {
						JSONObject jdata = new JSONObject("" + data);
						String message = jdata.optString("message");
						// A reply with no message gets a generic failure text, so the toast never
						// shows blank.
						if ("".equals(message)) {
							message = "提交失败，请稍后再试...";
						}
						DialogUtil.getInstance().ToastShow(NameActivity.this, message);
						
						// Only the exact message 成功, compared ignoring case, counts as success;
						// any other message is only shown.
						if (message.equalsIgnoreCase("成功")) {
							PreferenceUtils.setPrefString(NameActivity.this, "userName", name);
							Intent intent = new Intent(NameActivity.this, MaterialActivity.class);
							startActivity(intent);
							finish();
						}
						} catch (JSONException e) {
							// A reply that is not valid JSON is reported with the same generic
							// failure text.
							DialogUtil.getInstance().ToastShow(NameActivity.this, "提交失败，请稍后再试...");
						}
					}
				});
			}
		}
	}

}
