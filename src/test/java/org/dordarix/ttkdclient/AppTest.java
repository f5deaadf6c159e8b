/*
 * Base class for the app tests: setUpApp runs before each test, and the static helpers drive
 * activities under Robolectric. AsyncTasks run inline, and start and click idle the main looper.
 * So when these helpers return, a screen's server calls and their replies have finished, and a
 * test can check toasts, alerts and started activities on the next line. type only sets text and
 * does not idle.
 */
package org.dordarix.ttkdclient;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;

import org.dordarix.db.DBOpenHelper;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import ttkdserver.CourierServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup: the stand-in server runs, the app's data folder exists as the installer would
 * make it, the database starts from the shipped file, and AsyncTasks run when the looper idles.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void setUpApp() throws Exception {
		CourierServer.ensureStarted();
		new File(DBOpenHelper.DB_PATH).mkdirs();
		// The static instance field of DBOpenHelper is read by reflection, closed and set to null,
		// so the next getInstance builds a new helper against the fresh file.
		Field instance = DBOpenHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		DBOpenHelper old = (DBOpenHelper) instance.get(null);
		if (old != null) {
			old.closeDatabase();
			instance.set(null, null);
		}
		// Deleting the file means no rows carry over from the previous test.
		new File(DBOpenHelper.DB_PATH, DBOpenHelper.DB_NAME).delete();
		// AsyncTask work runs on the calling thread, so a task's background part runs as soon as
		// the task executes.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Starts an activity as Android would, and lets its first tasks finish. */
	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		// setup() takes the activity through create, start and resume, and makes it visible.
		T activity = controller.setup().get();
		idle();
		return activity;
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, null);
	}

	/** Runs what is queued on the main looper, server calls included. */
	protected static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** Clicks a view of the activity and lets the work it starts finish. */
	protected static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** The message of the newest alert. */
	protected static String alert() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be some other kind of dialog or none at all; both cases give null.
		if (!(dialog instanceof android.app.AlertDialog)) {
			return null;
		}
		// String.valueOf turns the CharSequence message into a String, and a null message into
		// "null".
		return String.valueOf(shadowOf((android.app.AlertDialog) dialog).getMessage());
	}

	/** The newest started activity not yet taken (one list for the whole app), or null. */
	protected static Intent started(Activity activity) {
		// Each call takes the intent out of that list, so a second call gives the next one or
		// null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
