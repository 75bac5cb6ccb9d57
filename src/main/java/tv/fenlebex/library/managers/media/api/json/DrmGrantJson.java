/*
 * Gson-mapped wrapper whose "data" array carries DrmVerimatrix entries; only the first entry is
 * exposed, through getDrmVerimatrix, which toString also uses.
 */
package tv.fenlebex.library.managers.media.api.json;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Locale;

public class DrmGrantJson implements Serializable {

    @SerializedName("data")
    private DrmGrantVerimatrixJsons[] data;

    public DrmVerimatrix getDrmVerimatrix() {
        // A missing or empty array yields null instead of an index error, and toString then prints
        // "null".
        if (data == null || data.length == 0)
            return null;

        return data[0].DRM_VERIMATRIX;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "DrmGrantJson [DrmGrantVerimatrixJsons: %s]", getDrmVerimatrix() != null ? getDrmVerimatrix().toString() : "null");
    }

    private class DrmGrantVerimatrixJsons implements Serializable {
        private DrmVerimatrix DRM_VERIMATRIX;
    }

}
