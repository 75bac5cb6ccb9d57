package tv.fenlebex.broadcast;

import android.content.Intent;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Base of the actions offered on a notification. The action id travels in the "UserAction" extra,
 * which NotificationActionReceiver switches on.
 */
public abstract class NotificationAction implements Serializable {

    @SerializedName("actionId")
    private int actionId;

    public NotificationAction(int actionId) {
        this.actionId = actionId;
    }

    public int getActionId() {
        return actionId;
    }

    /**
     * Writes the action id into the given intent and returns it.
     */
    public Intent toIntent(Intent intent) {
        intent.putExtra("UserAction", actionId);
        return intent;
    }

    /**
     * @return The label of the notification button
     */
    public abstract String getActionText();
}
