/*
 * Holds the profile pages gathered into the list and hands them to the cache as a map from profile
 * id to profile. It cannot be built from a JSON array, so the list must be filled some other way.
 */
package tv.fenlebex.library.managers.user.impl.response;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tv.fenlebex.library.components.api.dto.Image;
import tv.fenlebex.library.components.exception.MethodNotSupportedException;
import tv.fenlebex.library.components.impl.DefaultNextList;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

/**
 * Pages of the subscriber's profiles, handed out as a map by profile id.
 */
public class ProfilesMapResponse extends DefaultNextList<UserProfile> {

    @Override
    public Object getCacheObject() {
        // LinkedHashMap keeps the list order. A repeated id replaces the earlier value but keeps
        // its first position: ids 5, 7, 5 give {5: third profile, 7}.
        Map<Long, UserProfile> profiles = new LinkedHashMap<>();
        for (UserProfile profile : getList()) {
            // A null entry in the list would throw a NullPointerException here.
            profiles.put(profile.getProfileId(), profile);
        }
        return profiles;
    }

    @Override
    public List<Image> getImages() {
        return new ArrayList<>();
    }

    @Override
    public void createFromJsonArray(String json) throws MethodNotSupportedException {
        // This type is never read from a JSON array; any caller trying to do so gets the checked
        // exception.
        throw new MethodNotSupportedException("Method is not supported.");
    }
}
