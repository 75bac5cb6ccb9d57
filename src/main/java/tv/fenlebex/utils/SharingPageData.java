/*
 * Carries a page source type and a page key as a Parcelable; writeToParcel(...) and the Parcel
 * constructor must handle the two fields in the same order.
 */
package tv.fenlebex.utils;

import android.os.Parcel;
import android.os.Parcelable;

import tv.fenlebex.library.managers.content.api.PageSourceType;

public class SharingPageData implements Parcelable {

    private PageSourceType type;
    private String pageKey;

    public SharingPageData(PageSourceType type, String pageKey) {
        this.type = type;
        this.pageKey = pageKey;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The enum is stored by ordinal, with -1 for null, so reading it back with
        // values()[ordinal] relies on PageSourceType keeping the same constant order on both
        // sides; ordinal 2, for example, maps back to the third constant.
        dest.writeInt(this.type == null ? -1 : this.type.ordinal());
        dest.writeString(this.pageKey);
    }

    protected SharingPageData(Parcel in) {
        int tmpType = in.readInt();
        this.type = tmpType == -1 ? null : PageSourceType.values()[tmpType];
        this.pageKey = in.readString();
    }

    public static final Parcelable.Creator<SharingPageData> CREATOR = new Parcelable.Creator<SharingPageData>() {
        @Override
        public SharingPageData createFromParcel(Parcel source) {
            return new SharingPageData(source);
        }

        @Override
        public SharingPageData[] newArray(int size) {
            return new SharingPageData[size];
        }
    };

    public PageSourceType getType() {
        return type;
    }

    public String getPageKey() {
        return pageKey;
    }
}
