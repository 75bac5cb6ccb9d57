/*
 * Holds one guide entry, filled by Gson through the names in @SerializedName, by one of the two
 * constructors, or by setChannel. start and end are epoch milliseconds and duration is whole
 * minutes. When end is absent it is derived from start plus duration, so start must be set before
 * any time method is called. isAiring, hasStarted and isUpcoming compare against DateUtils3.now().
 * loadImage and canRecord consult the ThemeManager, ParentalControl, ImageCache and LicenseManager
 * singletons at call time, so their results can change without the object changing.
 */
package tv.fenlebex.library.managers.content.api.epg.json;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.channel.request.ContentSource;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.image.ThemeManager;
import tv.fenlebex.library.managers.license.api.LicenseType;
import tv.fenlebex.library.managers.license.impl.LicenseManager;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.ImageType;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;

public class Program implements Serializable {
    private boolean catchupAvailable;

    private Integer catchupDays;

    private UserChannel channel;

    @SerializedName("seriesInfo")
    private SeriesInfo seriesInfo;

    /**
     * Because a no-argument constructor exists, Gson runs it and this default stays when the JSON
     * carries no source. The first constructor also leaves it at MW.
     */
    private ContentSource source = ContentSource.MW;

    /**
     * Sets the guide fields directly; live and barred stay false and source stays MW.
     */
    public Program(String programId, String channelId, String description, int duration, String title,
                   String imageUrl, List<String> genres, boolean recordable, boolean replayable,
                   long start, long end, int ageRating) {
        this.programId = programId;
        this.channelId = channelId;
        this.description = description;
        this.duration = duration;
        this.title = title;
        this.imageUrl = imageUrl;
        this.genres = genres;
        this.recordable = recordable;
        this.replayable = replayable;
        this.start = start;
        this.end = end;
        this.ageRating = ageRating;
    }

    /**
     * Builds a program outside the JSON feed. Duration is derived from the times in whole minutes,
     * truncated, so start 0 and end 5,430,000 give 90. start and end are unboxed here, so either
     * being null throws NullPointerException. recordable is forced to false, which makes canRecord
     * false for such programs.
     */
    public Program(String programId, boolean isLive, Long start, Long end, String programTitle, String channelId, Integer ageRating, boolean isParentallyBlocked, String programDescription, ContentSource source) {
        this.live = isLive;
        this.title = programTitle;
        this.start = start;
        this.end = end;
        this.programId = programId;
        this.channelId = channelId;
        this.ageRating = ageRating;
        this.description = programDescription;
        this.recordable = false;
        this.barred = isParentallyBlocked;
        this.duration = (int) ((end - start) / (1000 * 60));
        this.source = source;
    }

    public boolean isCatchupAvailable() {
        return catchupAvailable;
    }

    public Integer getCatchupDays() {
        return catchupDays;
    }

    public boolean isReplayable() {
        return replayable;
    }

    /**
     * channel must be non-null: the field is assigned first and the following calls would then
     * throw. The two catch-up fields are filled from the channel here and nowhere else in this
     * class, so they stay false and null until this runs.
     */
    public void setChannel(UserChannel channel) {
        this.channel = channel;
        catchupAvailable = channel.isParentalHidden();
        catchupDays = channel.getAgeRating();
    }

    public Program() {
    }

    @SerializedName("id")
    private String programId;

    @SerializedName("channelId")
    private String channelId;

    @SerializedName("description")
    private String description;

    @SerializedName("duration")
    private int duration;

    @SerializedName("title")
    private String title;

    @SerializedName("imageUrl")
    private String imageUrl;

    @SerializedName("genres")
    private List<String> genres;

    @SerializedName("recordable")
    private boolean recordable;

    private boolean replayable;

    @SerializedName("start")
    private Long start;

    @SerializedName("end")
    private Long end;

    @SerializedName("ageRating")
    private Integer ageRating;

    @SerializedName("directors")
    private String directors;

    @SerializedName("actors")
    private String actors;

    @SerializedName("countries")
    private List<String> countries;

    @SerializedName("year")
    private String year;

    private boolean live;

    @SerializedName("barred")
    private boolean barred;

    public String getDescription() {
        return description;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * duration is in minutes, so 90 becomes 5,400 seconds; getDurationMillis and computeEndMillis
     * build on this.
     */
    public int getDurationSeconds() {
        return getDuration() * 60;
    }

    /**
     * Prefers the explicit end; without one, the end is start plus duration, as in
     * computeEndMillis.
     */
    public Date getEndDate() {
        if (end != null) {
            return new Date(end);
        }
        return new Date(computeEndMillis());
    }

    public long getEndMillis() {
        if (end != null) {
            return end;
        }
        return computeEndMillis();
    }

    /**
     * Unboxes start, so a null start throws. With start 1,000,000 and duration 30 the result is
     * 1,000,000 + 1,800,000 = 2,800,000. The multiplication is done in int before being added to
     * the long.
     */
    private long computeEndMillis() {
        return start + (getDurationSeconds() * 1000);
    }

    public String getTitle() {
        // Never returns null; a missing title becomes an empty string.
        return (title == null ? "" : title);
    }

    /**
     * start is a Long, so a program without a start throws NullPointerException here and in
     * getStartMillis.
     */
    public Date getStartDate() {
        return new Date(start);
    }

    public long getStartMillis() {
        return start;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * An empty URL counts as no image.
     */
    public boolean hasImage() {
        return imageUrl != null && imageUrl.length() > 0;
    }

    public void loadImage(View view, ImageCallback imageCallback) {
        // The "epg-images" theme value decides whether program images are shown instead of the channel icon
        boolean epgEnabled;
        try {
            // The theme value is read as a string and parsed. Any non-zero number enables program
            // images, while a missing or non-numeric value lands in the catch and disables them.
            int value = Integer.parseInt(ThemeManager.getInstance().get("epg-images", String.class));
            epgEnabled = value != 0;
        } catch (Exception ex) {
            Logger.error(String.format(Locale.US, "Exception while parsing theme value for %s : %s", "epg-images", ex.getMessage()));
            epgEnabled = false;
        }

        // With program images disabled but no channel attached, control falls to the else branch
        // and still loads the program image or the locked placeholder.
        if (!epgEnabled && channel != null) {
            channel.loadIcon(view, imageCallback);
        } else {
            // Locked content shows the placeholder image instead of its own
            if (ParentalControl.isContentLocked(this, channelId) || ParentalControl.isLockedByName(channelId)) {
                BitmapDrawable lockedImage;
                try {
                    lockedImage = ThemeManager.getInstance().getThemedImage(ImageType.PARENTAL_LOCKED_LANDSCAPE);
                    if (lockedImage != null) {
                        // An ImageView target gets the two-argument callback so the image is bound
                        // to it; any other view, or null, gets the image alone. A null placeholder
                        // means the callback is never invoked.
                        if (view != null && view instanceof ImageView) {
                            imageCallback.onLoaded(lockedImage, (ImageView) view);
                        } else {
                            imageCallback.onLoaded(lockedImage);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("Program", ex);
                }
            } else {
                // The URL goes to the cache as is, even when hasImage would be false.
                ImageCache.getInstance().loadImage(this.getImageUrl(), ImageType.PROGRAM_LANDSCAPE, view, imageCallback);
            }
        }
    }

    public String getProgramId() {
        return programId;
    }

    public String getChannelId() {
        return channelId;
    }

    public Integer getAgeRating() {
        return ageRating;
    }

    public boolean canRecord() {
        boolean mayRecord;
        try {
            // A failing license lookup is logged and treated as no license, so recording is
            // refused instead of the error propagating.
            mayRecord = LicenseManager.getInstance().hasLicense(LicenseType.EPGPVR);
        } catch (Exception ex) {
            Logger.error("Program", "error retrieving license status for EPG_PVR, assuming user doesn't have license for program recordings");
            mayRecord = false;
        }

        // All three must hold: the EPGPVR license, the recordable flag from the feed, and not
        // barred.
        return mayRecord && recordable && !barred;
    }

    public List<String> getGenres() {
        return genres;
    }

    public boolean isBarred() {
        return barred;
    }

    public boolean isAiring() {
        Date now = DateUtils3.now();
        // Half-open window: true from exactly the start up to but not including the end. With
        // start 1,000 and end 2,000, now 1,000 is airing and now 2,000 is not.
        return (now.equals(getStartDate()) || now.after(getStartDate())) && now.before(getEndDate());
    }

    public boolean hasStarted() {
        // Strictly after start, so at the exact start instant isAiring is true while hasStarted is
        // false.
        return DateUtils3.now().after(getStartDate());
    }

    public boolean isUpcoming() {
        return DateUtils3.now().before(getStartDate());
    }

    @Override
    public String toString() {
        try {
            // A null start or source makes formatting throw. The catch logs it and returns a fixed
            // message, so printing a program does not throw.
            return String.format("Program [title: %s, channelId: %s, start: %d, end: %d, source: %s]", this.title, this.channelId, this.getStartMillis(), this.getEndMillis(), source.toString());
        } catch (Exception ex) {
            Logger.error("Program", "Program to string failed", ex);
            return "exception while returning program as string";
        }
    }

    public boolean isLive() {
        return live;
    }

    public ContentSource getSource() {
        return source;
    }

    public SeriesInfo getSeriesInfo() {
        return seriesInfo;
    }

    public int getDurationMillis() {
        // Computed in int: 90 minutes give 5,400,000.
        return getDurationSeconds() * 1000;
    }

    /**
     * Appends each item with a trailing comma, then cuts the last one, so ["Drama", "Comedy"]
     * gives "Drama,Comedy" with no spaces. A null or empty list gives an empty string.
     */
    private String joinWithCommas(List<String> toJoin) {
        String result = "";

        if (toJoin != null && toJoin.size() != 0) {
            for (String item : toJoin) {
                result += item + ",";
            }

            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    public String getGenresText() {
        return joinWithCommas(getGenres());
    }

    public String getDirectors() {
        return directors;
    }

    public String getActors() {
        return actors;
    }

    public List<String> getCountries() {
        return countries;
    }

    public String getYear() {
        return year;
    }

    public boolean hasEnded() {
        // Uses new Date() rather than DateUtils3.now(), so it follows the system clock while the
        // other time checks follow DateUtils3.
        return getEndDate().before(new Date());
    }
}
