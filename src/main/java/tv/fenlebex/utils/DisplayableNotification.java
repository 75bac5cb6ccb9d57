/*
 * Bundles a notification's parts: its key, icon id, title, text, image URL, action list and tap
 * PendingIntent. All seven fields are final and set once in the constructor, and each getter
 * returns its field as is. The actions list is kept by reference, so later changes to it by the
 * caller or any reader show through this object.
 */
package tv.fenlebex.utils;

import android.app.PendingIntent;

import androidx.core.app.NotificationCompat;

import java.util.ArrayList;

/**
 * A notification ready to be shown: its texts, icon, image, actions and the intent a tap sends.
 */
public class DisplayableNotification {

    private final String notificationKey;
    private final int iconId;
    private final String title;
    private final String text;
    private final String imageUrl;
    private final ArrayList<NotificationCompat.Action> actions;
    private final PendingIntent intent;

    /**
     * Stores every argument unchanged; nothing is checked, so null values pass through to the
     * getters.
     */
    public DisplayableNotification(String notificationKey, int iconId, String title, String text, String imageUrl,
            ArrayList<NotificationCompat.Action> actions, PendingIntent intent) {
        this.notificationKey = notificationKey;
        this.iconId = iconId;
        this.title = title;
        this.text = text;
        this.imageUrl = imageUrl;
        this.actions = actions;
        this.intent = intent;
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

    public String getImageUrl() {
        return imageUrl;
    }

    public ArrayList<NotificationCompat.Action> getActions() {
        return actions;
    }

    public PendingIntent getIntent() {
        return intent;
    }
}
