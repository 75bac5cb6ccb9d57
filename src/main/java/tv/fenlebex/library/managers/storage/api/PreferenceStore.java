/*
 * Declares typed get and put pairs for int, String, boolean and long values, each under a string
 * key and resolved against a given Android Context, with every put returning a boolean.
 */
package tv.fenlebex.library.managers.storage.api;

import android.content.Context;

/**
 * Key-value preference store
 */
public interface PreferenceStore
{
    boolean putInt(int value, String key, Context context);

    int getInt2(String key, Context context);

    boolean putString(String value, String key, Context context);

    String getString(String key, Context context);

    boolean putBoolean(boolean value, String key, Context context);

    boolean getBoolean(String key, Context context);

    long getLong(String key, Context context);
    boolean putLong(long value, String key, Context context);
}
