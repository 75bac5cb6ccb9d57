// Stand-in for com.crashlytics.android.Crashlytics of the Fabric SDK (not served by any registry
// reached here): keeps the custom keys in memory; nothing is sent anywhere.
package com.crashlytics.android;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    private final Map<String, String> keys = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    /** Like the real SDK: throws IllegalStateException when Fabric.with has not run. */
    public static void setString(String key, String value) {
        Crashlytics instance = getInstance();
        if (instance == null) {
            throw new IllegalStateException("Crashlytics must be initialized by calling Fabric.with(Context) prior to calling Crashlytics.getInstance()");
        }
        instance.keys.put(key, value);
    }

    public Map<String, String> getKeys() {
        return Collections.unmodifiableMap(keys);
    }
}
