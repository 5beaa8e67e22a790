/*
 * Reads and writes typed values in one named SharedPreferences file through a lazily created
 * shared instance. The Context used for every access is a static field that each getInstance call,
 * setActivity and the Context-taking savePreference replace. It is shared by all callers and must
 * be set before any read or write. Reads choose a getter from a TYPE_ constant, writes choose an
 * overload from the value's runtime type, and initSession and initStatusSession seed the default
 * keys.
 */
package com.calvibex.persistent;

import android.app.Activity;
import android.content.Context;

import com.calvibex.activity.ActivityManager;
import com.calvibex.activity.R;

import java.util.Date;

/** 
* Description:sharepreference<br/>
* 
 */
public class SharePersistent {

	/**
	 * Type codes for getPerference, running from 1 to 5 in the order boolean, float, int, long,
	 * string.
	 */
	public static final int TYPE_BOOLEAN = 1;
	public static final int TYPE_FLOAT = TYPE_BOOLEAN + 1;
	public static final int TYPE_INT = TYPE_BOOLEAN + 2;
	public static final int TYPE_LONG = TYPE_BOOLEAN + 3;
	public static final int TYPE_STRING = TYPE_BOOLEAN + 4;
	/**
	 * Once created, the instance keeps its preferences name until clearSP drops it.
	 */
	private static SharePersistent instance = null;
	/**
	 * Default file name, used by the no-argument constructor and therefore by getInstance().
	 */
	private String prefsName = "JiekSP";

	public SharePersistent() {
	}

	public SharePersistent(String spName) {
		prefsName = spName;
	}

	public static void clearSP() {
		instance = null;
	}

	/**
	 * Points the static context at the current activity on every call. The file name stays
	 * whatever was set by the call that first created the instance.
	 */
	public static SharePersistent getInstance() {
		activity = ActivityManager.getCurrent();
		if (instance == null) {
			instance = new SharePersistent();
		}
		return instance;
	}

	/**
	 * spName takes effect only when no instance exists yet. For example, getInstance("b") after
	 * getInstance("a") still uses file "a".
	 */
	public static SharePersistent getInstance(String spName) {
		activity = ActivityManager.getCurrent();
		if (instance == null) {
			instance = new SharePersistent(spName);
		}
		return instance;
	}
	
	public static SharePersistent getInstance(Activity currentActivity,String spName) {
		activity = currentActivity;
		if (instance == null) {
			instance = new SharePersistent(spName);
		}

		return instance;
	}

	/**
	 * Dispatches on type, and unknown codes fall back to the string getter. A missing key gives
	 * false, 0.0, 0, 0 or an empty string, depending on the type.
	 */
	public Object getPerference(String key, int type) {
		return type == TYPE_BOOLEAN ? spGetBoolean(key)
				: type == TYPE_FLOAT ? spGetFloat(key) : type == TYPE_INT ? spGetInt(key)
						: type == TYPE_LONG ? spGetLong(key) : type == TYPE_STRING ? spGetString(key)
								: spGetString(key);
	}

	private boolean spGetBoolean(String key) {
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, false);
	}

	private Float spGetFloat(String key) {
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getFloat(key, 0.0F);
	}

	private int spGetInt(String key) {
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt(key, 0);
	}

	private Long spGetLong(String key) {
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, 0L);
	}

	private String spGetString(String key) {
		return activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Shared by all instances and replaced by several calls, so a read uses whichever Context was
	 * set last. It is null until one of those calls runs.
	 */
	private static Context activity = null;

	public static void setActivity(Activity _activity) {
		activity = _activity;
	}

	/**
	 * Sets the static context, then picks the overload from the runtime type. For example, Integer
	 * 5 goes to putInt and Long 5L goes to putLong.
	 */
	public void savePreference(Context _activity, String key, Object value) {
		activity = _activity;
		if (value instanceof String) {
			savePreference(key, (String) value);
		} else if (value instanceof Integer) {
			savePreference(key, (Integer) value);
		} else if (value instanceof Boolean) {
			savePreference(key, (Boolean) value);
		} else if (value instanceof Float) {
			savePreference(key, (Float) value);
		} else if (value instanceof Long) {
			savePreference(key, (Long) value);
		} else {
			// Any other type reaches this cast. A null is passed on to putString, while a type
			// such as Double throws ClassCastException.
			savePreference(key, (String) value);
		}
	}

	private void savePreference(String key, Boolean value) {
		// commit writes synchronously, and its success result is not checked.
		activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	private void savePreference(String key, Float value) {
		activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putFloat(key, value).commit();
	}

	/**
	 * Takes a primitive int, so Integer values are unboxed and int literals such as the 0 for
	 * last_uploadcount land here.
	 */
	private void savePreference(String key, int value) {
		activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	private void savePreference(String key, Long value) {
		activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	private void savePreference(String key, String value) {
		activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Needs the static context set first, because it reads app string resources. It resets flag
	 * and the upload counters, and it sets first_time and last_time to the same current
	 * millisecond value.
	 */
	public void initSession() {
		savePreference("flag", false);
		long now = (new Date()).getTime();
		savePreference("version", activity.getString(R.string.app_version));
		savePreference("channel", activity.getString(R.string.channel));
		savePreference("author", activity.getString(R.string.author));
		savePreference("first_time", now);
		savePreference("last_time", now);
		// 0L takes the Long overload, so the value is stored as a long like the upload times that
		// replace it, and reads back with TYPE_LONG.
		savePreference("last_uploadtime", 0L);
		savePreference("last_uploadcount", 0);
		savePreference("force", true);
	}

	/**
	 * Seeds three status flags as true. The boolean literals box to Boolean and take that
	 * overload.
	 */
	public void initStatusSession() {
		savePreference("availableStore", true);
		savePreference("networkState", true);
		savePreference("securityState", true);
	}
	
	
}
