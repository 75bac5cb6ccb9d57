/*
 * Carries the full detail record of one VOD item (text, artwork links, numbers, people and tag
 * lists, purchase data, related items and media entries) and writes it into an Android Parcel for
 * passing between components. writeToParcel uses three encodings. writeString and writeValue
 * handle values that carry their own null handling, a three-way byte encodes each Boolean flag,
 * and a 0x00/0x01 presence byte precedes each boxed number or list. relatedContents holds more
 * instances of this same class and mediaList holds MediaDto entries, so one write serialises the
 * nested records too. CREATOR rebuilds an instance through the Parcel constructor.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import tv.fenlebex.library.managers.vod.model.ContentType;

public class VodContentDetailsDto implements Parcelable
{
    /**
     * All fields are non-final, but only the two constructors assign them.
     */
    private String id;
    private String title;
    private ContentType type;
    /**
     * Primitive, so it always has a value and is written with a bare writeInt, with no flag byte.
     */
    private int duration;
    /**
     * The boxed Booleans here have three states (true, false and null), each mapped to its own
     * byte when parcelled.
     */
    private Boolean featured;
    private Boolean exclusive;
    private String description;
    private String posterUrl;
    private String backdropUrl;
    private String genre;
    private Integer year;
    private Integer episodeNumber;
    private String rating;
    private Float popularity;
    private Float averageRating;
    private List<String> cast;
    private List<String> directors;
    private List<String> writers;
    private List<String> tags;
    private List<String> languages;
    private Double budget;
    private Double score;
    private Integer sortOrder;
    private String externalUrl;

    private PurchaseInfoDto purchaseInfo;
    /**
     * Items of this same class; each is parcelled together with its own nested lists.
     */
    private List<VodContentDetailsDto> relatedContents;
    private List<MediaDto> mediaList;


    /**
     * Arguments are stored as given, in the same order as the fields. Nothing is copied or
     * validated, so any object or boxed value may be null.
     */
    public VodContentDetailsDto(String id, String title, ContentType type, int duration, Boolean featured, Boolean exclusive, String description, String posterUrl, String backdropUrl, String genre, Integer year, Integer episodeNumber, String rating, Float popularity, Float averageRating, List<String> cast, List<String> directors, List<String> writers, List<String> tags, List<String> languages, Double budget, Double score, Integer sortOrder, String externalUrl, PurchaseInfoDto purchaseInfo, List<VodContentDetailsDto> relatedContents, List<MediaDto> mediaList)
    {
        this.id = id;
        this.title = title;
        this.type = type;
        this.duration = duration;
        this.featured = featured;
        this.exclusive = exclusive;
        this.description = description;
        this.posterUrl = posterUrl;
        this.backdropUrl = backdropUrl;
        this.genre = genre;
        this.year = year;
        this.episodeNumber = episodeNumber;
        this.rating = rating;
        this.popularity = popularity;
        this.averageRating = averageRating;
        this.cast = cast;
        this.directors = directors;
        this.writers = writers;
        this.tags = tags;
        this.languages = languages;
        this.budget = budget;
        this.score = score;
        this.sortOrder = sortOrder;
        this.externalUrl = externalUrl;
        this.purchaseInfo = purchaseInfo;
        this.relatedContents = relatedContents;
        this.mediaList = mediaList;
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

    public int getDuration() {
        return duration;
    }

    /**
     * Returns null when the flag was never set; unboxing it directly would throw.
     */
    public Boolean getFeatured() {
        return featured;
    }

    public String getDescription() {
        return description;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getGenre() {
        return genre;
    }

    public Integer getYear() {
        return year;
    }

    public Integer getEpisodeNumber() {
        return episodeNumber;
    }

    public Float getAverageRating() {
        return averageRating;
    }

    public List<String> getCast() {
        return cast;
    }

    public List<String> getDirectors() {
        return directors;
    }

    public List<String> getLanguages() {
        return languages;
    }

    public Double getScore() {
        return score;
    }

    public String getExternalUrl() {
        return externalUrl;
    }

    public PurchaseInfoDto getPurchaseInfo()
    {
        return purchaseInfo;
    }

    public List<VodContentDetailsDto> getRelatedContents()
    {
        return relatedContents;
    }

    public List<MediaDto> getMediaList()
    {
        return mediaList;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The field order below is the parcel layout. The reading constructor must consume the
        // same values in the same sequence, so any change here goes in both places.
        dest.writeString(this.id);
        dest.writeString(this.title);
        // writeValue stores the type along with the value, or a null marker.
        dest.writeValue(this.type);
        dest.writeInt(this.duration);
        // Tri-state byte. For example, featured = false writes 0x00, true writes 0x01 and null
        // writes 0x02; on reading, 0x00 gives false, 0x02 gives null and any other byte gives
        // true.
        if (this.featured == null)
        {
            dest.writeByte((byte) 0x02);
        }
        else
        {
            dest.writeByte((byte) (this.featured ? 0x01 : 0x00));
        }
        if (this.exclusive == null)
        {
            dest.writeByte((byte) 0x02);
        }
        else
        {
            dest.writeByte((byte) (this.exclusive ? 0x01 : 0x00));
        }
        dest.writeString(this.description);
        dest.writeString(this.posterUrl);
        dest.writeString(this.backdropUrl);
        dest.writeString(this.genre);
        // Boxed numbers use a presence byte. episodeNumber = 3 writes 0x01 then the int 3, while
        // null writes only 0x00 and no int, so the reader must check the byte before reading.
        if (this.year == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeInt(this.year);
        }
        if (this.episodeNumber == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeInt(this.episodeNumber);
        }
        dest.writeString(this.rating);
        if (this.popularity == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeFloat(this.popularity);
        }
        if (this.averageRating == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeFloat(this.averageRating);
        }
        // Lists use the same flag; writeList then stores the size and each element through
        // writeValue.
        if (this.cast == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.cast);
        }
        if (this.directors == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.directors);
        }
        if (this.writers == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.writers);
        }
        if (this.tags == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.tags);
        }
        if (this.languages == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.languages);
        }
        if (this.budget == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeDouble(this.budget);
        }
        if (this.score == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeDouble(this.score);
        }
        if (this.sortOrder == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeInt(this.sortOrder);
        }
        dest.writeString(this.externalUrl);
        // writeValue parcels the nested PurchaseInfoDto with its own price tree, or writes a null
        // marker.
        dest.writeValue(this.purchaseInfo);
        // Each related item runs this same method, so the parcel grows with every nested level of
        // related items and their media lists.
        if (this.relatedContents == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.relatedContents);
        }
        if (this.mediaList == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.mediaList);
        }
    }

    protected VodContentDetailsDto(Parcel in)
    {
        this.id = in.readString();
        this.title = in.readString();
        this.type = (ContentType) in.readValue(ContentType.class.getClassLoader());
        this.duration = in.readInt();
        // 0x02 marks a null Boolean, see writeToParcel
        byte featuredVal = in.readByte();
        // featured must be decoded before exclusive, matching the order in which they were
        // written.
        this.featured = featuredVal == 0x02 ? null : featuredVal != 0x00;
        byte exclusiveVal = in.readByte();
        this.exclusive = exclusiveVal == 0x02 ? null : exclusiveVal != 0x00;
        this.description = in.readString();
        this.posterUrl = in.readString();
        this.backdropUrl = in.readString();
        this.genre = in.readString();
        // A 0x00 flag means no int follows; reading an int anyway would shift every later field.
        if (in.readByte() == 0x00)
        {
            this.year = null;
        }
        else
        {
            this.year = in.readInt();
        }
        if (in.readByte() == 0x00)
        {
            this.episodeNumber = null;
        }
        else
        {
            this.episodeNumber = in.readInt();
        }
        this.rating = in.readString();
        if (in.readByte() == 0x00)
        {
            this.popularity = null;
        }
        else
        {
            this.popularity = in.readFloat();
        }
        if (in.readByte() == 0x00)
        {
            this.averageRating = null;
        }
        else
        {
            this.averageRating = in.readFloat();
        }
        this.cast = in.createStringArrayList();
        this.directors = in.createStringArrayList();
        this.writers = in.createStringArrayList();
        this.tags = in.createStringArrayList();
        this.languages = in.createStringArrayList();
        if (in.readByte() == 0x00)
        {
            this.budget = null;
        }
        else
        {
            this.budget = in.readDouble();
        }
        if (in.readByte() == 0x00)
        {
            this.score = null;
        }
        else
        {
            this.score = in.readDouble();
        }
        if (in.readByte() == 0x00)
        {
            this.sortOrder = null;
        }
        else
        {
            this.sortOrder = in.readInt();
        }
        this.externalUrl = in.readString();

        this.relatedContents = in.createTypedArrayList(VodContentDetailsDto.CREATOR);
        this.mediaList = in.createTypedArrayList(MediaDto.CREATOR);
    }

    /**
     * The Parcel framework looks up this static field by name to rebuild instances; newArray
     * supplies typed arrays of a given size.
     */
    public static final Parcelable.Creator<VodContentDetailsDto> CREATOR = new Parcelable.Creator<VodContentDetailsDto>()
                                                                         {
                                                                             @Override
                                                                             public VodContentDetailsDto createFromParcel(Parcel source)
                                                                             {
                                                                                 return new VodContentDetailsDto(source);
                                                                             }

                                                                             @Override
                                                                             public VodContentDetailsDto[] newArray(int size)
                                                                             {
                                                                                 return new VodContentDetailsDto[size];
                                                                             }
                                                                         };
}
