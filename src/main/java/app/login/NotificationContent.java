package app.login;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One language's text of a startup notification (an element of its "content" list).
 */
public class NotificationContent implements Serializable {

    @SerializedName("language")
    private String language;

    @SerializedName("message")
    private String message;

    public NotificationContent(String language, String message) {
        this.language = language;
        this.message = message;
    }

    public String getLanguage() {
        return language;
    }

    /** The text shown in the notification dialog. */
    public String getMessage() {
        return message;
    }

    public String getText() {
        return message;
    }

    @Override
    public String toString() {
        return language + ": " + message;
    }
}
