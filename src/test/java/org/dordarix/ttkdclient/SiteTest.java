/*
 * Checks service-site lookup by a chosen area and by a location fix, the routes of the tools list,
 * and transit-time queries. A tap on a site row must open SiteDetailActivity, which is then
 * started with that intent to read its name and phone. Fixes come from LocationTest.fix, and the
 * network provider is enabled before each test for the same reason as there. With no network, the
 * nearby screen toasts a failure as it starts.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Service sites by area and near the user, the tools list, and transit times. */
public class SiteTest extends AppTest {

	private LocationManager manager;

	@Before
	public void enableNetworkProvider() {
		manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	private static ListView list(Activity activity, int id) {
		return (ListView) activity.findViewById(id);
	}

	/** Taps row position of the list and returns what it started. */
	private static Intent tap(Activity activity, int listId, int position) {
		// The shadow clicks the row by position, and idle lets the click run before the started
		// intent is read.
		shadowOf(list(activity, listId)).performItemClick(position);
		idle();
		return started(activity);
	}

	/** The detail screen as the tap opened it: name and phone. */
	private static void assertDetail(Intent intent, String name, String tel) {
		assertEquals(SiteDetailActivity.class.getName(), intent.getComponent().getClassName());
		SiteDetailActivity detail = start(SiteDetailActivity.class, intent);
		assertEquals(name, text(detail, R.id.tv_siteName));
		assertEquals(tel, text(detail, R.id.tv_phone));
	}

	@Test
	public void siteSearchListsTheAreasSitesAndShowsOne() {
		SiteSearchActivity site = start(SiteSearchActivity.class);
		click(site, R.id.bt_search);
		// Searching before choosing an area gives an alert instead of a list.
		assertEquals("请选择地区", alert());

		type(site, R.id.et_area, "广东省 广州市 天河区");
		click(site, R.id.bt_search);
		ListView sites = list(site, R.id.list_sitesearch);
		assertEquals(2, sites.getAdapter().getCount());
		// This area has two sites; the second row's detail is checked.
		assertDetail(tap(site, R.id.list_sitesearch, 1), "天河区服务点", "020-80111111");
	}

	@Test
	public void nearbyListsTheSitesOfTheFixesCounty() {
		NearbyLocationActivity near = start(NearbyLocationActivity.class);
		LocationTest.fix(manager, "上海市 上海市 黄浦区 南京东路1号");
		// The nearby screen shows the whole address, street included, and lists only the sites of
		// the fix's county.
		assertEquals("上海市 上海市 黄浦区 南京东路1号", text(near, R.id.my_place));
		assertEquals(1, list(near, R.id.list_sitesearch).getAdapter().getCount());
		assertDetail(tap(near, R.id.list_sitesearch, 0), "黄浦区营业部", "021-81012222");
	}

	@Test
	public void nearbyWithoutSitesOrNetwork() {
		start(NearbyLocationActivity.class);
		LocationTest.fix(manager, "北京市 北京市 东城区 东长安街1号");
		// A county with no sites alerts that there is no data.
		assertEquals("暂无数据！", alert());

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start(NearbyLocationActivity.class);
		// With no active network the failure toast comes as the screen starts, before any fix.
		assertEquals("获取当前地址失败！", toast());
	}

	@Test
	public void toolsOpenTheirScreens() {
		ToolsActivity tools = start(ToolsActivity.class);
		Class<?>[] screens = { ServicesActivity.class, SiteSearchActivity.class,
				ContrabandActivity.class, ExpressAgingActivity.class };
		// The list has one row per screen, and row i must open screens[i].
		assertEquals(screens.length, list(tools, R.id.listview).getAdapter().getCount());
		for (int i = 0; i < screens.length; i++) {
			assertEquals(screens[i].getName(), tap(tools, R.id.listview, i).getComponent().getClassName());
		}
	}

	@Test
	public void transitTimeNeedsBothAreasAndShowsTheAnswer() {
		ExpressAgingActivity aging = start(ExpressAgingActivity.class);
		type(aging, R.id.et_sent, "北京市 北京市 朝阳区");
		click(aging, R.id.bt_submit);
		assertEquals("寄件地址和目的地都不能为空！", alert());

		type(aging, R.id.et_destination, "广东省 深圳市 南山区");
		click(aging, R.id.bt_submit);
		// A pair of areas with a known time shows it in the result field instead of an alert.
		assertEquals("时效：2天", text(aging, R.id.tv_result));

		type(aging, R.id.et_destination, "广东省 汕头市 龙湖区");
		click(aging, R.id.bt_submit);
		assertEquals("暂无数据！", alert());

		// A destination with no city or county also gives the empty-data alert.
		type(aging, R.id.et_destination, "香港");
		// The expected alert text is the same as the previous one, so recorded dialogs are reset;
		// otherwise the earlier alert could satisfy the check even if this click showed none.
		org.robolectric.shadows.ShadowDialog.reset();
		click(aging, R.id.bt_submit);
		assertEquals("暂无数据！", alert());
	}
}
