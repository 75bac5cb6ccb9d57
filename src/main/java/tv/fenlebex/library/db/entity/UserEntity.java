/*
 * Room entity for the user table, holding a user's profile details, account flags, locale settings
 * and session data. Every field is set once by the constructor and read through getters; no
 * setters are shown. The id and the current time go to BaseEntity, so each new object carries the
 * moment it was built. Enum values and lists are kept as given and need type converters to be
 * stored.
 */
package tv.fenlebex.library.db.entity;

import androidx.room.Entity;

import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.UserStatus;

/**
 * AddLastLoggedInMigration alters a table by this name, so a rename here must be matched there.
 */
@Entity(tableName = "user")
public class UserEntity extends BaseEntity {
    private String username;
    private String displayName;
    private String email;
    private String avatarUrl;
    private String phone;
    private String country;
    private int age;
    private Date birthDate;
    /**
     * Despite its name, this field holds a Gender value.
     */
    private Gender profile;
    private boolean verified;
    /**
     * Boxed, unlike the other flags, so it can be null as a third state besides true and false.
     */
    private Boolean subscribed;
    private boolean active;
    private boolean premium;
    private int level;
    private boolean notificationsEnabled;
    private boolean parentalControl;
    private String language;
    private String timezone;
    private String locale;
    private long lastSyncTime;
    private String sessionToken;
    private ArrayList<String> roles;
    private String firstName;
    private String lastName;
    private String address;
    /**
     * Stored as the constant's name through UserTypeConverter, so renaming a UserStatus constant
     * breaks reading stored rows.
     */
    private UserStatus type;
    private String nickname;
    private String city;
    private String zipCode;
    private String region;
    private int rating;
    private boolean hidden;
    private boolean deleted;
    private boolean lockedOut;

    /**
     * roles takes a raw ArrayList, so the String element type is not checked here; a wrong element
     * fails only when read as a String.
     */
    public UserEntity(String id, String username, String displayName, String email, String avatarUrl, String phone, String country, int age, Date birthDate, Gender profile, boolean verified, Boolean subscribed, boolean active, boolean premium, int level, boolean notificationsEnabled, boolean parentalControl, String language, String timezone, String locale, long lastSyncTime, String sessionToken, ArrayList roles, String firstName, String lastName, String address, UserStatus type, String nickname, String city, String zipCode, String region, int rating, boolean hidden, boolean deleted, boolean lockedOut) {
        // The time comes from Joda's clock at construction, not from any parameter, so two objects
        // built from the same data get different times.
        super(id, org.joda.time.DateTime.now().toDate());
        this.username = username;
        this.displayName = displayName;
        this.email = email;
        this.avatarUrl = avatarUrl;
        this.phone = phone;
        this.country = country;
        this.age = age;
        // The Date is stored as passed, so the caller and this entity share one mutable object.
        this.birthDate = birthDate;
        this.profile = profile;
        this.verified = verified;
        this.subscribed = subscribed;
        this.active = active;
        this.premium = premium;
        this.level = level;
        this.notificationsEnabled = notificationsEnabled;
        this.parentalControl = parentalControl;
        this.language = language;
        this.timezone = timezone;
        this.locale = locale;
        this.lastSyncTime = lastSyncTime;
        this.sessionToken = sessionToken;
        // The list is kept as passed, so later changes by the caller show up in this entity.
        this.roles = roles;
        this.firstName = firstName;
        this.lastName = lastName;
        this.address = address;
        this.type = type;
        this.nickname = nickname;
        this.city = city;
        this.zipCode = zipCode;
        this.region = region;
        this.rating = rating;
        this.hidden = hidden;
        this.deleted = deleted;
        this.lockedOut = lockedOut;
    }

    public String getUsername() {
        return username;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public String getPhone() {
        return phone;
    }

    public String getCountry() {
        return country;
    }

    public int getAge() {
        return age;
    }

    /**
     * Returns the stored Date itself; changing it changes this entity.
     */
    public Date getBirthDate() {
        return birthDate;
    }

    public Gender getProfile() {
        return profile;
    }

    public boolean isVerified() {
        return verified;
    }

    /**
     * May return null, unlike the primitive flag getters.
     */
    public Boolean getSubscribed() {
        return subscribed;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPremium() {
        return premium;
    }

    public int getLevel() {
        return level;
    }

    public boolean isNotificationsEnabled() {
        return notificationsEnabled;
    }

    public boolean isParentalControl() {
        return parentalControl;
    }

    public String getLanguage() {
        return language;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getLocale() {
        return locale;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    /**
     * Returns the stored list itself, so edits by the caller change this entity's roles.
     */
    public ArrayList<String> getRoles() {
        return roles;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getAddress() {
        return address;
    }

    public UserStatus getType() {
        return type;
    }

    public String getNickname() {
        return nickname;
    }

    public String getCity() {
        return city;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getRegion() {
        return region;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public int getRating() {
        return rating;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public boolean isLockedOut() {
        return lockedOut;
    }
}
