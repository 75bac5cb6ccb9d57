package tv.fenlebex.library.messages;

import tv.fenlebex.library.R;

/**
 * Values are theme attribute ids for default images, not drawable ids. PORTRAIT and LANDSCAPE
 * equal the PROGRAM_ values, so they cannot be told apart.
 */
public class ImageType {
    public static final int AVATAR = R.attr.default_image_avatar;
    public static final int PROGRAM_PORTRAIT = R.attr.default_image_program_portrait;
    public static final int PROGRAM_LANDSCAPE = R.attr.default_image_program_landscape;
    public static final int CHANNEL_ICON = R.attr.default_image_channel_icon;
    public static final int MOVIE_PORTRAIT = R.attr.default_image_movie_portrait;
    public static final int MOVIE_LANDSCAPE = R.attr.default_image_movie_landscape;
    public static final int PORTRAIT = PROGRAM_PORTRAIT;
    public static final int LANDSCAPE = PROGRAM_LANDSCAPE;
    public static final int PROMOTION = R.attr.default_image_promotion;
    public static final int PARENTAL_LOCKED_PORTRAIT = R.attr.parental_locked_portrait;
    public static final int PARENTAL_LOCKED_LANDSCAPE = R.attr.parental_locked_landscape;
    public static final int SUBSCRIPTION = R.attr.default_image_subscription;
}
