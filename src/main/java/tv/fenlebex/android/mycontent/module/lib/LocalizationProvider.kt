/*
 * Abstract source of localized strings, looked up by dotted keys. Subclasses supply
 * provideStringInternal and return null when a key has no translation. validate checks each key in
 * requiredTranslations and throws InvalidLocalizationProvider naming every missing key at once.
 * string throws at the lookup itself instead of falling back to a default.
 */
package tv.fenlebex.android.mycontent.module.lib

abstract class LocalizationProvider {
    abstract fun provideStringInternal(key: String): String?

    fun validate() {
        // Missing keys are gathered instead of failing on the first one, so a single error names
        // every gap.
        val missingTranslations = ArrayList<String>()
        requiredTranslations.forEach {
            if (provideStringInternal(it) == null) {
                missingTranslations += it
            }
        }
        if (missingTranslations.size > 0) {
            // For example, if "browse.series_section.title" and "recording_list.delete_all" are
            // missing, the message reads: Missing translations: [ 'browse.series_section.title',
            // 'recording_list.delete_all' ].
            throw InvalidLocalizationProvider("Missing translations: ${missingTranslations.joinToString(separator = ", ", prefix = "[ ", postfix = " ]") { String.format("'%s'", it) }}")
        }
    }

    fun string(key: String): String {
        val value = provideStringInternal(key)
        if (value != null) {
            return value
        } else {
            // A missing key raises an exception rather than returning an empty string or the key.
            throw KotlinNullPointerException()
        }
    }

    companion object {
        /**
         * validate checks only the keys in this list, while string() accepts any key.
         */
        val requiredTranslations: List<String> = listOf(
            "recording_card.no_episodes",
            "recording_card.episode_count_format",
            "recording_card.episode_details_format",
            "browse.series_section.title",
            "browse.series_section.empty",
            "browse.singles_section.title",
            "browse.singles_section.empty",
            "browse.delete_confirmation_title",
            "browse.delete_confirmation_positive_button_text",
            "browse.delete_confirmation_negative_button_text",
            "browse.delete_empty_collection_message",
            "browse.delete_empty_collection_positive_button_text",
            "browse.delete_empty_collection_negative_button_text",
            "recording_list.column_title.date",
            "recording_list.column_title.time",
            "recording_list.column_title.channel",
            "recording_list.column_title.episode_name",
            "recording_list.column_title.duration",
            "recording_list.delete_all",
            "recording_list.list_empty",
            "recording_header.metadata_format"
        )
    }

    class InvalidLocalizationProvider(message: String): Exception(message)
}
