/*
 * Describes one content item (id, title, poster address, age rating and an optional nested details
 * record), filled by Gson from JSON. The detail getters go through an empty record created on
 * demand, so they still work when the JSON had no details key. loadPoster asks ParentalControl
 * whether the age rating is restricted. It then hands either a themed parental-lock placeholder or
 * the cached poster image to the caller's callback.
 */
package tv.fenlebex.library.managers.store.api;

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

public class ContentInfo implements Serializable {

  @SerializedName("id")
  private String contentId = "";

  @SerializedName("title")
  private String title = "";

  @SerializedName("poster")
  private String poster = "";

  @SerializedName("ageRating")
  private int ageRating = 0;

  /**
   * Has no initializer, so it stays null when the JSON lacks the key until getOrCreateDetails
   * fills it.
   */
  @SerializedName("details")
  private ContentDetails details;

  /**
   * Creates an empty record the first time it is needed and keeps it, so the detail getters return
   * empty values instead of throwing.
   */
  private ContentDetails getOrCreateDetails() {
    if (details == null) {
      details = new ContentDetails();
    }
    return details;
  }

  /**
   * Ctor
   */
  public ContentInfo() {
    // -- Nothing to be done here
  }

  public String getContentId() {
    return contentId;
  }

  public String getTitle() {
    // Strips markup on each call and leaves the stored raw title unchanged; toString prints the
    // raw value.
    return MarkupStripper.stripMarkup(title);
  }

  public String getPoster() {
    return poster;
  }

  public int getAgeRating() {
    return ageRating;
  }

  public String getDirector(){
    return getOrCreateDetails().getDirector();
  }

  public ArrayList<String> getGenres(){
    return getOrCreateDetails().getGenres();
  }

  public String getActors(){ return getOrCreateDetails().getActors();}



  public void loadPoster(ImageView imageView, ImageCallback imageCallback) {
    if (ParentalControl.isRestrictedForAge(ageRating)) {
      // Age-restricted content shows a placeholder instead of its poster
      try {
        final BitmapDrawable bitmapDrawable =
          ThemeManager.getInstance().getThemedImage(ImageType.PARENTAL_LOCKED_PORTRAIT);
        // If there is no themed image, the callback is not invoked; the same holds when the lookup
        // throws, which is only logged.
        if (bitmapDrawable != null) {
          imageCallback.onLoaded(bitmapDrawable, imageView);
        }
      } catch (Exception e) {
        Logger.error("ContentInfo", e);
      }
    } else {
      ImageCache.getInstance().loadImage(getPoster(), ImageType.MOVIE_PORTRAIT, imageView, imageCallback);
    }
  }

  @Override
  public String toString() {
    return String.format("ContentInfo(id: %s, title: %s)", contentId, title);
  }
}
