/*
 * Middle layer of the content details reply, holding the single ContentDetail under the content
 * key.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

public class ContentResponse {
    @SerializedName("content")
    private ContentDetail content;

    public ContentDetail getContent() {
        return content;
    }
}
