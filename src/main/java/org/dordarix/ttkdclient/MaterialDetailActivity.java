/*
 * Read-only profile screen: onCreate reads customer, user name, mobile and email from preferences
 * and shows them in four text views under the profile title. The values are read once when the
 * screen is created, so changes saved elsewhere appear only when it is opened again. The back
 * button finishes the activity.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class MaterialDetailActivity extends Activity {

	private ImageButton bt_b;

	private TextView tvname;
	
	private TextView tv_customer;
	private TextView tv_userName;
	private TextView tv_mobile;
	private TextView tv_email;
	
	private String customer;
	private String userName;
	private String mobile;
	private String email;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_materialdetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		
		// Each key defaults to "", so a missing value shows as a blank line instead of failing.
		customer = PreferenceUtils.getPrefString(MaterialDetailActivity.this,"customer","");
		userName = PreferenceUtils.getPrefString(MaterialDetailActivity.this,"userName","");
		mobile = PreferenceUtils.getPrefString(MaterialDetailActivity.this,"mobile","");
		email = PreferenceUtils.getPrefString(MaterialDetailActivity.this,"email","");

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		
		bt_b.setOnClickListener(new backclick());

		tvname = (TextView)findViewById(R.id.tvname);
		tvname.setText("我的资料");

		tv_customer = (TextView)findViewById(R.id.tv_customer);
		tv_userName = (TextView)findViewById(R.id.tv_userName);
		tv_mobile = (TextView)findViewById(R.id.tv_mobile);
		tv_email = (TextView)findViewById(R.id.tv_email);
		
		tv_customer.setText(customer);
		tv_userName.setText(userName);
		tv_mobile.setText(mobile);
		tv_email.setText(email);
	}
	
	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			// Returns to whichever screen opened this one.
			MaterialDetailActivity.this.finish();
		}
	}

}
