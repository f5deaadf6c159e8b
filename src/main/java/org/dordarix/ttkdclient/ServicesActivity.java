/*
 * Shows the static service guide layout under the app's custom title bar, titled 服务指南. Its back
 * button finishes the screen.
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

public class ServicesActivity extends Activity {
	
	/**
	 * 顶部
	 */
	private ImageButton bt_b;
	private TextView tvname;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// requestWindowFeature must precede setContentView for the custom title layout set
		// afterwards to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.services);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		
		/**
		 * 顶部标题
		 */
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		tvname.setText("服务指南");
		bt_b.setOnClickListener(new backclick());
	}
	
	private final class backclick implements OnClickListener{
		public void onClick(View v) {
			ServicesActivity.this.finish();
		}
	}
}
