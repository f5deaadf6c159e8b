/*
 * Lets the user change the stored email address. It loads the user's details from preferences,
 * prefills the current email and checks the new one against a lowercase pattern. It then sends an
 * "upd" AppUser request through AbJAX. On success the email is saved back to preferences and the
 * user returns to MaterialActivity.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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

public class EmailActivity extends Activity {
	/**
	 * Loaded once in onCreate from preferences; only email changes, being read from the field at
	 * submit.
	 */
	private String customer,userName,mobile,oldemail,email;
    private ImageButton bt_b;
	private TextView tvname;
	private EditText et_email;
	private Button bt_submit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_email);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		//获取用户信息
		customer = PreferenceUtils.getPrefString(this, "customer", "");
		userName = PreferenceUtils.getPrefString(this, "userName", "");
		
		mobile = PreferenceUtils.getPrefString(this, "mobile", "");//获取绑定手机
		oldemail = PreferenceUtils.getPrefString(this, "email", "");//获取绑定邮箱
		
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		tvname.setText("填写邮箱");
		et_email=(EditText)findViewById(R.id.et_email);
		et_email.setText(oldemail);
		bt_b.setOnClickListener(new backclick());
		
		bt_submit=(Button)findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(new submitClick());
		
	}
	
	 /**
		 * 判断邮箱是否合法
		 * 
		 * @param strEmail
		 * @return
		 */
		public static boolean isEmail(String strEmail) {
			String strPattern = "^[a-z0-9]+([._\\-]*[a-z0-9])*@([a-z0-9]+[-a-z0-9]*[a-z0-9]+\\.){1,63}[a-z0-9]+$";
			Pattern p = Pattern.compile(strPattern);
			Matcher m = p.matcher(strEmail);
			return m.matches();
		}
	
	/**内部类*/
	private final class backclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			// Back opens MaterialActivity again instead of only finishing, the same as after a
			// successful save.
			Intent itn = new Intent(EmailActivity.this, MaterialActivity.class);
			startActivity(itn);
			EmailActivity.this.finish();
		}
	}
	
	private final class submitClick implements OnClickListener{
		@Override
		public void onClick(View v) {
			email=et_email.getText().toString();
			if(!isEmail(email)){//验证邮箱格式
				DialogUtil.getInstance().ToastShow(EmailActivity.this,"邮箱格式错误！");
			}else{
				String pkey = PreferenceUtils.getPrefString(EmailActivity.this, "pkey", "");
				final Gson gson = new Gson();
				// The other user fields are resent unchanged from preferences, so the server gets
				// a full record with only the email new.
				final AppUser appUser=new AppUser();
				appUser.setMobile(mobile);
				appUser.setCustomer(customer);
				appUser.setUserName(userName);
				appUser.setEmail(email);
				final AppUserReq Req = new AppUserReq();
				Req.setAppUser(appUser);
				Req.setOpType("upd");
				Req.setPhoneKey(pkey);
				final AbJAX abjax = new AbJAX(EmailActivity.this,true);
				abjax.getJSON("AppUser", gson.toJson(Req),new AbCallBack() {
					@Override
					public void run(int isError, Object data) {
						try {
							JSONObject datas = new JSONObject(data+"");
							String message=datas.optString("message");
							// Success is judged only by the "message" text, matched ignoring case;
							// any other message is shown to the user as the reason.
							if(message.equalsIgnoreCase("成功")){//请求成功
								////////成功跳转到资料界面
								PreferenceUtils.setPrefString(EmailActivity.this, "email", email);
								DialogUtil.getInstance().ToastShow(EmailActivity.this,"邮箱修改成功！");
								Intent itn = new Intent(EmailActivity.this, MaterialActivity.class);
								startActivity(itn);
								EmailActivity.this.finish();
							}else{
								if("".equals(message))message="提交失败，请稍后再试...";//消息为空时显示默认提示
								DialogUtil.getInstance().ToastShow(EmailActivity.this, message);
							}
						} catch (JSONException e) {
							DialogUtil.getInstance().ToastShow(EmailActivity.this, "提交失败，请稍后再试...");
						}
					}
				});
			}
		}
	}
}
