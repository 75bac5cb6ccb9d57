/*
 * Holds the summary form of a VOD item (id, title, content type, duration, featured flag, product
 * state, synopsis and two image links) and parcels it for passing between Android components.
 * writeToParcel and the Parcel constructor walk the nine fields in one shared order. Strings and
 * objects rely on writeString and writeValue for null handling, while featured uses a three-way
 * byte. CREATOR is the factory the Parcel framework calls to rebuild instances.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

import tv.fenlebex.library.managers.store.api.model.ProductState;
import tv.fenlebex.library.managers.vod.model.ContentType;

public class VodContentDto implements Parcelable
{
    private String id;
    private String title;
    private ContentType type;
    private int duration;
    private Boolean featured;
    private ProductState offer;
    private String synopsis;
    private String thumbnailUrl;
    private String imageUrl;

    /**
     * Stores each argument as given; featured and offer may be null.
     */
    public VodContentDto(String id, String title, ContentType type, int duration, Boolean featured, ProductState offer, String synopsis, String thumbnailUrl, String imageUrl)
    {
        this.id = id;
        this.title = title;
        this.type = type;
        this.duration = duration;
        this.featured = featured;
        this.offer = offer;
        this.synopsis = synopsis;
        this.thumbnailUrl = thumbnailUrl;
        this.imageUrl = imageUrl;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public ContentType getType() {
        return type;
    }

    public int getDuration()
    {
        return duration;
    }

    public ProductState getOffer()
    {
        return offer;
    }

    public String getSynopsis()
    {
        return synopsis;
    }

    public String getImageUrl()
    {
        return imageUrl;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order is the parcel layout and must match the reading constructor line for
        // line.
        dest.writeString(this.id);
        dest.writeString(this.title);
        dest.writeValue(this.type);
        dest.writeInt(this.duration);
        // 0x02 stands for null, 0x01 for true and 0x00 for false, so a missing flag is not read
        // back as false.
        if (this.featured == null)
        {
            dest.writeByte((byte) 0x02);
        }
        else
        {
            dest.writeByte((byte) (this.featured ? 0x01 : 0x00));
        }
        // writeValue records the type of offer, or a null marker, ahead of the value.
        dest.writeValue(this.offer);
        dest.writeString(this.synopsis);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.imageUrl);
    }

    protected VodContentDto(Parcel in)
    {
        this.id = in.readString();
        this.title = in.readString();
        this.type = (ContentType) in.readValue(ContentType.class.getClassLoader());
        this.duration = in.readInt();
        // Decodes the three-way byte: 0x02 gives null, 0x00 gives false and any other value gives
        // true.
        byte featuredVal = in.readByte();
        this.featured = featuredVal == 0x02 ? null : featuredVal != 0x00;
        // The class loader lets readValue resolve the type recorded for offer.
        this.offer = (ProductState) in.readValue(ProductState.class.getClassLoader());
        this.synopsis = in.readString();
        this.thumbnailUrl = in.readString();
        this.imageUrl = in.readString();
    }

    public static final Parcelable.Creator<VodContentDto> CREATOR = new Parcelable.Creator<VodContentDto>()
                                                                         {
                                                                             @Override
                                                                             public VodContentDto createFromParcel(Parcel source)
                                                                             {
                                                                                 return new VodContentDto(source);
                                                                             }

                                                                             @Override
                                                                             public VodContentDto[] newArray(int size)
                                                                             {
                                                                                 return new VodContentDto[size];
                                                                             }
                                                                         };
}
