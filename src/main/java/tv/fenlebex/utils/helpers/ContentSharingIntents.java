/*
 * Builds ACTION_SEND intents for sharing an EPG program or a VOD title. Each builder fills
 * localized subject and body templates with the masked title, the channel name where relevant, and
 * the application label. If the configuration holds a non-empty sharing link template, that link,
 * filled with a content type and id, replaces the body. A missing configuration key is logged and
 * the localized body is kept; buildShareIntent assembles the final intent.
 */
package tv.fenlebex.utils.helpers;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;

import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl;
import tv.fenlebex.library.managers.content.api.channel.user.UserChannel;
import tv.fenlebex.library.managers.content.api.epg.json.Program;
import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.store.api.ContentInfo;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.ParentalControl;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Helper for retrieving Android Intents used for sharing content.
 * Currently supports sharing Program and VOD.
 * Shared text is built from config and translation values.
 */
public class ContentSharingIntents {
    /**
     * Creates sharing Intent for program
     * @return sharing Intent or null when program or channel is null or the program is live
     */
    public static Intent buildProgramShareIntent(Program program, UserChannel channel, Uri imageUri) {
        if(channel == null || program == null || program.isLive()) {
            return null;
        }

        // The app name is the string behind the application's label resource and fills %APP_NAME%
        // in both title and body.
        ApplicationInfo applicationInfo = InitializationManager.getInstance().getContext().getApplicationInfo();
        int appNameResourceId = applicationInfo.labelRes;
        String appName = InitializationManager.getInstance().getContext().getString(appNameResourceId);

        // Masked once and reused for title and body, so both show the same parental-control
        // result.
        String programTitle = ParentalControl.maskTitle(program.getTitle(), program, program.getChannelId());

        String title = LocalizationManager.getInstance()
                .get(TextKey.BEETV_SHARE_TITLE_PROGRAM, String.class)
                .replace("%SHOW_TITLE%", programTitle)
                .replace("%CHANNEL_NAME%", channel.getChannelName())
                .replace("%APP_NAME%", appName);

        String body;
        // Order matters: an upcoming program gets the future text, a started one the past text,
        // and anything else the current text.
        if (program.isUpcoming()) {
            body = LocalizationManager.getInstance().get(TextKey.BEETV_SHARE_BODY_FUTURE_PROGRAM, String.class);
        } else if (program.hasStarted()) {
            body = LocalizationManager.getInstance().get(TextKey.BEETV_SHARE_BODY_PAST_PROGRAM, String.class);
        } else {
            body = LocalizationManager.getInstance().get(TextKey.BEETV_SHARE_BODY_CURRENT_PROGRAM, String.class);
        }

        body = body
                .replace("%SHOW_TITLE%", programTitle)
                .replace("%CHANNEL_NAME%", channel.getChannelName())
                .replace("%APP_NAME%", appName);

        String templateForSharingLink = null;
        // The configuration get throws IllegalArgumentException for an unknown key. Catching it
        // leaves the template null, so the localized body is kept.
        try{
            templateForSharingLink = ConfigurationManagerImpl.getInstance().get("local.SHARING_PAGE_LINK_TEMPLATE", String.class);
        }
        catch (IllegalArgumentException ex){
            Logger.warn("ContentSharingHelper", "SHARING_PAGE_LINK_TEMPLATE key not found in configuration");
        }
        if (templateForSharingLink != null && templateForSharingLink.length() > 0) {
            templateForSharingLink = templateForSharingLink.replace("%CONTENT_TYPE%", "live-programs");
            templateForSharingLink = templateForSharingLink.replace("%CONTENT_ID%", String.valueOf(program.getProgramId()));

            // The link fully replaces the localized body. For program 42, a template with
            // %CONTENT_TYPE% and %CONTENT_ID% gets live-programs and 42.
            body = templateForSharingLink;
        }

        return buildShareIntent(title, body, imageUri);
    }

    /**
     * Creates sharing Intent for vod
     * @return sharing Intent or null when vod argument is null
     */
    public static Intent buildVodShareIntent(ContentInfo vod, Uri imageUri) {
        if(vod == null) {
            return null;
        }

        ApplicationInfo applicationInfo = InitializationManager.getInstance().getContext().getApplicationInfo();
        int appNameResourceId = applicationInfo.labelRes;
        String appName = InitializationManager.getInstance().getContext().getString(appNameResourceId);

        // %APP_NAME% goes through replaceAll. It reads the placeholder as a regular expression and
        // the app name as a replacement string, in which $ and backslash are special.
        String text = LocalizationManager.getInstance()
                .get(TextKey.BEETV_SHARE_BODY_VOD, String.class)
                .replace("%VOD_TITLE%", ParentalControl.maskTitle(vod.getTitle(), vod.getAgeRating()))
                .replaceAll("%APP_NAME%", appName);

        String templateForSharingLink = null;
        try{
            templateForSharingLink = ConfigurationManagerImpl.getInstance().get("local.SHARING_PAGE_LINK_TEMPLATE", String.class);
        }
        catch (IllegalArgumentException ex){
            Logger.warn("ContentSharingHelper", "SHARING_PAGE_LINK_TEMPLATE key not found in configuration");
        }
        if (templateForSharingLink != null && templateForSharingLink.length() > 0) {
            templateForSharingLink = templateForSharingLink.replace("%CONTENT_TYPE%", "movies");
            // VOD links use the content type movies and the string content id as is.
            templateForSharingLink = templateForSharingLink.replace("%CONTENT_ID%", vod.getContentId());

            text = templateForSharingLink;
        }

        // The subject repeats the masking and placeholder filling separately from the body text
        // built above.
        String subject = LocalizationManager.getInstance()
                .get(TextKey.BEETV_SHARE_TITLE_VOD, String.class)
                .replace("%VOD_TITLE%", ParentalControl.maskTitle(vod.getTitle(), vod.getAgeRating()))
                .replaceAll("%APP_NAME%", appName);

        return buildShareIntent(subject, text, imageUri);
    }

    /**
     * The type stays text/plain even when an image stream is attached. The stream extra is added
     * only for a non-null Uri.
     */
    private static Intent buildShareIntent(String subject, String text, Uri imageUri) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        if(imageUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        }

        return sendIntent;
    }
}
