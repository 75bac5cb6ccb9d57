/*
 * Top of the library reply, listing the root categories under the categories key; the list stays
 * null when the key is absent.
 */
package tv.fenlebex.library.managers.vod.model.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class VodLibrary implements Serializable {

    @SerializedName("categories")
    private List<VodCategory> categories = null;

    public List<VodCategory> getCategories() {
        return categories;
    }
}
