/*
 * Shows a static page under the custom title bar; the back button closes it.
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

/**
 * Registers itself with LogOutUtil in onCreate, like the other screens.
 */
public class ContrabandActivity extends Activity{
	
	private ImageButton bt_b;
	private TextView tvname;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.contraband);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);//加入监听列表
		
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		tvname.setText("禁运品");
		bt_b.setOnClickListener(new backclick());
	}
	
	/**内部类**/
	private final class backclick implements OnClickListener{
		@Override
		public void onClick(View v) {
			ContrabandActivity.this.finish();
		}
	}

}
