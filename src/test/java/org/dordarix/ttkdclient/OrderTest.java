/*
 * Exercises sending a parcel, the order list with its date picker, and order detail. Orders are
 * kept in the local database behind DBOpenHelper and on the server reached through jniclass. A
 * test logs in by writing preferences, seeds tables with raw SQL, and reads them back through
 * rows. Each test uses its own customer number, so rows written by other tests never match its
 * queries. Server-side orders are created with the same jniclass call the app uses, and the tests
 * then check how the list merges them with local rows.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.dordarix.base.jniclass;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.db.ResultSetHandler;
import org.dordarix.util.KCalendar;
import org.dordarix.util.StrUtil;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending a parcel, my orders with the date picker, and order detail. */
public class OrderTest extends AppTest {

	/**
	 * Formatted as yyyy-MM-dd, the form the date fields show and the calendar uses for its day
	 * tags; it is computed once when the class loads.
	 */
	private static final String TODAY = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

	private static void login(String customer) {
		// commit writes synchronously, so a screen started on the next line already sees the
		// customer.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("customer", customer).putString("mobile", customer).putString("userName", "测试").commit();
	}

	private static void sql(String sql) {
		DBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).opersql(sql);
	}

	/** Column values of the rows a query gives, joined by "|", rows by ";". */
	private static String rows(String sql) {
		// Rows (a,b) and (c,d) give "a|b;c|d;", and an empty result gives "". A null column is
		// appended as the text "null".
		final StringBuilder sb = new StringBuilder();
		DBOpenHelper.getInstance(RuntimeEnvironment.getApplication()).query(sql, new ResultSetHandler() {
			public boolean handle(Cursor rs) {
				while (rs.moveToNext()) {
					for (int i = 0; i < rs.getColumnCount(); i++)
						sb.append(i == 0 ? "" : "|").append(rs.getString(i));
					sb.append(";");
				}
				return true;
			}
		});
		return sb.toString();
	}

	/** An order placed on the server by another client of the customer. */
	private static void serverOrder(String customer, String orderno, String status) {
		// The JSON is built by concatenation, so arguments must not contain quotes; the address
		// book is the same for every order. A reply without 成功 fails the calling test at once.
		String json = "{\"appOrder\":{\"customer\":\"" + customer + "\",\"orderno\":\"" + orderno + "\",\"status\":\"" + status
				+ "\",\"addressBook\":{\"linkMan\":\"王五\",\"province\":\"上海市\",\"city\":\"上海市\",\"county\":\"浦东新区\","
				+ "\"address\":\"世纪大道1号\",\"tel\":\"13900007001\"}}}";
		assertTrue(new jniclass().getdata("AppOrder", json).contains("成功"));
	}

	private static void clickRow(ListView list, int position) {
		// The row view is built fresh and its position doubles as the item id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		idle();
	}

	private static void pick(Activity picker, String date) {
		((KCalendar) picker.findViewById(R.id.popupwindow_calendar)).findViewWithTag(date).performClick();
		idle();
	}

	@Test
	public void homeSendRowAsksForLoginFirst() {
		MainActivity main = start(MainActivity.class);
		// Row 1 of the home list is the send row; without a login it toasts and opens the login
		// screen instead of the form.
		clickRow((ListView) main.findViewById(R.id.list), 1);
		assertEquals("您还未登录系统，请登录...", toast());
		assertEquals(LoginActivity.class.getName(), started(main).getComponent().getClassName());

		login("15800007001");
		main = start(MainActivity.class);
		clickRow((ListView) main.findViewById(R.id.list), 1);
		assertEquals(SentActivity.class.getName(), started(main).getComponent().getClassName());
	}

	@Test
	public void defaultAddressFillsTheFormOrAlerts() {
		login("15800007002");
		SentActivity sent = start(SentActivity.class);
		click(sent, R.id.bt_name);
		assertEquals("地址库没有设置默认地址,请在寄件地址中设置！", alert());

		// Only the row whose fifth value is '1' fills the form; the '0' row is ignored even though
		// it was inserted first.
		sql("insert into senderaddress values('李四','13800000000','广东省 广州市 天河区','旧地址','0','1','寄件人','15800007002')");
		sql("insert into senderaddress values('张三','13800007002','北京市 北京市 海淀区','中关村1号','1','2','寄件人','15800007002')");
		click(sent, R.id.bt_name);
		assertEquals("张三", text(sent, R.id.et_name));
		assertEquals("13800007002", text(sent, R.id.et_tel));
		assertEquals("北京市 北京市 海淀区", text(sent, R.id.et_address));
		assertEquals("中关村1号", text(sent, R.id.et_detail));
	}

	@Test
	public void areaFieldOpensTheChooserAndTakesItsArea() {
		login("15800007003");
		SentActivity sent = start(SentActivity.class);
		type(sent, R.id.et_detail, "旧楼");
		// Tapping the area field clears the detail before opening the chooser, which returns the
		// area in the "addr" extra.
		click(sent, R.id.et_address);
		assertEquals("", text(sent, R.id.et_detail));
		Intent toChooser = started(sent);
		assertEquals(ChooseAreaActivity.class.getName(), toChooser.getComponent().getClassName());
		shadowOf(sent).receiveResult(toChooser, ChooseAreaActivity.RESULT_CODE,
				new Intent().putExtra("addr", "北京市 北京市 朝阳区"));
		assertEquals("北京市 北京市 朝阳区", text(sent, R.id.et_address));
	}

	@Test
	public void phoneOrderPanelDialsTheNumber() {
		login("15800007004");
		SentActivity sent = start(SentActivity.class);
		((RadioButton) sent.findViewById(R.id.rbTel)).setChecked(true);
		// Choosing the phone option shows the phone panel and hides the online one.
		assertEquals(View.VISIBLE, sent.findViewById(R.id.ll_phone).getVisibility());
		assertEquals(View.GONE, sent.findViewById(R.id.ll_OnLine).getVisibility());
		click(sent, R.id.ll_phone);
		Intent call = started(sent);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:" + text(sent, R.id.tv_phonenum), call.getDataString());
	}

	@Test
	public void submitChecksTheFormThenPlacesAndStoresTheOrder() {
		login("15800007005");
		SentActivity sent = start(SentActivity.class);
		type(sent, R.id.et_name, "赵六");
		type(sent, R.id.et_address, "上海市 上海市 黄浦区");
		click(sent, R.id.bt_submit);
		// Name and area alone fail the required check; after that the phone is checked, and a
		// number starting 128 is rejected while one starting 188 passes.
		assertEquals("请填写必填数据！", alert());
		type(sent, R.id.et_detail, "南京东路2号");
		type(sent, R.id.et_tel, "12800007005");
		click(sent, R.id.bt_submit);
		assertEquals("手机号码格式错误！", alert());

		type(sent, R.id.et_tel, "18800007005");
		click(sent, R.id.bt_submit);
		assertEquals("订单提交成功,跳转到我的订单中查找...", toast());
		assertEquals(MyOrderActivity.class.getName(), started(sent).getComponent().getClassName());
		assertTrue(sent.isFinishing());
		String row = rows("select orderno,address,name,tel,detail,status from orderlist where customer='15800007005'");
		// The whole result must match, so exactly one row exists: an order number of 20 digits
		// followed by "APP_CUS", then the form values, with status 已接单.
		assertTrue(row, row.matches("\\d{20}APP_CUS\\|上海市 上海市 黄浦区\\|赵六\\|18800007005\\|南京东路2号\\|已接单;"));
		// The order number is everything before the first "|".
		String orderno = row.substring(0, row.indexOf('|'));
		String reply = new jniclass().getdata("AppOrderQuery", "{\"customer\":\"15800007005\",\"orderno\":\"" + orderno + "\"}");
		// The server holds the area split into province, city and county, not the single form
		// string.
		assertTrue(reply, reply.contains("\"province\":\"上海市\",\"city\":\"上海市\",\"county\":\"黄浦区\""));
	}

	@Test
	public void datePickerPicksADayOrTurnsTheMonth() {
		login("15800007006");
		MyOrderActivity orders = start(MyOrderActivity.class);
		// The start field defaults to getDateStr(TODAY, -3) and the end field to today.
		assertEquals(StrUtil.getDateStr(TODAY, -3), text(orders, R.id.et_stime));
		assertEquals(TODAY, text(orders, R.id.et_etime));
		click(orders, R.id.bt_etime);
		Intent toPicker = started(orders);
		// The picker receives the current end date in "time" and marks that day with a background.
		assertEquals(TODAY, toPicker.getStringExtra("time"));
		ChooseTimeActivity picker = start(ChooseTimeActivity.class, toPicker);
		KCalendar calendar = (KCalendar) picker.findViewById(R.id.popupwindow_calendar);
		assertNotNull(calendar.findViewWithTag(TODAY).getBackground());
		// The first eight characters keep year and month, so the 15th of the current month is
		// always in the grid.
		String day = TODAY.substring(0, 8) + "15";
		pick(picker, day);
		// A day of the shown month sets the result code and finishes the picker, and that result
		// is handed back to the orders screen.
		assertEquals(ChooseTimeActivity.RESULT_CODE_T, shadowOf(picker).getResultCode());
		assertTrue(picker.isFinishing());
		shadowOf(orders).receiveResult(toPicker, ChooseTimeActivity.RESULT_CODE_T, shadowOf(picker).getResultIntent());
		assertEquals(day, text(orders, R.id.et_etime));

		// a neighbouring month's day turns the page, across the year too
		Intent jan = new Intent(RuntimeEnvironment.getApplication(), ChooseTimeActivity.class).putExtra("time", "2015-01-10");
		picker = start(ChooseTimeActivity.class, jan);
		calendar = (KCalendar) picker.findViewById(R.id.popupwindow_calendar);
		assertEquals("2015年1月", text(picker, R.id.popupwindow_calendar_month));
		assertNotNull(calendar.findViewWithTag("2015-01-10").getBackground());
		assertNull(calendar.findViewWithTag("2015-01-11").getBackground());
		// A grid day from the previous month only turns the page, here back across the year, and a
		// day from the next month turns it forward; neither finishes the picker.
		pick(picker, "2014-12-28");
		assertEquals("2014年12月", text(picker, R.id.popupwindow_calendar_month));
		pick(picker, "2015-01-10");
		assertEquals("2015年1月", text(picker, R.id.popupwindow_calendar_month));
		assertFalse(picker.isFinishing());
		// six weeks from the Sunday before the first: February 2015 runs 02-01 .. 03-14
		click(picker, R.id.popupwindow_calendar_next_month);
		assertEquals("2015年2月", text(picker, R.id.popupwindow_calendar_month));
		assertNotNull(calendar.findViewWithTag("2015-03-14"));
		assertNull(calendar.findViewWithTag("2015-01-31"));
		assertNull(calendar.findViewWithTag("2015-03-15"));
		// Two steps back from February land on December of the previous year.
		click(picker, R.id.popupwindow_calendar_last_month);
		click(picker, R.id.popupwindow_calendar_last_month);
		assertEquals("2014年12月", text(picker, R.id.popupwindow_calendar_month));
	}

	@Test
	public void queryAlertsOnABadOrEmptyRange() {
		login("15800007007");
		MyOrderActivity orders = start(MyOrderActivity.class);
		// A start after the end alerts before any query. Equal start and end with no orders gives
		// the empty-data alert.
		type(orders, R.id.et_stime, StrUtil.getDateStr(TODAY, 1));
		click(orders, R.id.bt_submit);
		assertEquals("开始时间不能大于结束时间", alert());
		type(orders, R.id.et_stime, TODAY);
		click(orders, R.id.bt_submit);
		assertEquals("暂无数据！", alert());
	}

	@Test
	public void queryStoresNewOrdersUpdatesKnownOnesAndListsNewestFirst() {
		String customer = "15800007008";
		login(customer);
		// The new order exists only on the server with an empty status, and the known one is on
		// the server as 配送中 while its local copy says 已接单.
		serverOrder(customer, "T7-NEW", "");
		serverOrder(customer, "T7-KNOWN", "配送中");
		sql("insert into orderlist values('T7-KNOWN','上海市 上海市 浦东新区','王五','13900007001','世纪大道1号','" + customer + "','已接单','" + TODAY + " 00:00:01')");
		sql("insert into orderlist values('T7-LOCAL','北京市 北京市 朝阳区','张三','13800007008','建国路1号','" + customer + "','已签收','"
				+ StrUtil.getDateStr(TODAY, -1) + " 09:00:00')");
		MyOrderActivity orders = start(MyOrderActivity.class);
		click(orders, R.id.bt_submit);

		// The pattern matches NEW and KNOWN but not LOCAL, and descending order puts NEW first:
		// the new order is stored as 已接单 and the known one takes the server's 配送中.
		assertEquals("已接单;配送中;", rows("select status from orderlist where orderno like 'T7-%W%' order by orderno desc"));
		ListView list = (ListView) orders.findViewById(R.id.list_order);
		// The local-only order is listed too, with the newest first, so the one dated the day
		// before comes last at position 2.
		assertEquals(3, list.getAdapter().getCount());
		View last = list.getAdapter().getView(2, null, list);
		assertEquals("订单号：T7-LOCAL", ((TextView) last.findViewById(R.id.tv_orderno)).getText().toString());
		assertEquals("已签收", ((TextView) last.findViewById(R.id.tv_status)).getText().toString());
		assertTrue(((TextView) last.findViewById(R.id.tv_time)).getText().toString().startsWith(StrUtil.getDateStr(TODAY, -1)));
	}

	@Test
	public void tappingAnOrderOpensItsDetailFromTheServerOrTheCache() {
		String customer = "15800007009";
		login(customer);
		serverOrder(customer, "T7-SERVER", "配送中");
		sql("insert into orderlist values('T7-SERVER','北京市 北京市 朝阳区','旧名','13800000000','旧址','" + customer + "','已接单','" + TODAY + " 00:00:02')");
		sql("insert into orderlist values('T7-CACHED','北京市 北京市 海淀区','张三','13800007009','中关村2号','" + customer + "','','" + TODAY + " 00:00:01')");
		MyOrderActivity orders = start(MyOrderActivity.class);
		type(orders, R.id.et_stime, TODAY);
		click(orders, R.id.bt_submit);
		ListView list = (ListView) orders.findViewById(R.id.list_order);

		// Row 0 is known to the server, so its extras come from the server reply and override the
		// stale local name and address.
		clickRow(list, 0);
		Bundle fromServer = started(orders).getExtras();
		assertEquals("T7-SERVER", fromServer.getString("orderno"));
		assertEquals("配送中", fromServer.getString("status"));
		assertEquals("王五", fromServer.getString("linkMan"));
		assertEquals("世纪大道1号", fromServer.getString("detail"));

		// Row 1 exists only locally, and its empty status is shown as 已接单.
		clickRow(list, 1);
		Intent cached = started(orders);
		assertEquals("已接单", cached.getStringExtra("status"));
		assertEquals("中关村2号", cached.getStringExtra("detail"));
		OrderDetailActivity detail = start(OrderDetailActivity.class, cached);
		assertEquals("T7-CACHED", text(detail, R.id.tv_ordernum));
		assertEquals("张三", text(detail, R.id.tv_linkman));
		assertEquals("13800007009", text(detail, R.id.tv_tell));
		// The address line is the area, a space, then the detail.
		assertEquals("北京市 北京市 海淀区 中关村2号", text(detail, R.id.tv_address));
	}

	private static int step(Activity a, int id) {
		// getCreatedFromResId gives the drawable resource the background came from, so steps are
		// compared by resource id.
		return shadowOf(((ImageView) a.findViewById(id)).getBackground()).getCreatedFromResId();
	}

	@Test
	public void detailStepsShowTheStatusApart() {
		String[] status = { "已接单", "配送中", "已签收" };
		// Each status uses the _1 drawables for steps reached so far and _2 for the rest; the
		// receive step is always _1.
		int[][] want = {
				{ R.drawable.order_receive_1, R.drawable.order_line_2, R.drawable.order_delivery_2, R.drawable.order_line_2, R.drawable.order_sign_2 },
				{ R.drawable.order_receive_1, R.drawable.order_line_1, R.drawable.order_delivery_1, R.drawable.order_line_2, R.drawable.order_sign_2 },
				{ R.drawable.order_receive_1, R.drawable.order_line_1, R.drawable.order_delivery_1, R.drawable.order_line_1, R.drawable.order_sign_1 } };
		int[] ids = { R.id.iv_receive, R.id.iv_line1, R.id.iv_delivery, R.id.iv_line2, R.id.iv_sign };
		for (int s = 0; s < 3; s++) {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class)
					.putExtra("orderno", "T7-" + s).putExtra("status", status[s]);
			OrderDetailActivity detail = start(OrderDetailActivity.class, intent);
			for (int i = 0; i < ids.length; i++)
				assertEquals(status[s] + " step " + i, want[s][i], step(detail, ids[i]));
		}
	}

	@Test
	public void submitAsksForTheAreaWhenTheDefaultHasNoCounty() {
		login("15800007010");
		// An area ending in a space has an empty county. The default still fills the form, but
		// submit asks for the required data.
		sql("insert into senderaddress values('钱七','13800007010','广东省 东莞市 ','南城路1号','1','1','寄件人','15800007010')");
		SentActivity sent = start(SentActivity.class);
		click(sent, R.id.bt_name);
		click(sent, R.id.bt_submit);
		assertEquals("请填写必填数据！", alert());
	}

	@Test
	public void cachedOrdersWithAnEmptyCountyOrASpacedCityListAndOpen() {
		String customer = "15800007019";
		login(customer);
		// One area has an empty third part, and the other has a city with a space inside. Both
		// must still list and open with province first, county last and the city in between.
		sql("insert into orderlist values('T9-A','上海市 上海市 ','王五','13900007010','世纪大道9号','" + customer + "','','" + TODAY + " 00:00:02')");
		sql("insert into orderlist values('T9-B','香港 Hong Kong 中西区','李四','13900007011','皇后大道1号','" + customer + "','','" + TODAY + " 00:00:01')");
		MyOrderActivity orders = start(MyOrderActivity.class);
		click(orders, R.id.bt_submit);
		ListView list = (ListView) orders.findViewById(R.id.list_order);
		assertEquals(2, list.getAdapter().getCount());
		clickRow(list, 0);
		Bundle first = started(orders).getExtras();
		assertEquals("上海市|上海市|", first.getString("province") + "|" + first.getString("city") + "|" + first.getString("county"));
		clickRow(list, 1);
		Bundle second = started(orders).getExtras();
		assertEquals("香港|Hong Kong|中西区", second.getString("province") + "|" + second.getString("city") + "|" + second.getString("county"));
	}
}
