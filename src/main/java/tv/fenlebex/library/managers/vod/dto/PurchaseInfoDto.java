/*
 * Describes the purchase terms of an offer: its id, product state, nested price data, and three
 * string lists of countries, blocked countries and codes. writeToParcel writes them in a fixed
 * order, using writeValue for the two objects and a flag byte before each list. The Parcel
 * constructor, used by CREATOR, reads back the same sequence, so a null list stays null and an
 * empty list stays empty. The nested PriceInfoDto in turn carries PriceDto and PayPointsDto
 * entries, so one call here serialises the whole price tree.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.store.api.model.ProductState;

public class PurchaseInfoDto implements Parcelable
{
    private final String                   offerId;
    private final ProductState                      offer;
    private final PriceInfoDto             prices;
    private final List<String>             countries;
    private final List<String>             blockedCountries;
    private final List<String>             codes;

    /**
     * Keeps the caller's list references as they are, without copying.
     */
    public PurchaseInfoDto(String offerId, ProductState offer, PriceInfoDto prices, List<String> countries, List<String> blockedCountries, List<String> codes)
    {
        this.offerId = offerId;
        this.offer = offer;
        this.prices = prices;
        this.countries = countries;
        this.blockedCountries = blockedCountries;
        this.codes = codes;
    }

    public final String getOfferId()
    {
        return offerId;
    }

    public final ProductState getOffer()
    {
        return offer;
    }

    public final PriceInfoDto getPrices()
    {
        return prices;
    }

    public final List<String> getCountries()
    {
        return countries;
    }

    public final List<String> getBlockedCountries()
    {
        return blockedCountries;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(this.offerId);
        // writeValue records each value's type along with it, and a null marker for null, so offer
        // and prices need no flag bytes of their own.
        dest.writeValue(this.offer);
        dest.writeValue(this.prices);
        // For each list, 0x00 means null and 0x01 means writeList follows. For example, countries
        // = [] writes 0x01 then a size of 0, while blockedCountries = null writes just 0x00.
        if (this.countries == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.countries);
        }
        if (this.blockedCountries == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.blockedCountries);
        }
        if (this.codes == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.codes);
        }
    }

    protected PurchaseInfoDto(Parcel in)
    {
        this.offerId = in.readString();
        // readValue uses the given class loader to resolve the type recorded by writeValue; a
        // value in the wrong position makes the cast fail.
        this.offer = (ProductState) in.readValue(ProductState.class.getClassLoader());
        this.prices = (PriceInfoDto) in.readValue(PriceInfoDto.class.getClassLoader());
        // The list must exist before readList, which appends into it; the flag bytes are read in
        // the same list order as they were written.
        if (in.readByte() == 0x01)
        {
            this.countries = new ArrayList<String>();
            in.readList(this.countries, String.class.getClassLoader());
        }
        else
        {
            this.countries = null;
        }
        if (in.readByte() == 0x01)
        {
            this.blockedCountries = new ArrayList<String>();
            in.readList(this.blockedCountries, String.class.getClassLoader());
        }
        else
        {
            this.blockedCountries = null;
        }
        if (in.readByte() == 0x01)
        {
            this.codes = new ArrayList<String>();
            in.readList(this.codes, String.class.getClassLoader());
        }
        else
        {
            this.codes = null;
        }
    }

    public static final Parcelable.Creator<PurchaseInfoDto> CREATOR = new Parcelable.Creator<PurchaseInfoDto>()
                                                                 {
                                                                     @Override
                                                                     public PurchaseInfoDto createFromParcel(Parcel source)
                                                                     {
                                                                         return new PurchaseInfoDto(source);
                                                                     }

                                                                     @Override
                                                                     public PurchaseInfoDto[] newArray(int size)
                                                                     {
                                                                         return new PurchaseInfoDto[size];
                                                                     }
                                                                 };
}
