/*
 * Product categories whose JSON names come from SerializedName, some of which differ from the
 * constant names. toParamString returns that same JSON name so that request parameters match what
 * Gson reads and writes.
 */
package tv.fenlebex.library.managers.store.api.model;

import com.google.gson.annotations.SerializedName;

public enum ProductType {
    @SerializedName(value = "on-demand")
    ON_DEMAND,

    @SerializedName(value = "live")
    LIVE,

    @SerializedName(value = "show-view")
    PAY_PER_VIEW,

    @SerializedName(value = "npvr-quota")
    NPVR_QUOTA,

    @SerializedName(value = "catch-up-tv-window")
    CATCH_UP_TV_WINDOW,

    @SerializedName(value = "bee-app")
    BEE_APP,

    @SerializedName(value = "permanent-recordings")
    PERMANENT_RECORDINGS,

    @SerializedName(value = "various")
    VARIOUS,
    ;

    /**
     * Reads the SerializedName of the constant's own field by reflection, so PAY_PER_VIEW gives
     * "show-view" rather than "pay-per-view". Only a failed field lookup falls through to
     * lower-casing the name and turning underscores into hyphens.
     */
    public String toParamString() {
        try{
            return ProductType.class.getDeclaredField(name()).getAnnotation(SerializedName.class).value();
        } catch (NoSuchFieldException e){
            e.printStackTrace();
        }
        return toString().toLowerCase().replaceAll("_", "-");
    }
}
