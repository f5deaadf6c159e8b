/*
 * Shows a static about screen under the app's custom title bar, with the title text set in code
 * and a back button that closes it; the activity also registers itself with LogOutUtil.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import org.dordarix.util.LogOutUtil;

/**
 * 关于天天快递页面
 */

public class AboutActivity extends Activity {
	private ImageButton bt_b;
	private TextView tvname;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title feature must be requested before setContentView, and its layout can be
		// set only after it; that layout supplies bt_b and tvname.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		this.setContentView(R.layout.about);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);// 自定义标题栏
		LogOutUtil.getInstance().addActivity(this); // 加入退出登录集合
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("关于天天");
	}

	// 返回键监听器
	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			finish();
		}
	}
}
