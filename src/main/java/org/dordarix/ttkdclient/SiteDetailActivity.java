/*
 * Shows the details of one service site. The site name and phone number arrive as the "siteName"
 * and "tel" intent extras and are written into their text views. The screen uses the app's custom
 * title bar, and its back button finishes the screen.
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

public class SiteDetailActivity extends Activity {
	
	/**
	 * 顶部
	 */
	private ImageButton bt_b;
	private TextView tvname;
	
	/**
	 * 参数
	 */
	private TextView tv_siteName,tv_phone,tv_range,tv_norange,tv_service,tv_remark;
	private String siteName,phone,range,norange,service,remark;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_sitedetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		
		/**
		 * 顶部标题
		 */
		bt_b=(ImageButton)findViewById(R.id.bt_b);
		tvname=(TextView)findViewById(R.id.tvname);
		tvname.setText("服务网点查询");
		bt_b.setOnClickListener(new backclick());
		
		tv_siteName=(TextView)findViewById(R.id.tv_siteName);
		tv_phone=(TextView)findViewById(R.id.tv_phone);
		tv_range=(TextView)findViewById(R.id.tv_range);
		tv_norange=(TextView)findViewById(R.id.tv_norange);
		tv_service=(TextView)findViewById(R.id.tv_service);
		tv_remark=(TextView)findViewById(R.id.tv_remark);
		
		// The starting intent must carry extras: without any, getExtras returns null and the next
		// line fails.
		Bundle bundle = getIntent().getExtras();  
		siteName=bundle.getString("siteName");
		phone=bundle.getString("tel");
		
		// Only the name and phone views are filled here; the other text views keep whatever the
		// layout gives them.
		tv_siteName.setText(siteName);
		tv_phone.setText(phone);	
	}

	private final class backclick implements OnClickListener{
		public void onClick(View v) {
			SiteDetailActivity.this.finish();
		}
	}
}
