/*
 * Carries a code, a label and an optional points value, and serialises them to an Android Parcel
 * for passing between components. The Parcel constructor, reached through CREATOR, reads the same
 * three values back in the order writeToParcel wrote them.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class PayPointsDto implements Parcelable
{
    private final String                   code;
    private final String                   label;
    /**
     * Boxed so it can be absent; null stays distinct from 0 across parcelling.
     */
    private final Float                    points;

    public PayPointsDto(String code, String label, Float points)
    {
        this.code = code;
        this.label = label;
        this.points = points;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.code);
        dest.writeString(this.label);
        // A presence byte precedes the float. Null writes only 0x00, while 2.5f writes 0x01
        // followed by the float, and the reader checks that byte before reading any float.
        if (this.points == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeFloat(this.points);
        }
    }

    protected PayPointsDto(Parcel in)
    {
        // Reads must match writeToParcel step for step; readString returns null where a null
        // string was written.
        this.code = in.readString();
        this.label = in.readString();
        if (in.readByte() == 0x00)
        {
            this.points = null;
        }
        else
        {
            this.points = in.readFloat();
        }
    }

    public static final Parcelable.Creator<PayPointsDto> CREATOR = new Parcelable.Creator<PayPointsDto>()
                                                                 {
                                                                     @Override
                                                                     public PayPointsDto createFromParcel(Parcel source)
                                                                     {
                                                                         return new PayPointsDto(source);
                                                                     }

                                                                     @Override
                                                                     public PayPointsDto[] newArray(int size)
                                                                     {
                                                                         return new PayPointsDto[size];
                                                                     }
                                                                 };
}
