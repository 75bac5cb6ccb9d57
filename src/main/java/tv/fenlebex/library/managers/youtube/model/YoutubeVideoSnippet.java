package tv.fenlebex.library.managers.youtube.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import tv.fenlebex.library.messages.Logger;

public class YoutubeVideoSnippet implements Serializable {

    private
    @SerializedName("title")
    String title;

    private
    @SerializedName("description")
    String description;

    private
    @SerializedName("publishedAt")
    String publishedAt;

    private
    @SerializedName("thumbnails")
    YoutubeThumbnails thumbnails;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public YoutubeThumbnails getThumbnails() {
        return thumbnails;
    }

    /**
     * The format requires milliseconds, so a timestamp without ".SSS" fails to parse; the error is
     * logged and null is returned. The trailing Z is matched as literal text, so the formatter's
     * time zone is set to UTC explicitly.
     */
    public Date getPublishedDate() {
        // A formatter is built per call, so no SimpleDateFormat state is shared between threads;
        // that class is not thread-safe.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return dateFormat.parse(publishedAt);
        } catch (ParseException e) {
            Logger.error("YoutubeVideoSnippetResult", e);
        }
        return null;
    }
}
