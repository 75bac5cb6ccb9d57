/*
 * Holds a price as currency text, a display label and an optional amount, and serialises it to an
 * Android Parcel. CREATOR rebuilds it through the Parcel constructor, which reads the three values
 * in the order writeToParcel wrote them.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class PriceDto implements Parcelable
{
    private final String                   currency;
    private final String                   label;
    private final Float                    amount;

    public PriceDto(String currency, String label, Float amount)
    {
        this.currency = currency;
        this.label = label;
        this.amount = amount;
    }

    public final String getCurrency()
    {
        return currency;
    }

    /**
     * May return null when no amount was given, so callers must check before unboxing to float.
     */
    public final Float getAmount()
    {
        return amount;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.currency);
        dest.writeString(this.label);
        // 0x00 marks a missing amount; otherwise 0x01 is followed by the float. An amount of 0.0f
        // therefore comes back as 0.0f rather than null.
        if (this.amount == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeFloat(this.amount);
        }
    }

    protected PriceDto(Parcel in)
    {
        this.currency = in.readString();
        this.label = in.readString();
        // The flag byte must be read before the float, matching the write order; any byte other
        // than 0x00 is taken as present.
        if (in.readByte() == 0x00)
        {
            this.amount = null;
        }
        else
        {
            this.amount = in.readFloat();
        }
    }

    public static final Parcelable.Creator<PriceDto> CREATOR = new Parcelable.Creator<PriceDto>()
                                                             {
                                                                 @Override
                                                                 public PriceDto createFromParcel(Parcel source)
                                                                 {
                                                                     return new PriceDto(source);
                                                                 }

                                                                 @Override
                                                                 public PriceDto[] newArray(int size)
                                                                 {
                                                                     return new PriceDto[size];
                                                                 }
                                                             };
}
