/*
 * Holds one YouTube search hit as Gson reads it. The nested classes mirror the JSON nesting:
 * id.videoId, snippet with title, description and publishedAt, and snippet.thumbnails.default.url.
 * Any key missing from the body leaves its field, or a whole nested object, null. Callers chaining
 * getters such as getSnippet().getThumbnails().getDefault().getUrl() must therefore check each
 * step.
 */
package tv.fenlebex.library.managers.search.impl.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One video hit of the YouTube Data API search: its id and its snippet.
 */
public class YoutubeSearchItem {

    @SerializedName("id")
    private Id id;

    @SerializedName("snippet")
    private Snippet snippet;

    public Id getId() {
        return id;
    }

    public Snippet getSnippet() {
        return snippet;
    }

    public static class Id {

        @SerializedName("videoId")
        private String videoId;

        public String getVideoId() {
            return videoId;
        }
    }

    public static class Snippet {

        @SerializedName("title")
        private String title;

        @SerializedName("description")
        private String description;

        /**
         * The Java field name differs from the JSON key publishedAt; Gson turns that text into the
         * Date.
         */
        @SerializedName("publishedAt")
        private Date publishDate;

        @SerializedName("thumbnails")
        private Thumbnails thumbnails;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public Date getPublishDate() {
            return publishDate;
        }

        public Thumbnails getThumbnails() {
            return thumbnails;
        }
    }

    public static class Thumbnails {

        /**
         * default is a Java keyword, so the field takes another name and the JSON key is mapped
         * here.
         */
        @SerializedName("default")
        private Thumbnail defaultThumbnail;

        public Thumbnail getDefault() {
            return defaultThumbnail;
        }
    }

    public static class Thumbnail {

        @SerializedName("url")
        private String url;

        public String getUrl() {
            return url;
        }
    }
}
