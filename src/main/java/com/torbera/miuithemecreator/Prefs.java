/*
 * Wraps one static SharedPreferences instance that init must set before any other method is
 * called; until then getPrefs throws a RuntimeException. The get methods read a key with a
 * caller's default. Each put method writes one value and saves it with commit below SDK 9 and with
 * apply otherwise. The Gson pair stores objects as JSON strings and reads them back into a given
 * class.
 */
package com.torbera.miuithemecreator;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public final class Prefs {
	private static SharedPreferences prefs;

	/**
	 * Calling init again replaces the instance, so later reads and writes go to the new
	 * preferences file.
	 */
	public static void init(Context context, String prefsName, int mode) {
		prefs = context.getSharedPreferences(prefsName, mode);
	}

	public static SharedPreferences getPrefs() {
		if (prefs != null) return prefs;
		else {
			throw new RuntimeException("Prefs class not correctly instantiated. " +
					"Please call Builder.setContext().build() in the Application class onCreate.");
		}
	}

	public static int getInt2(String key, int defaultValue) {
		SharedPreferences prefs = getPrefs();
		return prefs.getInt(key, defaultValue);
	}

	public static boolean getBoolean2(String key, boolean defaultValue) {
		SharedPreferences prefs = getPrefs();
		return prefs.getBoolean(key, defaultValue);
	}

	public static void putInt(String key, int value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putInt(key, value);
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static float getFloat2(String key, float defaultValue) {
		SharedPreferences prefs = getPrefs();
		return prefs.getFloat(key, defaultValue);
	}

	public static String getString2(String key, String defaultValue) {
		SharedPreferences prefs = getPrefs();
		return prefs.getString(key, defaultValue);
	}

	public static void putGson(String key, Object object) {
		SharedPreferences.Editor editor = getPrefs().edit();
		Gson gson = new GsonBuilder().create();
		// The object is turned into JSON and kept as an ordinary string, so getString2 on the same
		// key returns the raw JSON.
		String json = gson.toJson(object);
		Log.i("Prefs", "putGsonString: key = " + key + " value = " + json);
		editor.putString(key, json);

		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static void putFloat(String key, float value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putFloat(key, value);
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	public static void putBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putBoolean(key, value);
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}

	// Returns null when the stored value equals the given default.
	public static Object getGson(String key, String defaultValue, Class<?> type) {
		Object value = null;
		Gson gson = new GsonBuilder().create();
		// A missing key also yields defaultValue and so returns null as well; pass a default that
		// no stored JSON can equal.
		String json = getString2(key, defaultValue);
		if (!json.equals(defaultValue)) {
			value = gson.fromJson(json, type);
		}
		return value;

	}

	public static SharedPreferences.Editor clear2() {
		// Removes every key in this preferences file and then saves; the returned editor has
		// already been committed or applied.
		SharedPreferences.Editor editor = getPrefs().edit().clear();
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
		return editor;
	}

	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = getPrefs().edit();
		editor.putString(key, value);
		if (Build.VERSION.SDK_INT < 9) {
			editor.commit();
		} else {
			editor.apply();
		}
	}
}
