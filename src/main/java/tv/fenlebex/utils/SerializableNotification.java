/*
 * Holds the fields of a notification and mirrors each one into a Bundle under fixed string keys in
 * the constructor; fromBundle(...) reads the same keys back, so the key names in both places must
 * stay in step.
 */
package tv.fenlebex.utils;

import android.os.Bundle;

import java.util.Date;

/**
 * Notification data that can be stored in and restored from a {@link Bundle}.
 */
public class SerializableNotification {

    private String  notificationKey;
    private int     iconId;
    private String  title;
    private String  text;
    private long    triggerAtTime;
    private String  channelId;
    private String  backgroundImageLink;
    /**
     * Filled once in the constructor; getBundle() returns this same instance, so a caller's
     * changes to it do not reach the fields.
     */
    private Bundle  bundle;

    /**
     * channelId comes before triggerAtTime in this parameter list, unlike the field order.
     */
    public SerializableNotification(String notificationKey, int iconId, String title, String text, String channelId,
            long triggerAtTime, String backgroundImageLink) {
        this.notificationKey = notificationKey;
        this.iconId = iconId;
        this.title = title;
        this.text = text;
        this.triggerAtTime = triggerAtTime;
        this.backgroundImageLink = backgroundImageLink;
        this.channelId = channelId;
        this.bundle = new Bundle();
        this.bundle.putInt("iconId", iconId);
        this.bundle.putLong("triggerAtTime", triggerAtTime);
        this.bundle.putString("channelId", channelId);
        this.bundle.putString("notificationKey", notificationKey);
        this.bundle.putString("title", title);
        this.bundle.putString("text", text);
        this.bundle.putString("backgroundImageLink", backgroundImageLink);
    }

    public String getChannelId() {
        return channelId;
    }

    /**
     * A missing key yields null for strings and 0 for the icon and trigger time. The image link is
     * resolved here: a link without "http", such as "img/a.png", gets the configured middleware
     * address prefixed, while a link containing it passes unchanged.
     */
    public static SerializableNotification fromBundle(Bundle bundle) {
        return new SerializableNotification(bundle.getString("notificationKey"), bundle.getInt("iconId"),
                bundle.getString("title"), bundle.getString("text"), bundle.getString("channelId"),
                bundle.getLong("triggerAtTime"), UrlResolver.resolveUrl(bundle.getString("backgroundImageLink")));
    }

    public String getNotificationKey() {
        return notificationKey;
    }

    public int getIconId() {
        return iconId;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public long getTriggerAtTime() {
        return triggerAtTime;
    }

    public String getBackgroundImageLink() {
        return backgroundImageLink;
    }

    public Bundle getBundle() {
        return bundle;
    }

    @Override
    public String toString() {
        return String.format("AndroidSerializableNotification [title: %s, key: %s, channelId: %s, trigger: %s]", title,
                notificationKey, channelId, new Date(triggerAtTime));
    }
}
