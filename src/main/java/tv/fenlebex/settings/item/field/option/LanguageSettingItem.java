/*
 * Loads the default-language dropdown. A BackgroundTask fetches the available languages from
 * LocalizationManager, and the RestCallback preselects the one whose ISO code matches the active
 * language, builds a name-based spinner adapter and passes the Language list on. A null or empty
 * list, or a failed fetch, ends in onEmpty instead.
 */
package tv.fenlebex.settings.item.field.option;

import android.content.Context;
import android.widget.SpinnerAdapter;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.localization.impl.LocalizationManager;
import tv.fenlebex.library.managers.rest.api.RestCallback;
import tv.fenlebex.library.async.BackgroundTask;
import tv.fenlebex.library.async.Task;
import tv.fenlebex.settings.contract.callback.SettingsCallback;
import tv.fenlebex.settings.contract.callback.SettingsLoadCallback;
import tv.fenlebex.settings.views.settingitem.SettingDropdownItemLayout;
import tv.fenlebex.utils.strings.TextKey;

/**
 * Setting item for default language.
 */
public class LanguageSettingItem extends AsyncSettingItem<Language> {

    public LanguageSettingItem(SettingsCallback<Language> callback) {
        super(TextKey.BEETV_SETTINGS_ITEM_PERSONAL_DEFAULTS_LANGUAGE, callback);
    }

    @Override
    public void load(final Context context, final SettingsLoadCallback<Language> callback) {
        new BackgroundTask<>(new Task<List<Language>>() {
            @Override
            public List<Language> run() throws Exception {
                return fetchLanguages();
            }

            public List<Language> fetchLanguages() throws Exception {
                return LocalizationManager.getInstance().getAvailableLanguages();
            }

        }, new RestCallback<List<Language>>() {
            @Override
            public void onSuccess(List<Language> languages) {
                handleLanguages(languages);
            }

            @Override
            public void onFailure(Throwable t) {
                callback.onEmpty();
            }

            public void handleLanguages(List<Language> languages) {
                // The active language code is read once, on the callback side, before matching.
                String currentLanguage = LocalizationManager.getInstance().getLanguage();

                // Null and empty lists both go to onEmpty, so onLoaded always receives at least
                // one language.
                if (languages != null && languages.size() > 0) {

                    // Stays 0 when no ISO code matches, so the first language is preselected by
                    // default.
                    int selectedIndex = 0;

                    for (Language language : languages) {
                        // The match ignores case, so an active "EN" matches ISO code "en"; break
                        // keeps the first match.
                        if (language.getIsoCode().equalsIgnoreCase(currentLanguage)) {
                            selectedIndex = languages.indexOf(language);
                            break;
                        }
                    }

                    // Names are added in the same order as languages, so adapter position i labels
                    // languages.get(i).
                    List<String> languageNames = new ArrayList<>();

                    for (Language language : languages) {
                        languageNames.add(language.getName());
                    }

                    SpinnerAdapter adapter = SettingDropdownItemLayout.createAdapter(context, languageNames);
                    // The Language objects, not their names, are passed on, so a chosen position
                    // maps back to a Language.
                    callback.onLoaded(languages, adapter, selectedIndex);
                } else {
                    callback.onEmpty();
                }
            }

        }).execute();
    }
}
