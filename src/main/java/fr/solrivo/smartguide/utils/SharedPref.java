/*
 * Wraps one private preferences file, named by NAME, in static read, write and remove calls. Every
 * call goes through the field that init sets, so a call made before init throws a
 * NullPointerException.
 */
package fr.solrivo.smartguide.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's preferences. init must run first (MainApp.onCreate does it).
 */
public class SharedPref
{
	private static final String NAME = "smartguide";
	private static SharedPreferences preferences;

	public static void init(Context context)
	{
		// Using the application context keeps the stored preferences from holding on to an
		// activity that was passed in.
		preferences = context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	public static String read(String key, String defValue)
	{
		return preferences.getString(key, defValue);
	}

	public static boolean read(String key, boolean defValue)
	{
		return preferences.getBoolean(key, defValue);
	}

	public static void write(String key, String value)
	{
		// apply updates memory at once and writes to disk in the background, so a read right after
		// a write already sees the new value.
		preferences.edit().putString(key, value).apply();
	}

	public static void write(String key, boolean value)
	{
		preferences.edit().putBoolean(key, value).apply();
	}

	public static void remove(String key)
	{
		preferences.edit().remove(key).apply();
	}
}
