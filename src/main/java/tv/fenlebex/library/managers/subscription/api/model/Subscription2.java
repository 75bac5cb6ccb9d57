/*
 * Holds one subscription as Gson reads it from JSON, with the keys given by the SerializedName
 * annotations, and implements Serializable. It has getters but no setters, so its values come only
 * from deserialization. The poster link has no getter; loadPoster hands it to the shared
 * ImageCache as a SUBSCRIPTION_POSTER image for the given view and callback.
 */
package tv.fenlebex.library.managers.subscription.api.model;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.store.api.model.PriceOffer;
import tv.fenlebex.library.messages.ImageType;

public class Subscription2 implements Serializable {

    @SerializedName("id")
    private String id;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    @SerializedName("isPrivate")
    private boolean isPrivate;

    @SerializedName("type")
    private SubscriptionType type;

    @SerializedName("poster")
    private String poster;

    @SerializedName("purchaseInfo")
    private PriceOffer purchaseInfo;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isPrivate() {
        return isPrivate;
    }

    public SubscriptionType getType() {
        return type;
    }

    public void loadPoster(ImageView imageView, ImageCallback imageCallback) {
        ImageCache.getInstance().loadImage(poster, ImageType.SUBSCRIPTION_POSTER, imageView, imageCallback);
    }

    public PriceOffer getPurchaseInfo() {
        return purchaseInfo;
    }
}
