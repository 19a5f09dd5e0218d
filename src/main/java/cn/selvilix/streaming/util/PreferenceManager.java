/*
 * Wraps one private SharedPreferences file in a process-wide instance. fini only drops the
 * instance, so stored values stay on disk for the next init.
 */
package cn.selvilix.streaming.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's SharedPreferences. getInstance returns null before init and after fini.
 */
public class PreferenceManager {
	private static final String NAME = "dianyun_sdk";

	private static PreferenceManager sInstance;

	private SharedPreferences mPreferences;

	public static void init(Context context) {
		sInstance = new PreferenceManager(context);
	}

	public static void fini() {
		sInstance = null;
	}

	public static PreferenceManager getInstance() {
		return sInstance;
	}

	private PreferenceManager(Context context) {
		mPreferences = context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public void save(String key, int value) {
		// apply writes to disk in the background, but the new value can be read from these
		// preferences at once.
		mPreferences.edit().putInt(key, value).apply();
	}

	public void save(String key, String value) {
		mPreferences.edit().putString(key, value).apply();
	}

	/**
	 * 0 when nothing is stored.
	 */
	public int retriveIntPreference(String key) {
		// Reading a key that was saved with the String save throws ClassCastException.
		return mPreferences.getInt(key, 0);
	}

	/**
	 * null when nothing is stored.
	 */
	public String retriveStringPreference(String key) {
		return mPreferences.getString(key, null);
	}
}
