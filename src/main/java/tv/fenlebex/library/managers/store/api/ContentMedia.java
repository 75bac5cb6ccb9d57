/*
 * Names one media item linked to a content item through contentInfoId, mapped by Gson. Id,
 * contentInfoId and name have no defaults and stay null when absent, so toString may print "null";
 * quality defaults to an empty string.
 */
package tv.fenlebex.library.managers.store.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ContentMedia implements Serializable {

  @SerializedName("id")
  private String id;

  @SerializedName("contentInfoId")
  private String contentInfoId;

  @SerializedName("name")
  private String name;

  @SerializedName("quality")
  private String quality = "";

  /**
   * Ctor
   */
  public ContentMedia() {
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return String.format("ContentMedia(id: %s, contentInfoId: %s, name: %s)", id, contentInfoId, name);
  }
}
