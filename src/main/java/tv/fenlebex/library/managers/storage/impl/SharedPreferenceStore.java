/*
 * Implements PreferenceStore on top of the app's default SharedPreferences for the given Context,
 * so every instance sees the same values. Each put first removes the key, then writes the new
 * value with a synchronous commit and returns whether the write succeeded. Each get falls back to
 * a fixed default when the key is missing.
 */
package tv.fenlebex.library.managers.storage.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import tv.fenlebex.library.managers.storage.api.PreferenceStore;

public class SharedPreferenceStore implements PreferenceStore
{
    public static PreferenceStore create()
    {
        return new SharedPreferenceStore();
    }

    @Override
    public boolean putInt(int value, String key, Context context)
    {
        // The removal is applied first. The following put is then saved by commit(), which
        // finishes writing before it returns and gives the caller its result.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
        editor.putInt(key, value);
        return editor.commit();
    }

    @Override
    public int getInt2(String key, Context context)
    {
        // Integer.MIN_VALUE marks a missing key, so a stored Integer.MIN_VALUE cannot be told
        // apart from having no value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, Integer.MIN_VALUE);
    }

    @Override
    public boolean putString(String value, String key, Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
        editor.putString(key, value);
        return editor.commit();
    }

    @Override
    public String getString(String key, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
    }

    @Override
    public boolean putBoolean(boolean value, String key, Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
        editor.putBoolean(key, value);
        return editor.commit();
    }

    @Override
    public boolean getBoolean(String key, Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, false);
    }

    @Override
    public boolean putLong(long value, String key, Context context)
    {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove(key);
        editor.apply();
        editor.putLong(key, value);
        return editor.commit();
    }

    @Override
    public long getLong(String key, Context context)
    {
        // The default is Integer.MIN_VALUE widened to long, -2147483648, not Long.MIN_VALUE.
        // Callers checking for a missing key must compare against that value.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, Integer.MIN_VALUE);
    }
}
