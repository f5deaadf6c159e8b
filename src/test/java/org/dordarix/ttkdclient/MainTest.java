/*
 * Checks the main screen. The first start stores the display size in preferences and builds the
 * home tab: a four-row list, a search field with scan and search buttons, and a two-page ad pager
 * sized from the screen. The radio buttons swap which single page the fragment container holds.
 * Recreation restores exactly one page, the selected one. A first back press only toasts. The home
 * page's background scroller thread is found by scanning live thread stacks and must end once the
 * activity is destroyed.
 */
package org.dordarix.ttkdclient;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dordarix.util.PreferenceUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class MainTest extends AppTest {

	/**
	 * The row is built fresh through the adapter with no view to reuse, so its text can be read
	 * whether or not the list has laid out its rows.
	 */
	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void startShowsHomeWithRowsFieldAndAdPager() {
		MainActivity main = start(MainActivity.class);
		int width = main.getResources().getDisplayMetrics().widthPixels;
		int height = main.getResources().getDisplayMetrics().heightPixels;
		assertEquals(width, PreferenceUtils.getPrefInt(main, "g_width", 0));
		// The key "g_hight" is read as the screen stores it.
		assertEquals(height, PreferenceUtils.getPrefInt(main, "g_hight", 0));

		ListView list = (ListView) main.findViewById(R.id.list);
		assertEquals(4, list.getAdapter().getCount());
		String[] titles = { "我要查件", "我要寄件", "附近网点", "工具" };
		for (int i = 0; i < 4; i++) {
			assertEquals(titles[i], rowText(list, i, R.id.tv1));
		}
		View row = list.getAdapter().getView(0, null, list);
		assertNotNull(row.findViewById(R.id.ItemImage).getBackground());
		assertNotNull(main.findViewById(R.id.et_number));
		assertNotNull(main.findViewById(R.id.bt_scan));
		assertNotNull(main.findViewById(R.id.bt_search));

		ViewPager pager = (ViewPager) ((ViewGroup) main.findViewById(R.id.ll)).getChildAt(0);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(width, pager.getLayoutParams().width);
		// The pager spans the full width and a quarter of the height, using integer division: a
		// height of 1920 gives 480.
		assertEquals(height / 4, pager.getLayoutParams().height);
		assertEquals(2, ((ViewGroup) main.findViewById(R.id.viewGroup)).getChildCount());
	}

	@Test
	public void tabsSwitchBetweenHomeMineAndMore() {
		MainActivity main = start(MainActivity.class);
		((RadioButton) main.findViewById(R.id.rbMine)).setChecked(true);
		idle();
		// With no login, the mine tab shows the login button and hides the phone line.
		assertEquals(View.VISIBLE, main.findViewById(R.id.bt_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.tv_tell).getVisibility());
		ListView mine = (ListView) main.findViewById(R.id.listview);
		assertEquals(6, mine.getAdapter().getCount());

		((RadioButton) main.findViewById(R.id.rbMore)).setChecked(true);
		idle();
		ListView more = (ListView) main.findViewById(R.id.list_more);
		assertEquals(6, more.getAdapter().getCount());
		assertEquals("禁运品", rowText(more, 1, R.id.tv_name));

		((RadioButton) main.findViewById(R.id.rbHome)).setChecked(true);
		idle();
		assertNotNull(main.findViewById(R.id.et_number));
		// Leaving the more tab removes its list from the hierarchy, so only one tab page exists at
		// a time.
		assertTrue(main.findViewById(R.id.list_more) == null);
	}

	@Test
	public void firstBackPressAsksForASecond() {
		MainActivity main = start(MainActivity.class);
		main.onBackPressed();
		assertEquals("再按一次退出", toast());
		assertTrue(!main.isFinishing());
	}

	@Test
	public void recreatedScreenShowsOneTabPage() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		controller.recreate();
		idle();
		// Exactly one child means a page restored by the system was not joined by a second one
		// added again in onCreate.
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
		assertNotNull(controller.get().findViewById(R.id.et_number));
		((RadioButton) controller.get().findViewById(R.id.rbMine)).setChecked(true);
		idle();
		// Recreating from the mine tab checks that the selected tab is restored, not the home
		// page.
		controller.recreate();
		idle();
		assertEquals(1, ((ViewGroup) controller.get().findViewById(R.id.fragment_container)).getChildCount());
		assertNotNull(controller.get().findViewById(R.id.listview));
	}

	/** Live threads running the home page's code, such as its ad scroller. */
	private static Set<Thread> homeThreads() throws InterruptedException {
		// The pause lets a thread that has just started reach FragmentHome code so its frames
		// show. The prefix match also covers nested and anonymous classes, whose names begin with
		// the outer name plus "$".
		Thread.sleep(200);
		Set<Thread> found = new HashSet<Thread>();
		for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet())
			for (StackTraceElement frame : entry.getValue())
				if (frame.getClassName().startsWith(FragmentHome.class.getName()))
					found.add(entry.getKey());
		return found;
	}

	@Test
	public void adScrollerRunsWhileHomeIsThereAndEndsWithIt() throws Exception {
		// Scroller threads left by earlier tests are recorded first and removed later, so only
		// this controller's threads are counted.
		Set<Thread> before = homeThreads();
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		((RadioButton) controller.get().findViewById(R.id.rbMine)).setChecked(true);
		idle();
		((RadioButton) controller.get().findViewById(R.id.rbHome)).setChecked(true);
		idle();
		Set<Thread> ours = homeThreads();
		ours.removeAll(before);
		// Switching to mine and back to home must leave exactly one scroller, not one per visit.
		assertEquals(1, ours.size());
		controller.destroy();
		for (Thread t : ours) {
			// Each thread gets up to a second to finish after destroy, and must have stopped by
			// then.
			t.join(1000);
			assertTrue(!t.isAlive());
		}
	}
}
