/*
 * Draws a month grid of clickable day cells under a weekday header; init builds the grid once and
 * showCalendar refills it for each month shown. showCalendar writes each cell's date into dates
 * and sets its text, color and background, then notifies the date-changed listener. Backgrounds
 * live in dayBgColorMap keyed by date, so they reappear whenever that date is shown again.
 */
package org.dordarix.util;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 月历控件：一行星期标题，下面六行七列的日期格（周日在前）。
 * 第一行和最后几行用上月、下月的日期补齐，这些日期颜色较浅。
 * 每个日期格的 tag 是它的日期 "yyyy-MM-dd"。
 */
public class KCalendar extends LinearLayout {

	private static final int ROWS = 6;
	private static final int COLS = 7;
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };
	private static final int COLOR_THIS_MONTH = Color.rgb(0x33, 0x33, 0x33);
	private static final int COLOR_OTHER_MONTH = Color.rgb(0xbb, 0xbb, 0xbb);
	private static final int COLOR_TODAY = Color.rgb(0xe0, 0x30, 0x30);

	private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private final TextView[][] cells = new TextView[ROWS][COLS];
	private final String[][] dates = new String[ROWS][COLS];
	/**
	 * Background resource per padded date, kept across month changes until removeAllBgColor.
	 */
	private final Map<String, Integer> dayBgColorMap = new HashMap<String, Integer>();

	private int calendarYear;
	private int calendarMonth;// 1-12

	private OnCalendarClickListener onCalendarClickListener;
	private OnCalendarDateChangedListener onCalendarDateChangedListener;

	/**
	 * 日期格点击
	 */
	public interface OnCalendarClickListener {
		void onCalendarClick(int row, int col, String dateFormat);
	}

	/**
	 * 显示的年月变化
	 */
	public interface OnCalendarDateChangedListener {
		void onCalendarDateChanged(int year, int month);
	}

	public KCalendar(Context context) {
		super(context);
		init();
	}

	public KCalendar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		setOrientation(VERTICAL);
		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		// 星期标题
		LinearLayout week = new LinearLayout(getContext());
		week.setOrientation(HORIZONTAL);
		for (int col = 0; col < COLS; col++) {
			TextView tv = newCell(height);
			tv.setText(WEEK[col]);
			week.addView(tv);
		}
		addView(week, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// 六行日期
		for (int row = 0; row < ROWS; row++) {
			LinearLayout line = new LinearLayout(getContext());
			line.setOrientation(HORIZONTAL);
			for (int col = 0; col < COLS; col++) {
				final int r = row;
				final int c = col;
				TextView tv = newCell(height);
				// The listener reads dates[r][c] at click time, not when it is created, so it
				// reports the date the cell currently shows; header cells get no listener.
				tv.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (onCalendarClickListener != null) {
							onCalendarClickListener.onCalendarClick(r, c, dates[r][c]);
						}
					}
				});
				cells[row][col] = tv;
				line.addView(tv);
			}
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		Calendar today = Calendar.getInstance();
		// Called before any listener can be set, so the date-changed listener never hears about
		// this first month.
		showCalendar(today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1);
	}

	private TextView newCell(int height) {
		TextView tv = new TextView(getContext());
		tv.setGravity(Gravity.CENTER);
		tv.setLayoutParams(new LayoutParams(0, height, 1));
		return tv;
	}

	/**
	 * 显示某年某月（month 1-12）
	 */
	public void showCalendar(int year, int month) {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		// Calendar is lenient, so month 0 or 13 rolls over: month 13 of year Y becomes January of
		// Y+1, which is how lastMonth and nextMonth cross years.
		cal.set(year, month - 1, 1);
		calendarYear = cal.get(Calendar.YEAR);
		calendarMonth = cal.get(Calendar.MONTH) + 1;
		// 从本月1日所在星期的周日开始
		cal.add(Calendar.DAY_OF_MONTH, -(cal.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY));
		String today = format.format(new Date());
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				String date = format.format(cal.getTime());
				TextView tv = cells[row][col];
				dates[row][col] = date;
				tv.setTag(date);
				tv.setText(String.valueOf(cal.get(Calendar.DAY_OF_MONTH)));
				// The other-month test runs first, so today stays pale when it falls in a padding
				// cell.
				if (cal.get(Calendar.MONTH) + 1 != calendarMonth) {
					tv.setTextColor(COLOR_OTHER_MONTH);
				} else if (date.equals(today)) {
					tv.setTextColor(COLOR_TODAY);
				} else {
					tv.setTextColor(COLOR_THIS_MONTH);
				}
				setCellBg(tv, date);
				cal.add(Calendar.DAY_OF_MONTH, 1);
			}
		}
		if (onCalendarDateChangedListener != null) {
			onCalendarDateChangedListener.onCalendarDateChanged(calendarYear, calendarMonth);
		}
	}

	private void setCellBg(TextView tv, String date) {
		Integer res = dayBgColorMap.get(date);
		if (res != null) {
			tv.setBackgroundResource(res);
		} else {
			// Resource 0 clears any background left in this cell from the previous month.
			tv.setBackgroundResource(0);
		}
	}

	/**
	 * 上一月
	 */
	public void lastMonth() {
		showCalendar(calendarYear, calendarMonth - 1);
	}

	/**
	 * 下一月
	 */
	public void nextMonth() {
		showCalendar(calendarYear, calendarMonth + 1);
	}

	public int getCalendarYear() {
		return calendarYear;
	}

	public int getCalendarMonth() {
		return calendarMonth;
	}

	/**
	 * 给某天（"yyyy-MM-dd"）设置背景，翻月后仍保留
	 */
	public void setCalendarDayBgColor(String date, int resId) {
		if (date == null) {
			return;
		}
		try {
			// Parsing and reformatting stores the padded form, so a date written without leading
			// zeros still matches the cell tags; unparsable text is ignored.
			date = format.format(format.parse(date));
		} catch (ParseException e) {
			return;
		}
		dayBgColorMap.put(date, resId);
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				// Only a date now on screen is repainted; other dates get their background when
				// their month is displayed.
				if (date.equals(dates[row][col])) {
					setCellBg(cells[row][col], date);
				}
			}
		}
	}

	/**
	 * 清除所有日期背景
	 */
	public void removeAllBgColor() {
		dayBgColorMap.clear();
		for (int row = 0; row < ROWS; row++) {
			for (int col = 0; col < COLS; col++) {
				cells[row][col].setBackgroundResource(0);
			}
		}
	}

	public void setOnCalendarClickListener(OnCalendarClickListener listener) {
		this.onCalendarClickListener = listener;
	}

	public void setOnCalendarDateChangedListener(OnCalendarDateChangedListener listener) {
		this.onCalendarDateChangedListener = listener;
	}
}
