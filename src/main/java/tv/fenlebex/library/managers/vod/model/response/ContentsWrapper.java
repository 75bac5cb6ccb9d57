/*
 * Holds the content items attached to a category under the contents key; CategoryContentsMapper
 * maps them and treats a null list as empty.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.vod.model.detail.ContentDetail;

public class ContentsWrapper implements Serializable {
    @SerializedName("contents")
    private List<ContentDetail> contents = null;

    public List<ContentDetail> getContents() {
        return contents;
    }
}
