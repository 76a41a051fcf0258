/*
 * Wraps one SharedPreferences file with reads that go through text and writes that commit at once.
 * Reads use getAll, so a key of any stored type comes back as text without a ClassCastException;
 * getIntValue and getBooleanSetting then parse that text. The context is kept only to reach the
 * connectivity service.
 */
package com.garrirex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Map;

/**
 * One preferences file: a null name is the default file the settings screen writes, any other
 * name ("starred", "history") a file of its own. Values are mostly stored as strings.
 */
public class PreferencesWrapper {
	private final Context context;
	private final SharedPreferences prefs;

	@SuppressWarnings("deprecation")
	public PreferencesWrapper(Context context, String name) {
		this.context = context;
		prefs = (name == null) ? PreferenceManager.getDefaultSharedPreferences(context)
				: context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value of any type as text, "" when absent.
	 */
	public String getString(String key) {
		Object value = prefs.getAll().get(key);
		// E.g. a stored Boolean true reads "true", and a Long 1500 reads "1500".
		return (value == null) ? "" : value.toString();
	}

	/**
	 * The stored value read as an int, 0 when absent or unreadable.
	 */
	public int getIntValue(String key) {
		try {
			// E.g. " 10 " gives 10. "abc", an absent key or a value beyond the int range gives 0.
			return Integer.parseInt(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * True for a stored Boolean true (CheckBoxPreference) or the string "true".
	 */
	public boolean getBooleanSetting(String key) {
		// Case is ignored, so "TRUE" counts; an absent key reads "" and is false.
		return "true".equalsIgnoreCase(getString(key));
	}

	public void saveString(String key, String value) {
		// commit blocks until the file is written; its result is ignored.
		prefs.edit().putString(key, value).commit();
	}

	public void saveBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void saveLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}

	public void removePreference(String key) {
		prefs.edit().remove(key).commit();
	}

	public boolean hasKey(String key) {
		return prefs.contains(key);
	}

	public Map<String, ?> getAllPreferences() {
		return prefs.getAll();
	}

	public boolean isServiceSetUp() {
		return getBooleanSetting("has_already_setup_service");
	}

	public int getDatabaseVersion() {
		return getIntValue("database_version");
	}

	@SuppressWarnings("deprecation")
	public boolean isNetworkAllowed() {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager == null) ? null : manager.getActiveNetworkInfo();
		// Any connected network counts, whatever its type; with no connectivity service the result
		// is false.
		return info != null && info.isConnected();
	}

	/**
	 * First-launch values. ListPreference settings are strings, CheckBoxPreference ones booleans.
	 */
	public void resetDefaults() {
		// Overwrites these keys even after the user changed them, and leaves all other keys alone.
		prefs.edit()
				.putString("show_comment_flag", "true")
				.putString("show_buy_flag", "true")
				.putBoolean("set_show_notification", true)
				.putString("detail_show_lang", "1")
				.putString("pronounce_engine", "0")
				.putString("app_font_size", "0")
				.putString("trnas_lang_from_index", "2")
				.putString("trnas_lang_to_index", "1")
				.commit();
	}

	/**
	 * The Google domain for a country code, google.com unless the country has its own.
	 */
	public static String getGoogleDomain(String countryCode) {
		// Case is ignored, and null falls through to google.com; e.g. "HK" gives google.com.hk.
		if ("cn".equalsIgnoreCase(countryCode)) {
			return "google.cn";
		} else if ("hk".equalsIgnoreCase(countryCode)) {
			return "google.com.hk";
		} else if ("tw".equalsIgnoreCase(countryCode)) {
			return "google.com.tw";
		}
		return "google.com";
	}
}
