/*
 * Maps image roles to theme attribute ids, so the default or locked-content image is whatever
 * drawable the current theme assigns to that attribute. The second group holds aliases that reuse
 * the base values.
 */
package tv.fenlebex.library.messages;

import tv.fenlebex.library.R;

public class ImageType {
    /**
     * These are R.attr ids, not drawable ids, and must be resolved against a theme before use.
     */
    public static final int AVATAR = R.attr.default_image_avatar;
    public static final int PROGRAM_PORTRAIT = R.attr.default_image_program_portrait;
    public static final int PROGRAM_LANDSCAPE = R.attr.default_image_program_landscape;
    public static final int CHANNEL_ICON = R.attr.default_image_channel_icon;
    public static final int MOVIE_PORTRAIT = R.attr.default_image_movie_portrait;
    public static final int MOVIE_LANDSCAPE = R.attr.default_image_movie_landscape;
    /**
     * An alias has the same value as its base, so comparisons cannot tell PORTRAIT from
     * PROGRAM_PORTRAIT, or any other alias from its base.
     */
    public static final int PORTRAIT = PROGRAM_PORTRAIT;
    public static final int LANDSCAPE = PROGRAM_LANDSCAPE;
    public static final int PROMOTION = R.attr.default_image_promotion;
    public static final int PARENTAL_LOCKED_PORTRAIT = R.attr.parental_locked_portrait;
    public static final int PARENTAL_LOCKED_LANDSCAPE = R.attr.parental_locked_landscape;
    public static final int SUBSCRIPTION = R.attr.default_image_subscription;
    // Names the screens use for the same default images.
    public static final int POSTER = MOVIE_PORTRAIT;
    public static final int DEFAULT_POSTER = MOVIE_PORTRAIT;
    public static final int POSTER_PLACEHOLDER = MOVIE_PORTRAIT;
    public static final int CONTENT = MOVIE_PORTRAIT;
    public static final int YOUTUBE_THUMBNAIL = MOVIE_LANDSCAPE;
    public static final int CHANNEL_LOGO = CHANNEL_ICON;
    public static final int ICON = CHANNEL_ICON;
    public static final int PROGRAM = PROGRAM_LANDSCAPE;
    public static final int PLACEHOLDER = PROGRAM_LANDSCAPE;
    public static final int RECORDING_PLACEHOLDER = PROGRAM_LANDSCAPE;
    public static final int WEB_RESOURCE = PROGRAM_LANDSCAPE;
    /**
     * DEFAULT resolves to the landscape program image, not to an attribute of its own.
     */
    public static final int DEFAULT = PROGRAM_LANDSCAPE;
    public static final int SELECTED = PROGRAM_LANDSCAPE;
    public static final int SUBSCRIPTION_POSTER = SUBSCRIPTION;
    public static final int LOCKED_POSTER = PARENTAL_LOCKED_PORTRAIT;
    public static final int LOCKED_CONTENT = PARENTAL_LOCKED_PORTRAIT;
    public static final int AGE_RESTRICTED = PARENTAL_LOCKED_PORTRAIT;
    public static final int PARENTAL_LOCK = PARENTAL_LOCKED_LANDSCAPE;
    public static final int LOCKED = PARENTAL_LOCKED_LANDSCAPE;
    public static final int LOCKED_PLACEHOLDER = PARENTAL_LOCKED_LANDSCAPE;
}
