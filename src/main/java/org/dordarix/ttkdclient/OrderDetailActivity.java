/*
 * Shows one order's details. onCreate builds the screen with a custom title bar and finds its
 * views. getData then copies the order fields from the launching Intent's extras into text views
 * and paints a five-image progress strip from the status string. Data is loaded once, and the back
 * button only finishes the activity.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.dordarix.util.LogOutUtil;

/**
 * 查询结果详细
 * 
 */
public class OrderDetailActivity extends Activity {
	/**
	 * Backgrounds for the five steps of the progress strip, left to right: receive, first
	 * connector, delivery, second connector, sign. getData sets all five together for each known
	 * status.
	 */
	private ImageView iv_receive;
	private ImageView iv_line1;
	private ImageView iv_delivery;
	private ImageView iv_line2;
	private ImageView iv_sign;
	private TextView tv_linkman;
	private TextView tv_tell;
	private TextView tv_ordernum;
	private TextView tv_address;
	private ImageButton bt_b;
	private TextView tvname;
	/**
	 * Extras copied from the launching Intent by getData; they are only read inside getData.
	 */
	private String orderno;
	private String status;
	private String linkMan;
	private String tel;
	private String province;
	private String city;
	private String county;
	private String detail;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window feature requests once
		// content is set; the custom title layout is installed after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.orderdetail);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);
		LogOutUtil.getInstance().addActivity(this);
		// 页面初始化
		bt_b = (ImageButton) findViewById(R.id.bt_b);
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("订单详情");
		bt_b.setOnClickListener(new backclick());
		tv_ordernum = (TextView) findViewById(R.id.tv_ordernum);
		tv_linkman = (TextView) findViewById(R.id.tv_linkman);
		tv_tell = (TextView) findViewById(R.id.tv_tell);
		tv_address = (TextView) findViewById(R.id.tv_address);
		// 进度设置
		iv_receive = (ImageView) findViewById(R.id.iv_receive);
		iv_line1 = (ImageView) findViewById(R.id.iv_line1);
		iv_delivery = (ImageView) findViewById(R.id.iv_delivery);
		iv_line2 = (ImageView) findViewById(R.id.iv_line2);
		iv_sign = (ImageView) findViewById(R.id.iv_sign);
		// Runs last because it writes into the views looked up above.
		getData();
	}

	/**
	 * 获取订单信息
	 */
	private void getData() {
		// 获取参数信息
		Bundle bundle = this.getIntent().getExtras();
		orderno = bundle.getString("orderno");
		status = bundle.getString("status");
		linkMan = bundle.getString("linkMan");
		tel = bundle.getString("tel");
		province = bundle.getString("province");
		city = bundle.getString("city");
		county = bundle.getString("county");
		detail = bundle.getString("detail");
		// 添加订单信息
		tv_ordernum.setText(orderno);
		tv_linkman.setText(linkMan);
		tv_tell.setText(tel);
		// Parts are joined with single spaces, e.g. province A, city B, county C and detail D give
		// "A B C D".
		String address = province + " " + city + " " + county + " " + detail;
		tv_address.setText(address);
		// An empty status is drawn the same as 已接单: only the receive icon gets its _1 resource and
		// every later step gets _2. A status other than the three listed matches no branch and
		// keeps the layout's own backgrounds.
		if ((status.equals("已接单")) || (status.equals(""))) {
			iv_receive.setBackgroundResource(R.drawable.order_receive_1);
			iv_line1.setBackgroundResource(R.drawable.order_line_2);
			iv_delivery.setBackgroundResource(R.drawable.order_delivery_2);
			iv_line2.setBackgroundResource(R.drawable.order_line_2);
			iv_sign.setBackgroundResource(R.drawable.order_sign_2);
		} else if (status.equals("配送中")) {
			iv_receive.setBackgroundResource(R.drawable.order_receive_1);
			iv_line1.setBackgroundResource(R.drawable.order_line_1);
			iv_delivery.setBackgroundResource(R.drawable.order_delivery_1);
			iv_line2.setBackgroundResource(R.drawable.order_line_2);
			iv_sign.setBackgroundResource(R.drawable.order_sign_2);
		} else if (status.equals("已签收")) {
			iv_receive.setBackgroundResource(R.drawable.order_receive_1);
			iv_line1.setBackgroundResource(R.drawable.order_line_1);
			iv_delivery.setBackgroundResource(R.drawable.order_delivery_1);
			iv_line2.setBackgroundResource(R.drawable.order_line_1);
			iv_sign.setBackgroundResource(R.drawable.order_sign_1);
		}
	}

	/**
	 * 返回
	 */
	private final class backclick implements OnClickListener {
		public void onClick(View v) {
			OrderDetailActivity.this.finish();
		}
	}
}
