/*
 * One lazily created instance lists every activity that registers in onCreate. exit() finishes
 * those not already finishing and empties the list, which is the only removal.
 */
package org.dordarix.util;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the open activities so that exit() can finish them all at once, as on logout or after a
 * login.
 */
public class LogOutUtil {
	private static LogOutUtil instance;
	private List<Activity> activities = new ArrayList<Activity>();

	public static synchronized LogOutUtil getInstance() {
		if (instance == null) {
			instance = new LogOutUtil();
		}
		return instance;
	}

	public void addActivity(Activity activity) {
		// A duplicate add keeps two entries; exit() skips the second through the isFinishing
		// check.
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
