/*
 * Static getters and setters over the default SharedPreferences; each setter commits at once,
 * writing before it returns, so the value can be read right after the call.
 */
package org.dordarix.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's values in the default SharedPreferences, under the keys of
 * PreferenceConstants.
 */
public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static int getPrefInt(Context context, String key, int defaultValue) {
		// A key must be read with the same type it was written with; getInt on a stored string
		// throws ClassCastException.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue);
	}

	public static void setPrefInt(Context context, String key, int value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
	}
}
