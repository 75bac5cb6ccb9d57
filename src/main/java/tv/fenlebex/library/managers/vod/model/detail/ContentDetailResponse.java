/*
 * Outermost wrapper of a content details reply, shaped as data, then content, then the item
 * itself.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

public class ContentDetailResponse {
    @SerializedName("data")
    private ContentResponse data;

    public ContentResponse getData() {
        return data;
    }
}
