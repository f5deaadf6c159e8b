/*
 * Checks the sender address book: the list screen, which reads the local senderaddress table and
 * falls back to the server, and the add, edit and delete screens, which write to both. Before each
 * test, logIn stores a fresh customer number, so rows left by other tests never belong to it.
 * server sends SenderAddressBook requests through jniclass the same way the app does. onServer and
 * local render the server's rows and the cached rows as "linkMan=flag" strings, so a single
 * assertion compares order, names and default flags.
 */
package org.dordarix.ttkdclient;

import android.content.Intent;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.dordarix.base.jniclass;
import org.dordarix.customer.AddressBook;
import org.dordarix.customer.SenderAddressBookReq;
import org.dordarix.db.DBOpenHelper;
import org.dordarix.util.PreferenceUtils;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AddressTest extends AppTest {

	/**
	 * The area typed by add, in three space-separated parts; the cached area joins province, city
	 * and county the same way.
	 */
	private static final String AREA = "广东省 深圳市 南山区";
	private static final Gson GSON = new Gson();
	/**
	 * Counts across tests, keeping customers distinct within one second.
	 */
	private static int seq;
	private String customer;

	/** The server's reply shape for a query. */
	static class Books {
		/**
		 * Only the data list of the reply is read; Gson ignores any other fields.
		 */
		List<AddressBook> data;
	}

	@Before
	public void logIn() {
		// "15", then the current second modulo 100000 in five digits, then seq in four: eleven
		// digits while seq is below 10000.
		customer = String.format("15%05d%04d", (System.currentTimeMillis() / 1000) % 100000, seq++);
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "customer", customer);
		PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "pkey", "key");
	}

	/** Sends one SenderAddressBook request as the app does, through the native client. */
	private List<AddressBook> server(String opType, AddressBook book) {
		SenderAddressBookReq req = new SenderAddressBookReq();
		req.setCustomer(customer);
		req.setOpType(opType);
		List<AddressBook> books = new ArrayList<AddressBook>();
		// A null book sends an empty list, which is how the query calls below ask for everything.
		if (book != null)
			books.add(book);
		req.setAddressBooks(books);
		// Returns the data field of the reply JSON; a reply without that field gives null.
		return GSON.fromJson(new jniclass().getdata("SenderAddressBook", GSON.toJson(req)), Books.class).data;
	}

	/** The customer's addresses on the server as "linkMan=flag" in order. */
	private String onServer() {
		StringBuilder s = new StringBuilder();
		for (AddressBook b : server("query", null))
			s.append(b.getLinkMan()).append('=').append(b.getFlag()).append(' ');
		// trim drops the trailing space, so no rows give "" and two rows give a string such as
		// "甲=1 乙=0".
		return s.toString().trim();
	}

	/** The customer's cached rows as "linkMan=flag" in order. */
	private String local() {
		DBOpenHelper db = DBOpenHelper.getInstance(RuntimeEnvironment.getApplication());
		db.openDatabase();
		// Filtered by customer, so rows inserted for other customers are left out.
		Cursor c = db.getDatabase().rawQuery("select linkMan, flag from senderaddress where customer=?",
				new String[] { customer });
		StringBuilder s = new StringBuilder();
		while (c.moveToNext())
			s.append(c.getString(0)).append('=').append(c.getString(1)).append(' ');
		c.close();
		return s.toString().trim();
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static String text(View parent, int id) {
		return text(parent.findViewById(id));
	}

	private static View row(ListView list, int position) {
		// Passing null as the old view makes the adapter build a fresh row on each call, so the
		// text read belongs to that position.
		return list.getAdapter().getView(position, null, list);
	}

	private AddAddressActivity add(String name, String tel, boolean asDefault) {
		AddAddressActivity a = start(AddAddressActivity.class);
		type(a, R.id.et_name, name);
		type(a, R.id.et_tel, tel);
		type(a, R.id.et_area, AREA);
		type(a, R.id.et_detail, name + "路1号");
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(asDefault);
		click(a, R.id.bt_submit);
		return a;
	}

	/** Opens the list and taps the row of that name, giving the edit screen. */
	private ModifyAddressActivity edit(String name) {
		AddressActivity screen = start(AddressActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_address);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(text(row(list, i), R.id.tv_name))) {
				// Tapping a row finishes the list and starts the edit screen; that intent is
				// passed on so the edit screen gets the row's fields.
				list.performItemClick(row(list, i), i, i);
				assertTrue(screen.isFinishing());
				return start(ModifyAddressActivity.class, started(screen));
			}
		}
		// Reached when no row has that name.
		throw new AssertionError(name + " not listed");
	}

	@Test
	public void listShowsCachedRowsDefaultFirst() {
		MainActivity main = start(MainActivity.class);
		((RadioButton) main.findViewById(R.id.rbMine)).setChecked(true);
		idle();
		ListView mine = (ListView) main.findViewById(R.id.listview);
		// Position 1 of the Mine list opens AddressActivity; its intent is kept so the screen can
		// be started after the rows exist.
		mine.performItemClick(null, 1, 1);
		Intent intent = started(main);
		assertEquals(AddressActivity.class.getName(), intent.getComponent().getClassName());

		DBOpenHelper db = DBOpenHelper.getInstance(main);
		// 乙 is stored with flag '1', and 丁 is stored for the customer 'other'.
		db.opersql("insert into senderaddress values('甲','13800000001','" + AREA + "','甲路','0','1','寄件人','" + customer + "')");
		db.opersql("insert into senderaddress values('乙','13800000002','" + AREA + "','乙路','1','2','寄件人','" + customer + "')");
		db.opersql("insert into senderaddress values('丁','13800000003','" + AREA + "','丁路','1','3','寄件人','other')");
		AddressBook onlyOnServer = new AddressBook();
		onlyOnServer.setLinkMan("丙");
		// 丙 exists only on the server.
		server("add", onlyOnServer);

		AddressActivity screen = start(AddressActivity.class, intent);
		ListView list = (ListView) screen.findViewById(R.id.list_address);
		// Two rows: 丁 belongs to another customer, and 丙 is not fetched while the cache holds
		// rows.
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		// 乙, though inserted second, comes first because it is the default.
		assertEquals("乙", text(first, R.id.tv_name));
		assertEquals("13800000002", text(first, R.id.tv_tell));
		// The address line is the area, a space, then the detail.
		assertEquals(AREA + " 乙路", text(first, R.id.tv_address));
		assertEquals("[默认地址]", text(first, R.id.tv_flag));
		assertEquals("甲", text(row(list, 1), R.id.tv_name));
		assertEquals("", text(row(list, 1), R.id.tv_flag));
	}

	@Test
	public void listWithNothingCachedShowsAndCachesServerRows() {
		AddressBook a = new AddressBook();
		a.setLinkMan("甲");
		a.setProvince("广东省");
		a.setCity("深圳市");
		a.setCounty("南山区");
		a.setAddress("甲路");
		a.setTel("13800000001");
		a.setFlag("1");
		// Only the server holds this address; the cache is empty.
		server("add", a);

		AddressActivity screen = start(AddressActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.list_address);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(AREA + " 甲路", text(row(list, 0), R.id.tv_address));
		assertEquals("[默认地址]", text(row(list, 0), R.id.tv_flag));
		assertEquals("甲=1", local());
		Cursor c = DBOpenHelper.getInstance(screen).getDatabase()
				.rawQuery("select area, detail, num, type from senderaddress", null);
		c.moveToFirst();
		// The cached row joins province, city and county into the area, takes the server's id as
		// num, and gets the type 寄件人.
		assertEquals(AREA + "|甲路|" + server("query", null).get(0).getId() + "|寄件人",
				c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getString(3));
		c.close();

		// Opening the list again reads the cache and adds no second copy.
		start(AddressActivity.class);
		assertEquals("甲=1", local());
	}

	@Test
	public void listWithNoAddressAnywhereAlerts() {
		AddressActivity screen = start(AddressActivity.class);
		// Neither the cache nor the server has a row, so an alert shows and no adapter is set.
		assertEquals("暂无数据！", alert());
		assertNull(((ListView) screen.findViewById(R.id.list_address)).getAdapter());
	}

	@Test
	public void addRefusesEmptyFieldsAndBadMobile() {
		AddAddressActivity a = start(AddAddressActivity.class);
		click(a, R.id.bt_submit);
		assertEquals("请填写所有内容！", alert());
		// "12812345678" fails on its prefix, and "1381234567" fails because it has ten digits.
		add("甲", "12812345678", false);
		assertEquals("手机号码格式错误！", alert());
		add("甲", "1381234567", false);
		assertEquals("手机号码格式错误！", alert());
		// Nothing refused reaches the cache or the server.
		assertEquals("", local());
		assertEquals("", onServer());
	}

	@Test
	public void addStoresFirstAsDefaultSendsItAndReopensList() {
		AddAddressActivity a = add("甲", "13812345678", false);
		Intent next = started(a);
		assertEquals(AddressActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
		// The first address becomes the default even though its box was unchecked.
		assertEquals("甲=1", local());
		AddressBook sent = server("query", null).get(0);
		// The server row carries the typed fields, with the area split into province, city and
		// county, flag 1 and type 寄件人.
		assertEquals("甲|13812345678|广东省|深圳市|南山区|甲路1号|1|寄件人", sent.getLinkMan() + "|" + sent.getTel() + "|"
				+ sent.getProvince() + "|" + sent.getCity() + "|" + sent.getCounty() + "|" + sent.getAddress() + "|"
				+ sent.getFlag() + "|" + sent.getAddressType());
		Cursor c = DBOpenHelper.getInstance(a).getDatabase().rawQuery("select num from senderaddress", null);
		c.moveToFirst();
		// The cached num holds the id the server gave.
		assertEquals(sent.getId(), c.getString(0));
		c.close();
	}

	@Test
	public void addRefusesDuplicateAndCheckedDefaultMovesTheFlag() {
		add("甲", "13812345678", false);
		AddAddressActivity again = add("甲", "13812345678", false);
		// Same name, mobile, area and detail: the add is refused and the screen stays open.
		assertEquals("地址重复...", alert());
		assertFalse(again.isFinishing());
		add("乙", "15812345678", false);
		// An unchecked second address leaves the default with the first.
		assertEquals("甲=1 乙=0", local());
		add("丙", "18812345678", true);
		// A checked box moves the flag, both in the cache and on the server.
		assertEquals("甲=0 乙=0 丙=1", local());
		assertEquals("甲=0 乙=0 丙=1", onServer());
	}

	@Test
	public void addTheServerDidNotStoreIsTakenBackLocallyAndCanBeRetried() {
		add("甲", "13812345678", false);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo on = cm.getActiveNetworkInfo();
		// Removing the active network makes the server call fail.
		shadowOf(cm).setActiveNetworkInfo(null);
		AddAddressActivity a = add("乙", "15812345678", true);
		assertEquals("地址添加失败，请稍后再试!", alert());
		// The row inserted for 乙 is removed again, and 甲 keeps its flag.
		assertEquals("甲=1", local());
		shadowOf(cm).setActiveNetworkInfo(on);
		// The same screen, still open, submits again with the fields as typed and succeeds once
		// the network is back.
		click(a, R.id.bt_submit);
		assertTrue(a.isFinishing());
		assertEquals("甲=0 乙=1", local());
		assertEquals("甲=0 乙=1", onServer());
	}

	@Test
	public void editOfAnAddressWithoutCountyAsksForTheArea() {
		AddressBook b = new AddressBook();
		b.setLinkMan("甲");
		b.setProvince("广东省");
		b.setCity("东莞市");
		b.setAddress("南城路1号");
		b.setTel("13800000001");
		b.setFlag("1");
		server("add", b);
		// The server row has no county, so its area lacks the third part and submit meets the
		// all-fields alert.
		click(edit("甲"), R.id.bt_submit);
		assertEquals("请填写所有内容！", alert());
	}

	@Test
	public void editShowsFieldsAndSavesChangesLocallyAndOnServer() {
		add("甲", "13812345678", false);
		add("乙", "15812345678", false);
		ModifyAddressActivity m = edit("乙");
		assertEquals("乙", text(m.findViewById(R.id.et_name)));
		assertEquals("15812345678", text(m.findViewById(R.id.et_tel)));
		assertEquals(AREA, text(m.findViewById(R.id.et_area)));
		assertEquals("乙路1号", text(m.findViewById(R.id.et_detail)));
		// 乙 is not the default, so its box starts unchecked.
		assertFalse(((CheckBox) m.findViewById(R.id.checkBox1)).isChecked());

		type(m, R.id.et_name, "乙二");
		type(m, R.id.et_detail, "新路2号");
		click(m, R.id.bt_submit);
		assertEquals(AddressActivity.class.getName(), started(m).getComponent().getClassName());
		assertEquals("甲=1 乙二=0", local());
		assertEquals("甲=1 乙二=0", onServer());
		// Server order follows insertion, so index 1 is the edited 乙.
		assertEquals("新路2号", server("query", null).get(1).getAddress());
	}

	@Test
	public void editRefusesDuplicateAndMovesTheDefault() {
		add("甲", "13812345678", false);
		add("乙", "15812345678", false);
		ModifyAddressActivity m = edit("乙");
		type(m, R.id.et_name, "甲");
		type(m, R.id.et_tel, "13812345678");
		type(m, R.id.et_detail, "甲路1号");
		click(m, R.id.bt_submit);
		// Changing 乙 into a copy of 甲 is refused as a duplicate.
		assertEquals("地址重复...", alert());

		m = edit("乙");
		((CheckBox) m.findViewById(R.id.checkBox1)).setChecked(true);
		click(m, R.id.bt_submit);
		// Checking the box moves the default to 乙 on both sides.
		assertEquals("甲=0 乙=1", local());
		assertEquals("甲=0 乙=1", onServer());

		m = edit("乙");
		assertTrue(((CheckBox) m.findViewById(R.id.checkBox1)).isChecked());
		// Saving a row that is already the default leaves the flags unchanged.
		click(m, R.id.bt_submit);
		assertEquals("甲=0 乙=1", onServer());
	}

	@Test
	public void deleteRemovesOnServerAndLocally() {
		add("甲", "13812345678", false);
		add("乙", "15812345678", false);
		ModifyAddressActivity m = edit("甲");
		// On the edit screen, bt is the delete button.
		assertEquals("删除", text(m.findViewById(R.id.bt)));
		click(m, R.id.bt);
		assertEquals(AddressActivity.class.getName(), started(m).getComponent().getClassName());
		// Only 甲 is removed; deleting the default does not pass the flag on, so 乙 keeps 0.
		assertEquals("乙=0", local());
		assertEquals("乙=0", onServer());
	}
}
