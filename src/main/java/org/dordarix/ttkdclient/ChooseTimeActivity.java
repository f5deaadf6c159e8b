/*
 * Shows a month calendar with the date from the "time" extra highlighted and returns the day the
 * user taps. A passed date of the form year-month-day with hyphens decides which month the
 * calendar opens on. A tap on a day of the shown month returns it in the "addtime" extra with
 * RESULT_CODE_T and finishes, while a tap whose month is one before or after pages the calendar
 * instead. The month header follows every page change through the date-changed listener.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import org.dordarix.util.KCalendar;
import org.dordarix.util.LogOutUtil;

public class ChooseTimeActivity extends Activity {
	
	/**
	 * Result code sent back with the chosen date.
	 */
	public static final int RESULT_CODE_T = 3;//提货日期回调状态
	private ImageButton bt_b;
	private TextView tvname;
	private String time;
	public SimpleAdapter saImageItems;
    
	/**
	 * The currently chosen date text, starting as the passed-in value.
	 */
	String date = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);// 请求自定义title;
		setContentView(R.layout.activity_choosetime);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_title);// 填充相应的自定义titlebar布局
		
		//将当前acctivity加入管理栈当中
		LogOutUtil.getInstance().addActivity(this);

		bt_b = (ImageButton) findViewById(R.id.bt_b);
		bt_b.setOnClickListener(new backclick());
			
		tvname = (TextView) findViewById(R.id.tvname);
		tvname.setText("选择日期");
		
		Bundle bundle = getIntent().getExtras();
		// If the extra has no "time" entry this is null and the month parsing in calendar() is
		// skipped.
		time = bundle.getString("time");
		
		calendar();

	}
	
	/**
	 * 日期控件
	 */
	private void calendar() {
		final TextView popupwindow_calendar_month = (TextView) findViewById(R.id.popupwindow_calendar_month);
		
		final KCalendar calendar = (KCalendar) findViewById(R.id.popupwindow_calendar);
		calendar.removeAllBgColor();
		calendar.setCalendarDayBgColor(time, R.drawable.calendar_date_focused);
		date = time;

		popupwindow_calendar_month.setText(calendar.getCalendarYear() + "年"
				+ calendar.getCalendarMonth() + "月");
		
		if (date != null) {
			// The year is the text before the first hyphen and the month the text between the
			// first and last hyphens; a value with no hyphen makes substring(0, -1) throw.
			int years = Integer.parseInt(date.substring(0, date.indexOf("-")));
			int month = Integer.parseInt(date.substring(
					date.indexOf("-") + 1, date.lastIndexOf("-")));

			popupwindow_calendar_month.setText(years + "年" + month
					+ "月");
			calendar.showCalendar(years,month);
			calendar.setCalendarDayBgColor(date, R.drawable.calendar_date_focused);

		}
		// 监听所选中的日期
		calendar.setOnCalendarClickListener(new KCalendar.OnCalendarClickListener() {
			public void onCalendarClick(int row, int col, String dateFormat) {
				// Month of the tapped cell, cut out the same way as in the parsing above.
				int month = Integer.parseInt(dateFormat.substring(
						dateFormat.indexOf("-") + 1,
						dateFormat.lastIndexOf("-")));

				// Shown month 3 with tapped month 2 gives 1, and shown 1 with tapped 12 gives -11;
				// either pages back instead of selecting.
				if (calendar.getCalendarMonth() - month == 1//跨年跳转
						|| calendar.getCalendarMonth() - month == -11) {
					calendar.lastMonth();

				} else if (month - calendar.getCalendarMonth() == 1 //跨年跳转
						|| month - calendar.getCalendarMonth() == -11) {
					// Shown month 12 with tapped month 1 gives 1 - 12 = -11, which pages forward.
					calendar.nextMonth();

				} else {
					// A day in the shown month clears the old highlight, marks the new day and
					// sends it back before closing.
					calendar.removeAllBgColor();
					calendar.setCalendarDayBgColor(dateFormat,
							R.drawable.calendar_date_focused);
					date = dateFormat;//最后返回给全局 date 

					Intent intent = new Intent();
					intent.putExtra("addtime",date);
					setResult(RESULT_CODE_T,intent);
					finish();
				}
			}
		});

		calendar.setOnCalendarDateChangedListener(new KCalendar.OnCalendarDateChangedListener() {
					// Keeps the header text in step with the month shown after any page change.
					public void onCalendarDateChanged(int year, int month) {
						popupwindow_calendar_month.setText(year + "年" + month
								+ "月");
					}
				});

		// 上月监听按钮
		RelativeLayout popupwindow_calendar_last_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_last_month);
		// The arrow areas page the calendar directly; no date is chosen until a day is tapped.
		popupwindow_calendar_last_month.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				calendar.lastMonth();
			}
		});
		

		// 下月监听按钮
		RelativeLayout popupwindow_calendar_next_month = (RelativeLayout) findViewById(R.id.popupwindow_calendar_next_month);
		popupwindow_calendar_next_month.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				calendar.nextMonth();
			}

		});

	}
	
	/**
	 * 返回按钮，关闭当前界面
	 */
	private final class backclick implements View.OnClickListener {
		public void onClick(View v) {
			ChooseTimeActivity.this.finish();
		}
	}
}
