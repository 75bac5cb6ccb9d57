// Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics-impl, not served
// by any registry reached here). Same public names as the real class; the hits it is sent are kept
// in memory with the tracker's fields, nothing leaves the device.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final GoogleAnalytics analytics;
    private final Map<String, String> fields = new HashMap<>();
    private final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        fields.put("&tid", trackingId);
    }

    public void set(String key, String value) {
        fields.put(key, value);
    }

    public String get(String key) {
        return fields.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    public void setAppName(String appName) {
        set("&an", appName);
    }

    public void setAppVersion(String appVersion) {
        set("&av", appVersion);
    }

    public void send(Map<String, String> params) {
        if (analytics.getAppOptOut()) {
            return;
        }
        Map<String, String> hit = new HashMap<>(fields);
        hit.putAll(params);
        sent.add(hit);
    }

    public List<Map<String, String>> getSentHits() {
        return new ArrayList<>(sent);
    }
}
