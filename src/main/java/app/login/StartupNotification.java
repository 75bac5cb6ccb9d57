/*
 * Holds one startup notice parsed from JSON: its active window, display flags, Android version
 * bounds and texts in several languages. Dates come either from Date fields or from millisecond
 * fields that the getters convert lazily. getLocalizedContent picks the text to show, and
 * markAsShown and wasShown derive a preference key from that text to remember one-time notices.
 */
package app.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.messages.Logger;

/**
 * DTO for holding startup notification data.
 */
public class StartupNotification implements Serializable {

    @SerializedName("start")
    private long startMillis;

    @SerializedName("end")
    private long endMillis;

    @SerializedName("startDate")
    private Date startDate;

    @SerializedName("endDate")
    private Date endDate;

    @SerializedName("oneTime")
    private boolean oneTime;

    @SerializedName("blocking")
    private boolean blocking;

    @SerializedName("content")
    private ArrayList<NotificationContent> contents;

    /**
     * LoginController treats 0 in either version bound as no limit.
     */
    @SerializedName("versionAndroidStart")
    private int versionAndroidStart = 0;

    @SerializedName("versionAndroidEnd")
    private int versionAndroidEnd = 0;

    /**
     * Returns startDate if the JSON supplied it; otherwise builds a Date from startMillis and
     * caches it. startMillis is 0 when absent.
     */
    public Date getStartDate() {
        if (startDate == null) {
            startDate = new Date(startMillis);
        }
        return startDate;
    }

    public int getVersionAndroidStart() {
        return versionAndroidStart;
    }

    public int getVersionAndroidEnd() {
        return versionAndroidEnd;
    }

    /**
     * When neither end field is present the end is millisecond 0, so the date filter in
     * LoginController drops the notice.
     */
    public Date getEndDate() {
        if (endDate == null) {
            endDate = new Date(endMillis);
        }
        return endDate;
    }

    public boolean isOneTime() {
        return oneTime;
    }

    public boolean isBlocking() {
        return blocking;
    }

    /**
     * Matches the language case-insensitively and returns the first match, or null when there are
     * no contents or no match.
     */
    private NotificationContent findContentByLanguage(String lang) {
        if (contents == null) {
            return null;
        }
        for (int i = 0; i < contents.size(); i++) {
            if (contents.get(i).getLanguage().equalsIgnoreCase(lang)) {
                return contents.get(i);
            }
        }
        return null;
    }

    /**
     * Tries the current short language, then the configured default language, then the first
     * entry. With no contents it returns a fixed English placeholder.
     */
    public NotificationContent getLocalizedContent() {
        if (contents == null || contents.isEmpty()) {
            return new NotificationContent("en", "Something is wrong...");
        }
        NotificationContent content = null;
        String lang = LocalizationManager.getInstance().getShortLanguage();
        if (lang != null) {
            content = findContentByLanguage(lang);
            if (content != null) {
                return content;
            }
        }
        try {
            String fallbackLang = ConfigurationManagerImpl.getInstance().get("local.DEFAULT_LANGUAGE", String.class);
            content = findContentByLanguage(fallbackLang);
            if (content != null) {
                return content;
            }
        } catch (IllegalArgumentException e) {
            // A missing DEFAULT_LANGUAGE key is logged, and the lookup falls through to the first
            // entry.
            Logger.error("StartupNotification", "cannot find configuration key DEFAULT_LANGUAGE");
        }

        Logger.warn("StartupNotification", "notification in language set by configuration isnt available, return first from list = fallback");
        return contents.get(0);
    }

    @Override
    public String toString() {
        return String.format("StartupNotification [start: %s, end: %s, blocking: %b, oneTime: %b, list :%s]",
                getStartDate(),
                getEndDate(),
                blocking,
                oneTime,
                contents);
    }

    /**
     * Hashes the millisecond fields, both flags and the localized text, so a change to any of
     * them, or a switch to a language with different text, makes the notice count as unseen.
     */
    private String buildPreferenceKey() {
        return "StartupNotification_" + (String.valueOf(startMillis) + endMillis + blocking + oneTime + getLocalizedContent().getText()).hashCode();
    }

    /**
     * Only one-time notices are recorded, and commit writes synchronously. getPreferences is per
     * activity, so the flag is tied to the activity passed in.
     */
    public void markAsShown(Activity activity) {
        if (oneTime) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean(buildPreferenceKey(), true);
            edit.commit();
        }
    }

    /**
     * Notices that are not one-time always report false, so they show every time.
     */
    public boolean wasShown(Activity activity) {
        if (oneTime) {
            SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
            return prefs.getBoolean(buildPreferenceKey(), false);
        }
        return false;
    }
}
