/*
 * Tests the version check run when MainActivity starts and the 检测升级 row, position 5 of the 更多
 * list. The server reports version 2 ("2.0"); the start-up check stores its answer in preferences
 * ("flag" 0 when current and 1 when newer, "servicename", "updateType"), and the row then shows
 * either the version text or the bt_new button. A newer version brings an offer dialog whose
 * acceptance downloads the apk from the server and starts a package install intent; a forced
 * update has no way to decline. Each test sets main before calling the helpers, which all read it.
 */
package org.dordarix.ttkdclient;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import org.dordarix.util.PreferenceUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Version check at start, the 更多 tab's last row, and the update download (server says 2 / "2.0"). */
public class UpdateTest extends AppTest {

	private MainActivity main;

	/** Opens 更多 and returns its 检测升级 row as the list shows it. */
	private View openMore() {
		((RadioButton) main.findViewById(R.id.rbMore)).setChecked(true);
		// Lets the tab switch and the list's adapter settle before the row is built.
		idle();
		ListView list = (ListView) main.findViewById(R.id.list_more);
		// Builds row 5 afresh from the adapter, so the check sees what the adapter binds, not a
		// laid-out child.
		return list.getAdapter().getView(5, null, list);
	}

	private void clickCheckRow() {
		ListView list = (ListView) main.findViewById(R.id.list_more);
		// Fires the item listener for position 5 with no view, as a row tap would.
		list.performItemClick(null, 5, 5);
		idle();
	}

	/** Touches down and up at bt_new's place in the laid-out list, as a finger would. */
	private void tapNewButton() {
		ListView list = (ListView) main.findViewById(R.id.list_more);
		// Scrolls row 5 into the laid-out children; getChildAt counts from the first visible row,
		// so with row 2 first visible, row 5 is child 3.
		list.setSelection(5);
		idle();
		View row = list.getChildAt(5 - list.getFirstVisiblePosition());
		View button = row.findViewById(R.id.bt_new);
		// List-relative centre of the button: row offset plus button offset plus half its size.
		float x = row.getLeft() + button.getLeft() + button.getWidth() / 2f;
		float y = row.getTop() + button.getTop() + button.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
		// Runs the main looper a second ahead so the tap's delayed click handling completes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static AlertDialog latest() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void accept(AlertDialog dialog) {
		// Presses the positive button and lets the resulting work run.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private String pref(String key) {
		return PreferenceUtils.getPrefString(main, key, "");
	}

	@Test
	public void sameVersionShowsVersionTextAndSaysLatest() {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo installed = shadowOf(app.getPackageManager())
				.getInternalMutablePackageInfo(app.getPackageName());
		// Installed versionCode 2 equals the server's, so the start-up check stores flag "0".
		installed.versionCode = 2;
		main = start(MainActivity.class);
		assertEquals("0", pref("flag"));

		View row = openMore();
		// An equal version opens the 更多 tab without an offer dialog.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals(View.VISIBLE, row.findViewById(R.id.tv_version).getVisibility());
		assertEquals("2.0", ((TextView) row.findViewById(R.id.tv_version)).getText().toString());
		assertEquals(View.GONE, row.findViewById(R.id.bt_new).getVisibility());

		// Tapping the row rechecks and only toasts that the version is current.
		clickCheckRow();
		assertEquals("当前版本为最新版本!", toast());
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		main = start(MainActivity.class);
		// The installed version is left below 2, so the start-up check records a newer version and
		// its apk name.
		assertEquals("1", pref("flag"));
		assertEquals("ttkdclient.apk", pref("servicename"));

		View row = openMore();
		assertEquals(View.VISIBLE, row.findViewById(R.id.bt_new).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.tv_version).getVisibility());
		AlertDialog offer = latest();
		// Opening 更多 with a newer version pops the offer; a normal update keeps a visible decline
		// button.
		assertTrue(offer.isShowing());
		assertTrue(offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == View.VISIBLE);

		accept(offer);
		// The install intent opens the downloaded file as a package archive.
		Intent install = started(main);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		// The downloaded file must match, byte for byte, the apk the server serves from its data
		// folder.
		assertTrue(Arrays.equals(Files.readAllBytes(Paths.get("stubs/server/data/apk/ttkdclient.apk")),
				Files.readAllBytes(apk.toPath())));
		assertFalse(latest().isShowing());

		// a tap on the row's 新版本 button offers it again
		tapNewButton();
		// The button builds a new dialog rather than reshowing the accepted one.
		assertTrue(latest() != offer && latest().isShowing());
	}

	@Test
	public void forcedUpdateCannotBeDeclinedAndFailedDownloadInstallsNothing() {
		main = start(MainActivity.class);
		// updateType "1" makes the update forced; "missing.apk" is absent from the server's apk
		// folder, so the download gets a 404.
		PreferenceUtils.setPrefString(main, "updateType", "1");
		PreferenceUtils.setPrefString(main, "servicename", "missing.apk");
		openMore();
		AlertDialog offer = latest();
		// A forced offer cannot be dismissed with back or a touch outside, and has no usable
		// decline button.
		assertFalse(shadowOf(offer).isCancelable());
		assertTrue(offer.getButton(AlertDialog.BUTTON_NEGATIVE) == null
				|| offer.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);

		accept(offer);
		// A failed download toasts, starts no install intent and still closes the offer.
		assertEquals("下载失败，请稍后再试", toast());
		assertNull(started(main));
		assertFalse(latest().isShowing());
	}
}
