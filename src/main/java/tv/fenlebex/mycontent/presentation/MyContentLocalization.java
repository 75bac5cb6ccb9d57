/*
 * Maps the module's fixed string keys onto the app's localization service. Most cases look up a
 * TextKey through LocalizationManager and ask for a String. Two keys return literal patterns
 * instead, and several keys share one translation. An unknown key throws rather than yielding a
 * value, so every key the module asks for must appear in the switch.
 */
package tv.fenlebex.mycontent.presentation;

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider;
import tv.fenlebex.library.managers.localization.api.LocalizationApi;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.utils.strings.TextKey;

public class MyContentLocalization extends LocalizationProvider {

    @Override
    public String provideStringInternal(String key) {
        // Obtained on every call before the switch, even for the literal cases and unknown keys.
        LocalizationApi localization = LocalizationManager.getInstance();
        switch (key) {
            case "mycontent_tabs.my_content":
                return localization.get(TextKey.BEETV_MAIN_MENU_ITEM_MY_CONTENT, String.class);
            case "mycontent_tabs.programmed":
                return localization.get(TextKey.BEETV_MY_CONTENT_TAB_PROGRAMMED, String.class);
            case "mycontent_tabs.vod":
                return localization.get(TextKey.BEETV_MY_CONTENT_TAB_VOD, String.class);
            case "mycontent_tabs.reminders":
                return localization.get(TextKey.BEETV_MY_CONTENT_CATEGORY_REMINDERS, String.class);
            case "recording_list.column_title.date":
                return localization.get(TextKey.BEETV_MY_CONTENT_HEADER_DATE, String.class);
            case "recording_list.column_title.time":
                return localization.get(TextKey.BEETV_MY_CONTENT_HEADER_TIME, String.class);
            case "recording_list.column_title.channel":
                return localization.get(TextKey.BEETV_PRODUCT_CONTENTS_CHANNEL, String.class);
            case "recording_list.column_title.episode_name":
                return localization.get(TextKey.BEETV_MY_CONTENT_HEADER_EPISODE_NAME, String.class);
            case "recording_list.column_title.duration":
                return localization.get(TextKey.BEETV_MY_CONTENT_HEADER_DURATION, String.class);
            case "recording_list.delete_all":
                return localization.get(TextKey.BEETV_MY_CONTENT_DELETE_ALL, String.class);
            case "recording_list.list_empty":
                return localization.get(TextKey.BEETV_NO_CONTENT, String.class);
            case "recording_header.metadata_format":
                // Returned untranslated as a two-slot format; for example, formatting it with
                // "Channel" and "News" gives "Channel: News".
                return "%s: %s";
            case "recording_card.episode_count_format":
                return localization.get(TextKey.BEETV_MY_CONTENT_NUMBER_OF_EPISODES, String.class);
            case "recording_card.episode_details_format":
                // A fixed date-time pattern, not translated, so the field order stays the same in
                // every language; only month names would depend on the formatter's locale.
                return "MMMM dd, yyyy HH:mm";
            case "recording_card.no_episodes":
                return localization.get(TextKey.BEETV_MY_CONTENT_NO_EPISODES, String.class);
            case "browse.series_section.title":
                return localization.get(TextKey.BEETV_MY_CONTENT_CATEGORY_SERIES, String.class);
            case "browse.series_section.empty":
            case "browse.singles_section.empty":
                // Both empty-section keys share the generic no-content text also used for
                // recording_list.list_empty.
                return localization.get(TextKey.BEETV_NO_CONTENT, String.class);
            case "browse.singles_section.title":
                return localization.get(TextKey.BEETV_MY_CONTENT_SECTION_SINGLE_RECORDINGS, String.class);
            case "browse.delete_confirmation_positive_button_text":
            case "browse.delete_empty_collection_positive_button_text":
                // The delete-confirmation and empty-collection dialogs share the same OK text, and
                // below the same Cancel text.
                return localization.get(TextKey.BEETV_OK, String.class);
            case "browse.delete_confirmation_negative_button_text":
            case "browse.delete_empty_collection_negative_button_text":
                return localization.get(TextKey.BEETV_CANCEL, String.class);
            case "browse.delete_confirmation_title":
                return localization.get(TextKey.BEETV_MY_CONTENT_DELETE_CONFIRMATION, String.class);
            case "browse.delete_empty_collection_message":
                return localization.get(TextKey.BEETV_MY_CONTENT_DELETE_EMPTY_COLLECTION, String.class);
            default:
                // Throws NullPointerException with the key in its message instead of returning
                // null, so a missing mapping fails at its first lookup rather than showing blank
                // text.
                throw new NullPointerException(String.format("Translation %s does not exist", key));
        }
    }
}
