/*
 * Converts between UserProfile objects and UserEntity rows, one at a time or list by list.
 * toEntity flattens the profile's Consumer credentials and session Language into plain columns,
 * and toProfile rebuilds them, so both methods must keep the same column order for a profile to
 * survive the round trip. The last_logged_in column written here is the flag
 * BaseDao.clearLastLoggedIn resets and BaseDao.getLoggedIn selects on.
 */
package tv.fenlebex.library.db.legacy;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.db.entity.UserEntity;
import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.user.api.profile.UserProfile;

/**
 * Moves a UserProfile into the row of table user and back. UserEntity's constructor and getters
 * are positional: each one stands for the column named in the comment beside it.
 */
public final class UserConverter {

    /**
     * No instances: every method is static.
     */
    private UserConverter() {
    }

    /**
     * Converts each profile in input order; an empty list gives an empty list, and a null list
     * throws NullPointerException when iterated.
     */
    public static List<UserEntity> toEntities(List<UserProfile> users) {
        List<UserEntity> entities = new ArrayList<>();
        for (UserProfile user : users) {
            entities.add(toEntity(user));
        }
        return entities;
    }

    public static UserEntity toEntity(UserProfile user) {
        // Consumer and session may be null; their columns are then written as null instead of
        // being dereferenced.
        Consumer consumer = user.getConsumer();
        Language session = user.getSession();
        // Argument order decides the column each value lands in, so inserting or moving one shifts
        // every later column and toProfile must change to match. The profile id is stored as
        // decimal text, e.g. 42 becomes "42".
        return new UserEntity(
                String.valueOf(user.getProfileId()),                    // id
                user.getId(),                                           // uid
                user.getName(),                                         // name
                user.getNickname(),                                     // nickname
                user.getAvatarImageUid(),                               // avatar_image_uid
                user.getAvatarResourceLink(),                           // avatar_resource_link
                user.getEmail(),                                        // email
                user.getAgeRating(),                                    // age_rating
                user.getBirthDate(),                                    // birth_date
                user.getGender(),                                       // gender
                user.isDefault(),                                       // default
                user.isAutoLogin(),                                     // auto_login
                user.isAutoSub(),                                       // auto_sub
                user.isAutoAudio(),                                     // auto_audio
                user.getAutoReminderTime(),                             // auto_reminder_time
                user.isTvRecommend(),                                   // tv_recommend
                user.isVodRecommend(),                                  // vod_recommend
                user.getPhoneNum(),                                     // phone_number
                user.getPMessage(),                                     // message
                user.getAddress(),                                      // address
                user.getAvatarId(),                                     // avatar_id
                user.getAuthPin(),                                      // auth_pin
                user.getAutoLoginDevices(),                             // auto_login_devices
                user.getLanguage(),                                     // language
                session != null ? session.getIsoCode() : null,          // language_internal_code
                user.getLoginPin(),                                     // login_pin
                user.getStatus(),                                       // user_status
                consumer != null ? consumer.getConsumerKey() : null,    // consumer_key
                consumer != null ? consumer.getConsumerSecret() : null, // consumer_secret
                consumer != null ? consumer.getToken() : null,          // token
                consumer != null ? consumer.getTokenSecret() : null,    // token_secret
                user.getRegionId(),                                     // region_id
                user.isEnabled(),                                       // next_program_info_enabled
                user.isPinVerified(),                                   // video_over_wifi_only
                user.isInitialized());                                  // last_logged_in
    }

    public static UserProfile toProfile(UserEntity entity) {
        if (entity == null) {
            return null;
        }
        UserProfile user = new UserProfile();
        // Parses the text id written by toEntity back to a number, e.g. "42" to 42; an id that is
        // not decimal text throws NumberFormatException.
        user.setProfileId(Long.valueOf(entity.getId()));
        // From here each getter reads the column at the same position in toEntity's argument list,
        // whatever its name: getUsername holds uid, getDisplayName holds name.
        user.setId(entity.getUsername());
        user.setName(entity.getDisplayName());
        user.setNickname(entity.getEmail());
        user.setAvatarImageUid(entity.getAvatarUrl());
        user.setAvatarResourceLink(entity.getPhone());
        user.setEmail(entity.getCountry());
        user.setAgeRating(entity.getAge());
        user.setBirthDate(entity.getBirthDate());
        user.setGender(entity.getProfile());
        user.setDefault(entity.isVerified());
        // auto_login is copied only when present, so a null column leaves the value a new
        // UserProfile starts with.
        if (entity.getSubscribed() != null) {
            user.setAutoLogin(entity.getSubscribed());
        }
        user.setAutoSub(entity.isActive());
        user.setAutoAudio(entity.isPremium());
        user.setAutoReminderTime(entity.getLevel());
        user.setTvRecommend(entity.isNotificationsEnabled());
        user.setVodRecommend(entity.isParentalControl());
        user.setPhoneNum(entity.getLanguage());
        user.setPMessage(entity.getTimezone());
        user.setAddress(entity.getLocale());
        user.setAvatarId(entity.getLastSyncTime());
        user.setAuthPin(entity.getSessionToken());
        user.setAutoLoginDevices(entity.getRoles());
        user.setLanguage(entity.getFirstName());
        // language_internal_code holds the session Language's ISO code; a Language is rebuilt only
        // when the column is non-null, otherwise the session stays unset.
        if (entity.getLastName() != null) {
            user.setSession(new Language(entity.getLastName()));
        }
        user.setLoginPin(entity.getAddress());
        user.setStatus(entity.getType());
        // consumer_key decides whether a Consumer exists: when non-null, it and consumer_secret
        // build the Consumer and token and token_secret are set on it; when null, the other three
        // columns are ignored.
        if (entity.getNickname() != null) {
            Consumer consumer = new Consumer(entity.getNickname(), entity.getCity());
            consumer.setToken(entity.getZipCode(), entity.getRegion());
            user.setConsumer(consumer);
        }
        user.setRegionId(entity.getRating());
        user.setEnabled(entity.isHidden());
        user.setPinVerified(entity.isDeleted());
        // last_logged_in goes back into the initialized flag, the same field toEntity read it
        // from.
        user.setInitialized(entity.isLockedOut());
        return user;
    }

    /**
     * Maps each row in order; a null row gives a null entry, since toProfile returns null for it.
     */
    public static List<UserProfile> toProfiles(List<UserEntity> entities) {
        List<UserProfile> users = new ArrayList<>();
        for (UserEntity entity : entities) {
            users.add(toProfile(entity));
        }
        return users;
    }
}
