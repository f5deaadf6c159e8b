/*
 * Shows the stored user name and email, read from preferences, in two editable fields. Tapping the
 * email field or its button opens EmailActivity, and tapping the name field or its button opens
 * NameActivity. Either way this screen finishes, so a later visit creates a new instance that
 * reads preferences again.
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

import org.dordarix.util.LogOutUtil;
import org.dordarix.util.PreferenceUtils;

public class MaterialActivity extends Activity {

	private ImageButton bt_b;

	private TextView tvname;
	
	private Button bt_email;
	
	private Button bt_name;
	
	private EditText et_email;
	private EditText et_name;
	
	private String userName;
	private String email;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_material);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		
		// Read once here; values changed elsewhere appear only in a new instance.
		userName = PreferenceUtils.getPrefString(MaterialActivity.this,"userName","");
		email = PreferenceUtils.getPrefString(MaterialActivity.this,"email","");
		
		bt_b = (ImageButton) findViewById(R.id.bt_b);

		tvname = (TextView) findViewById(R.id.tvname);			
		tvname.setText("我的资料");

		bt_b.setOnClickListener(new backclick());
		
		et_email = (EditText)findViewById(R.id.et_email);
		et_name = (EditText)findViewById(R.id.et_name);
		
		bt_email = (Button)findViewById(R.id.bt_email);		
		bt_email.setOnClickListener(new emailClick());
		
		bt_name = (Button)findViewById(R.id.bt_name);		
		bt_name.setOnClickListener(new nameClick());
		
		// The text fields use the same listeners as the buttons, so tapping a field opens its
		// editor instead of editing in place.
		et_email.setOnClickListener(new emailClick());
		et_name.setOnClickListener(new nameClick());
		
		et_email.setText(email);
		et_name.setText(userName);
		

	}
	
	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			MaterialActivity.this.finish();
		}
	}	
	
	private final class emailClick implements OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(MaterialActivity.this, EmailActivity.class);
			startActivity(itn);
			// Finished after starting the editor, so this screen is not on the back stack when the
			// editor closes.
			MaterialActivity.this.finish();
		}
	}	
	
	private final class nameClick implements OnClickListener {
		public void onClick(View v) {
			Intent itn = new Intent(MaterialActivity.this, NameActivity.class);
			startActivity(itn);
			MaterialActivity.this.finish();
		}
	}
	

}
