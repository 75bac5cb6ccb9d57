/*
 * Holds one playable media entry of a VOD item (its id, purchase data, subtitle and audio language
 * codes, quality, availability flag and two lists of media resources) and moves it across an
 * Android Parcel. writeToParcel and the Parcel constructor share one fixed field order. Each
 * nullable list is preceded by a one-byte flag, so a null list and an empty list come back as
 * different values. CREATOR is the entry point the Parcel framework calls to rebuild instances.
 * getAudioLanguageNames turns stored language codes into display names with Apache Commons
 * LocaleUtils.
 */
package tv.fenlebex.library.managers.vod.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.LocaleUtils;

import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;
import tv.fenlebex.library.managers.vod.model.VideoQuality;

public class MediaDto implements Parcelable
{
    private final String                   mediaId;
    private final PurchaseInfoDto          purchaseInfo;

    private final List<String> subtitleLanguages;

    private final List<String> audioLanguages;

    private final VideoQuality             type;
    private final boolean                  available;
    private final List<MediaResource>      sources;
    private final List<MediaResource> previews;

    /**
     * Stores the references as given; the lists are not copied, so later changes made by the
     * caller show through the getters.
     */
    public MediaDto(String mediaId, PurchaseInfoDto purchaseInfo, List<String> subtitleLanguages, List<String> audioLanguages, VideoQuality type, boolean available, List<MediaResource> sources, List<MediaResource> previews)
    {
        this.mediaId = mediaId;
        this.purchaseInfo = purchaseInfo;
        this.subtitleLanguages = subtitleLanguages;
        this.audioLanguages = audioLanguages;
        this.type = type;
        this.available = available;
        this.sources = sources;
        this.previews = previews;
    }

    public final String getMediaId()
    {
        return mediaId;
    }

    public final PurchaseInfoDto getPurchaseInfo()
    {
        return purchaseInfo;
    }

    public final List<String> getSubtitleLanguages()
    {
        return subtitleLanguages;
    }

    public final List<String> getAudioLanguages()
    {
        return audioLanguages;
    }

    public final VideoQuality getType()
    {
        return type;
    }

    public final boolean isAvailable()
    {
        return available;
    }

    public final List<MediaResource> getSources()
    {
        return sources;
    }

    public final List<MediaResource> getPreviews()
    {
        return previews;
    }

    @Override
    public int describeContents()
    {
        // Zero means the parcelled data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The order of writes here is the wire format. The Parcel constructor reads in exactly
        // this sequence, so adding, removing or moving a field must change both places together.
        // writeValue also records the class of purchaseInfo, or a null marker, so that field needs
        // no separate flag byte.
        dest.writeString(this.mediaId);
        dest.writeValue(this.purchaseInfo);
        // Flag byte 0x00 means null and 0x01 means a list follows. An empty list is written as
        // 0x01 plus a size of zero and comes back as an empty list, not null.
        if (this.subtitleLanguages == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.subtitleLanguages);
        }
        if (this.audioLanguages == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.audioLanguages);
        }
        dest.writeValue(this.type);
        // Written as a single byte; the reader treats any nonzero byte as true.
        dest.writeByte((byte) (this.available ? 0x01 : 0x00));
        if (this.sources == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.sources);
        }
        if (this.previews == null)
        {
            dest.writeByte((byte) 0x00);
        }
        else
        {
            dest.writeByte((byte) 0x01);
            dest.writeList(this.previews);
        }
    }

    protected MediaDto(Parcel in)
    {
        this.mediaId = in.readString();
        // The class loader lets readValue resolve the class name that writeValue stored and find
        // its CREATOR.
        this.purchaseInfo = (PurchaseInfoDto) in.readValue(PurchaseInfoDto.class.getClassLoader());
        if (in.readByte() == 0x01)
        {
            this.subtitleLanguages = new ArrayList<String>();
            // readList appends into the given list, so the ArrayList must be created first; each
            // element is read back through readValue.
            in.readList(this.subtitleLanguages, String.class.getClassLoader());
        }
        else
        {
            this.subtitleLanguages = null;
        }
        if (in.readByte() == 0x01)
        {
            this.audioLanguages = new ArrayList<String>();
            in.readList(this.audioLanguages, String.class.getClassLoader());
        }
        else
        {
            this.audioLanguages = null;
        }
        this.type = (VideoQuality) in.readValue(VideoQuality.class.getClassLoader());
        this.available = in.readByte() != 0x00;
        if (in.readByte() == 0x01)
        {
            this.sources = new ArrayList<MediaResource>();
            in.readList(this.sources, MediaResource.class.getClassLoader());
        }
        else
        {
            this.sources = null;
        }
        if (in.readByte() == 0x01)
        {
            this.previews = new ArrayList<MediaResource>();
            in.readList(this.previews, MediaResource.class.getClassLoader());
        }
        else
        {
            this.previews = null;
        }
    }

    /**
     * The Parcel framework looks up this static field by name to rebuild instances; newArray
     * supplies typed arrays of the requested size.
     */
    public static final Parcelable.Creator<MediaDto> CREATOR = new Parcelable.Creator<MediaDto>()
                                                             {
                                                                 @Override
                                                                 public MediaDto createFromParcel(Parcel source)
                                                                 {
                                                                     return new MediaDto(source);
                                                                 }

                                                                 @Override
                                                                 public MediaDto[] newArray(int size)
                                                                 {
                                                                     return new MediaDto[size];
                                                                 }
                                                             };

    /**
     * Builds a new list on each call and returns it empty when the source list is null.
     * LocaleUtils.toLocale parses each code, and getDisplayLanguage names the language in the
     * device's default display locale. A code that LocaleUtils cannot parse throws, and the whole
     * call fails.
     */
    public ArrayList<String> getAudioLanguageNames() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (this.subtitleLanguages == null) return arrayList;

        for (String iso639_2 : this.subtitleLanguages) {
            Locale loc = LocaleUtils.toLocale(iso639_2);
            arrayList.add(loc.getDisplayLanguage());
        }

        return arrayList;
    }
}
