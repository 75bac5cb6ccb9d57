/*
 * The abstract Gson base shared by available and purchased products, holding id, type, title,
 * items, poster URL and age rating. It also holds a client-side state. loadPoster decides what
 * image to show: if parental control locks the product, it hands the themed locked portrait
 * straight to the callback; otherwise it sends the poster URL to the image cache as a movie
 * portrait.
 */
package tv.fenlebex.library.managers.store.api.model;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.library.text.MarkupStripper;

public abstract class Product implements Serializable {
    @SerializedName(value = "id")
    private String id;

    @SerializedName(value = "type")
    private ProductType type;

    @SerializedName(value = "title")
    private String title;

    @SerializedName(value = "items")
    private ArrayList<ProductItem> items;

    @SerializedName(value = "poster")
    private String poster;

    /**
     * Defaults to 0, but explicit JSON null can still overwrite it, which getAgeRating maps back
     * to 0.
     */
    @SerializedName(value = "ageRating")
    private Integer ageRating = 0;

    /**
     * Starts as UNAVAILABLE unless a subclass or caller sets another state; PurchasedProduct sets
     * PURCHASED in its constructor.
     */
    private ProductState state = ProductState.UNAVAILABLE;

    public void setState(ProductState state) {
        this.state = state;
    }

    public ProductState getState() {
        return this.state;
    }

    public String getId() {
        return id;
    }

    /**
     * Markup is stripped on every call; the stored title keeps its raw form.
     */
    public String getTitle() {
        return MarkupStripper.stripMarkup(title);
    }

    public String getPoster() {
        return poster;
    }

    /**
     * In the locked branch the callback is skipped when no themed drawable exists, and any
     * exception is logged under the "StoreProduct" tag instead of being thrown.
     */
    public void loadPoster(ImageView imageView, ImageCallback imageCallback){
        if(ParentalControl.isContentLocked(this)) {
            try {
                BitmapDrawable lockedPosterDrawable = ThemeManager.getInstance().getThemedImage(ImageType.PARENTAL_LOCKED_PORTRAIT);
                if(lockedPosterDrawable != null) {
                    imageCallback.onLoaded(lockedPosterDrawable, imageView);
                }
            }catch (Exception e){
                Logger.error("StoreProduct", e);
            }
        } else {
            ImageCache.getInstance().loadImage(this.getPoster(), ImageType.MOVIE_PORTRAIT, imageView, imageCallback);
        }
    }

    public ProductType getType() {
        return type;
    }

    public Integer getAgeRating() {
        return ageRating == null ? 0 : ageRating;}

    public ArrayList<ProductItem> getItems() {
        return items;
    }

    /**
     * False for null items as well as for zero or several items.
     */
    public boolean hasSingleItem() {
        return items != null && items.size() == 1;
    }
}
