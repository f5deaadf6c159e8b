/*
 * Feeds simulated network fixes through Robolectric's LocationManager shadow and checks how the
 * screens that locate the user respond. An area field takes the first three space-separated parts
 * of a fix's "desc" extra, a detail field takes the rest, and later fixes in the same request are
 * ignored. A fix that lacks three parts is skipped and the screen waits for the next one. A screen
 * drops its listener after 12 seconds with no fix, keeps it once a fix came, and drops it on
 * destroy. The network provider is enabled before every test because the screens listen on it.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The location stand-in as the screens use it: a fix fills the area, a missing one times out. */
public class LocationTest extends AppTest {

	/**
	 * Fetched from the application before each test and shared by fix and listening.
	 */
	private LocationManager manager;

	@Before
	public void enableNetworkProvider() {
		manager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
	}

	/** A network fix whose extra "desc" is the address, as the location service sets it. */
	static void fix(LocationManager manager, String desc) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		// The latitude is derived from the address hash, so different addresses give different
		// positions. String.valueOf turns a null desc into "null", so a null desc does not throw.
		// The remainder lies in -999..999, Math.abs gives 0..999, and dividing by 100.0 gives a
		// latitude of 20.00..29.99.
		location.setLatitude(20 + Math.abs(String.valueOf(desc).hashCode() % 1000) / 100.0);
		location.setLongitude(113.32);
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		Bundle extras = new Bundle();
		extras.putString("desc", desc);
		location.setExtras(extras);
		shadowOf(manager).simulateLocation(location);
		// Running the looper delivers the fix to the listeners before the caller asserts.
		idle();
	}

	private boolean listening() {
		// True while any listener is still registered on the network provider.
		return !shadowOf(manager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty();
	}

	@Test
	public void siteSearchFillsProvinceCityCountyFromTheFirstFixOnly() {
		SiteSearchActivity site = start(SiteSearchActivity.class);
		click(site, R.id.bt_area);
		fix(manager, "广东省 广州市 天河区 体育西路1号");
		// The street part after the third space is dropped; only three parts reach the area field.
		assertEquals("广东省 广州市 天河区", text(site, R.id.et_area));

		// later fixes of the same request leave the field alone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		fix(manager, "上海市 上海市 浦东新区 世纪大道100号");
		assertEquals("广东省 广州市 天河区", text(site, R.id.et_area));
	}

	@Test
	public void formFillsAreaAndDetailFromAFix() {
		ComplainActivity form = start(ComplainActivity.class);
		click(form, R.id.bt_a);
		fix(manager, "北京市 北京市 朝阳区 建国路88号");
		assertEquals("北京市 北京市 朝阳区", text(form, R.id.et_area));
		// The detail field gets everything after the third space.
		assertEquals("建国路88号", text(form, R.id.et_detail));
	}

	@Test
	public void updatesAreRemovedOnlyWhenNoFixCameIn12Seconds() {
		SiteSearchActivity site = start(SiteSearchActivity.class);
		click(site, R.id.bt_area);
		// At 11 seconds with no fix the listener is still there, and at 12 it is gone. In the
		// second case a fix has arrived, so the listener survives past 12 seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(listening());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(listening());

		ComplainActivity form = start(ComplainActivity.class);
		click(form, R.id.bt_a);
		fix(manager, "北京市 北京市 海淀区 中关村大街1号");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertTrue(listening());
	}

	/** The screens that fill their form from a fix: class, locate button, area field. */
	private static final Object[][] FORMS = { { AddAddressActivity.class, R.id.bt_a, R.id.et_area },
			{ ModifyAddressActivity.class, R.id.bt_a, R.id.et_area }, { ComplainActivity.class, R.id.bt_a, R.id.et_area },
			{ SentActivity.class, R.id.bt_address, R.id.et_address }, { SiteSearchActivity.class, R.id.bt_area, R.id.et_area } };

	@SuppressWarnings("unchecked")
	private static ActivityController<Activity> open(Object[] form) {
		// Every form gets the same "flag" and "area" extras, so one intent can start all five
		// classes.
		Intent intent = new Intent().putExtra("flag", "0").putExtra("area", "");
		// setup takes the activity through create, start and resume so its views exist. The cast
		// is unchecked because the table holds Object.
		return Robolectric.buildActivity((Class<Activity>) form[0], intent).setup();
	}

	@Test
	public void formsSkipAFixWithoutAFullAddressAndTakeTheNext() {
		for (Object[] form : FORMS) {
			ActivityController<Activity> controller = open(form);
			click(controller.get(), (Integer) form[1]);
			// A null desc and a two-part address both leave the field empty. The listener must
			// stay, because the full address that follows still fills the field.
			fix(manager, null);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			fix(manager, "北京市 北京市");
			assertEquals("", text(controller.get(), (Integer) form[2]));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
			fix(manager, "北京市 北京市 朝阳区 建国路88号");
			assertEquals("北京市 北京市 朝阳区", text(controller.get(), (Integer) form[2]));
			// Destroying each form keeps its listener from counting against the next row.
			controller.destroy();
		}
	}

	@Test
	public void formsReleaseUpdatesWhenDestroyed() {
		for (Object[] form : FORMS) {
			ActivityController<Activity> controller = open(form);
			click(controller.get(), (Integer) form[1]);
			fix(manager, "北京市 北京市 朝阳区 建国路88号");
			// A listener is live right before destroy; the class name in the failure message tells
			// which form kept its listener afterwards.
			click(controller.get(), (Integer) form[1]);
			assertTrue(listening());
			controller.destroy();
			assertFalse(form[0].toString(), listening());
		}
	}

	@Test
	public void noNetworkToastsThatTheAddressFailed() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, and the locate click toasts a failure instead
		// of waiting for a fix.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		SiteSearchActivity site = start(SiteSearchActivity.class);
		click(site, R.id.bt_area);
		assertEquals("获取当前地址失败！", toast());
	}
}
