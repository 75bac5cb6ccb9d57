/*
 * Groups four optional price entries (rent and buy in money, rent and buy in points) and
 * serialises them to an Android Parcel as nested Parcelable values. Each entry goes through
 * writeValue and readValue in the same order, so the nested PriceDto and PayPointsDto classes do
 * their own field encoding.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class PriceInfoDto implements Parcelable
{
    private final PriceDto                 rentPrice;
    private final PriceDto                 buyPrice;
    private final PayPointsDto             rentPoints;
    private final PayPointsDto             buyPoints;

    public PriceInfoDto(PriceDto rentPrice, PriceDto buyPrice, PayPointsDto rentPoints, PayPointsDto buyPoints)
    {
        this.rentPrice = rentPrice;
        this.buyPrice = buyPrice;
        this.rentPoints = rentPoints;
        this.buyPoints = buyPoints;
    }

    public final PriceDto getRentPrice()
    {
        return rentPrice;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeValue stores a type marker and class name before each object, and a null entry
        // becomes a null marker, so no presence byte is needed here. The four writes must stay in
        // this order.
        dest.writeValue(this.rentPrice);
        dest.writeValue(this.buyPrice);
        dest.writeValue(this.rentPoints);
        dest.writeValue(this.buyPoints);
    }

    protected PriceInfoDto(Parcel in)
    {
        // Passing each class's loader lets readValue resolve the recorded class name and its
        // CREATOR. The cast fails if the parcel holds a different type at this position.
        this.rentPrice = (PriceDto) in.readValue(PriceDto.class.getClassLoader());
        this.buyPrice = (PriceDto) in.readValue(PriceDto.class.getClassLoader());
        this.rentPoints = (PayPointsDto) in.readValue(PayPointsDto.class.getClassLoader());
        this.buyPoints = (PayPointsDto) in.readValue(PayPointsDto.class.getClassLoader());
    }

    public static final Parcelable.Creator<PriceInfoDto> CREATOR = new Parcelable.Creator<PriceInfoDto>()
                                                                 {
                                                                     @Override
                                                                     public PriceInfoDto createFromParcel(Parcel source)
                                                                     {
                                                                         return new PriceInfoDto(source);
                                                                     }

                                                                     @Override
                                                                     public PriceInfoDto[] newArray(int size)
                                                                     {
                                                                         return new PriceInfoDto[size];
                                                                     }
                                                                 };
}
