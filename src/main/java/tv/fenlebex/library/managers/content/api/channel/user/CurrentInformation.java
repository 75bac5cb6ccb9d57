/*
 * Tracks the current and previously selected channel and category for one profile and mirrors them
 * to shared preferences. The constructor loads all four values from keys that end in the profile
 * id. Each setter moves the old current value into the previous slot. Changes stay in memory until
 * persist writes all four values back.
 */
package tv.fenlebex.library.managers.content.api.channel.user;

import android.content.Context;

import tv.fenlebex.library.managers.initialization.impl.InitializationManager;
import tv.fenlebex.library.managers.storage.impl.SharedPreferenceStore;
import tv.fenlebex.library.messages.Logger;
import tv.fenlebex.library.messages.PreferenceKey;

public class CurrentInformation {
    // Preference keys are stored per profile, e.g. "<key>_<profileId>"
    private String keySuffix = "";

    private String currentChannel = null;
    private String previousChannel = null;

    /**
     * Channels start as null and categories as -1. If loading throws partway through, the values
     * read before the failure are kept and the rest keep these defaults.
     */
    private long currentCategory = -1;
    private long previousCategory = -1;

    /**
     * A null profileId produces the suffix _null.
     */
    public CurrentInformation(Long profileId) {
        this.keySuffix = "_" + profileId;
        Context context = InitializationManager.getInstance().getContext();
        try {
            currentChannel = SharedPreferenceStore.create().getString(PreferenceKey.CURRENT_CHANNEL + keySuffix, context);
            currentCategory = SharedPreferenceStore.create().getLong(PreferenceKey.CURRENT_CATEGORY + keySuffix, context);
            previousChannel = SharedPreferenceStore.create().getString(PreferenceKey.PREVIOUS_CHANNEL + keySuffix, context);
            previousCategory = SharedPreferenceStore.create().getLong(PreferenceKey.PREVIOUS_CATEGORY + keySuffix, context);
        } catch (Exception ex) {
            Logger.error("CurrentInformation", ex);
        }

    }

    public String getCurrentChannel() {
        return currentChannel;
    }

    public String getPreviousChannel() {
        return previousChannel;
    }

    public Long getCurrentCategory() {
        return currentCategory;
    }

    public Long getPreviousCategory() {
        return previousCategory;
    }

    /**
     * Passing the current id again makes both slots equal: with current "A",
     * setCurrentChannel("A") leaves both previous and current as "A".
     */
    public void setCurrentChannel(String id) {
        previousChannel = currentChannel;
        currentChannel = id;
    }

    public void setCurrentCategory(long id) {
        previousCategory = currentCategory;
        currentCategory = id;
    }

    /**
     * Rebuilds the key suffix from the given id and keeps it, so the values can be saved under a
     * different profile than the one they were loaded from.
     */
    public void persist(long profileId) {
        keySuffix = "_" + String.valueOf(profileId);
        Context context = InitializationManager.getInstance().getContext();
        SharedPreferenceStore.create().putString(currentChannel, PreferenceKey.CURRENT_CHANNEL + keySuffix, context);
        SharedPreferenceStore.create().putLong(currentCategory, PreferenceKey.CURRENT_CATEGORY + keySuffix, context);
        SharedPreferenceStore.create().putString(previousChannel, PreferenceKey.PREVIOUS_CHANNEL + keySuffix, context);
        SharedPreferenceStore.create().putLong(previousCategory, PreferenceKey.PREVIOUS_CATEGORY + keySuffix, context);
    }
}
