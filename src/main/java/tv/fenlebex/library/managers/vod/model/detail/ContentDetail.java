/*
 * Holds one VOD content item as Gson decodes it from JSON, each field bound to a JSON key by its
 * SerializedName. Wrapper types are used throughout, so a key missing from the JSON leaves its
 * field null, and the mappers decide which nulls they tolerate. The item nests its own purchase
 * info, media entries and further content items, so one reply can describe a collection together
 * with the videos inside it.
 */
package tv.fenlebex.library.managers.vod.model.detail;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

import tv.fenlebex.library.managers.vod.model.ContentType;

public class ContentDetail implements Serializable {
    @SerializedName("id")
    private String id;
    @SerializedName("type")
    private ContentType type;
    @SerializedName("title")
    private String title;
    @SerializedName("ageRating")
    private Integer ageRating;
    /**
     * The JSON key isFavorite fills the field favorite, and isNew below fills newItem; renaming a
     * field leaves the JSON binding intact, but changing the annotation does not.
     */
    @SerializedName("isFavorite")
    private Boolean favorite;
    @SerializedName("isNew")
    private Boolean newItem;
    @SerializedName("poster")
    private String poster;
    @SerializedName("background")
    private String background;
    @SerializedName("shareLink")
    private String shareLink;
    @SerializedName("description")
    private String description;
    @SerializedName("runtimeInMinutes")
    private Integer runtimeInMinutes;
    @SerializedName("year")
    private Integer year;
    @SerializedName("releaseDate")
    private String releaseDate;
    @SerializedName("metascore")
    private Float metascore;
    @SerializedName("tomatoRating")
    private Float tomatoRating;
    @SerializedName("directors")
    private List<String> directors = null;
    @SerializedName("cast")
    private List<String> cast = null;
    @SerializedName("writers")
    private List<String> writers = null;
    @SerializedName("countries")
    private List<String> countries = null;
    @SerializedName("genres")
    private List<String> genres = null;
    @SerializedName("userRating")
    private Double userRating;
    /**
     * Optional; ContentDetailsMapper reads rating and totalVotes only when this is present.
     */
    @SerializedName("imdb")
    private ImdbRating imdb;
    @SerializedName("contentInfoId")
    private String contentInfoId;
    /**
     * ContentMapper, and PurchaseInfoMapper through ContentDetailsMapper, dereference this without
     * a null check, so an item fed to those mappers needs it.
     */
    @SerializedName("purchaseInfo")
    private PurchaseInfo purchaseInfo;
    /**
     * Child items of this same type, which ContentDetailsMapper maps recursively; the null default
     * stays when the key is absent and turns into an empty list only after mapping.
     */
    @SerializedName("videos")
    private List<ContentDetail> videos = null;
    @SerializedName("medias")
    private List<MediaItem> medias = null;

    public String getId() {
        return id;
    }

    public ContentType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public Integer getAgeRating() {
        return ageRating;
    }

    public Boolean isFavorite() {
        return favorite;
    }

    public Boolean isNew() {
        return newItem;
    }

    public String getPoster() {
        return poster;
    }

    public String getBackground() {
        return background;
    }

    public String getShareLink() {
        return shareLink;
    }

    public String getDescription() {
        return description;
    }

    public Integer getRuntimeInMinutes() {
        return runtimeInMinutes;
    }

    public Integer getYear() {
        return year;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public Float getMetascore() {
        return metascore;
    }

    public Float getTomatoRating() {
        return tomatoRating;
    }

    public List<String> getDirectors() {
        return directors;
    }

    public List<String> getCast() {
        return cast;
    }

    public List<String> getWriters() {
        return writers;
    }

    public List<String> getCountries() {
        return countries;
    }

    public List<String> getGenres() {
        return genres;
    }

    public Double getUserRating() {
        return userRating;
    }

    public ImdbRating getImdb() {
        return imdb;
    }

    public String getContentInfoId() {
        return contentInfoId;
    }

    public PurchaseInfo getPurchaseInfo() {
        return purchaseInfo;
    }

    public List<ContentDetail> getVideos() {
        return videos;
    }

    public List<MediaItem> getMedias() {
        return medias;
    }
}
