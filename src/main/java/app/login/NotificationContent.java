package app.login;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One language's text of a startup notification (an element of its "content" list).
 */
public class NotificationContent implements Serializable {

    @SerializedName("language")
    private String language;

    @SerializedName("text")
    private String text;

    public NotificationContent(String language, String text) {
        this.language = language;
        this.text = text;
    }

    public String getLanguage() {
        return language;
    }

    /** The text shown in the notification dialog. */
    public String getMessage() {
        return text;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return language + ": " + text;
    }
}
