/*
 * Holds one promotional content entry filled from JSON by Gson, which maps each field through its
 * SerializedName key. The getters return title and description with markup stripped, and the other
 * getters return the raw image and link strings. The load methods pass an image address to the
 * shared ImageCache with the PROMOTION type.
 */
package tv.fenlebex.library.managers.content.api.contentlist.dto;

import android.text.TextUtils;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.text.MarkupStripper;

public class ContentItem implements Serializable {

    @SerializedName("id")
    private Long contentId;

    @SerializedName("title")
    private String title;

    /**
     * The JSON key "text" fills the description field, so a rename must keep the annotation value.
     */
    @SerializedName("text")
    private String description;

    @SerializedName("picture")
    private String picture;

    @SerializedName("hiResPicture")
    private String hiResPicture;

    @SerializedName("bannerWide")
    private String bannerWide;

    @SerializedName("bannerNarrow")
    private String bannerNarrow;

    @SerializedName("webPage")
    private String webPage;

    public Long getContentId() {
        return contentId;
    }

    public String getTitle() {
        // Markup is stripped on every call and the stored value stays as it came from JSON.
        return MarkupStripper.stripMarkup(title);
    }

    public String getDescription() {
        return MarkupStripper.stripMarkup(description);
    }

    public String getBannerWide() {
        return bannerWide;
    }

    public String getBannerNarrow() {
        return bannerNarrow;
    }

    public String getHiResPicture() {
        return hiResPicture;
    }

    public String getPicture() {
        return picture;
    }

    public String getWebPage() {
        return webPage;
    }

    // Prefers the high resolution picture and falls back to the normal one.
    public void loadPicture(ImageView imageView, ImageCallback imageCallback) {
        // TextUtils.isEmpty treats both null and an empty string as missing. If the high
        // resolution picture is absent, the plain picture is passed on even when it is empty as
        // well.
        if(!TextUtils.isEmpty(getHiResPicture())) {
            ImageCache.getInstance().loadImage(getHiResPicture(), ImageType.PROMOTION, imageView, imageCallback);
        } else {
            ImageCache.getInstance().loadImage(getPicture(), ImageType.PROMOTION, imageView, imageCallback);
        }
    }

    public void loadBannerWide(ImageView imageView, ImageCallback imageCallback) {
        // The banner loaders have no fallback and pass the stored address as it is.
        ImageCache.getInstance().loadImage(
                getBannerWide(), ImageType.PROMOTION, imageView, imageCallback);
    }

    public void loadBannerNarrow(ImageView imageView, ImageCallback imageCallback) {
        ImageCache.getInstance().loadImage(
                getBannerNarrow(), ImageType.PROMOTION, imageView, imageCallback);
    }
}
