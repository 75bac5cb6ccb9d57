/*
 * Holds one user profile as Gson reads it from JSON, plus client-side state with no SerializedName
 * annotation: the Language session, enabled, initialized and pinVerified. Most members are plain
 * getters and setters, but a few derive values. getUserType comes from isDefault, the birth date
 * is kept as "yyyy-MM-dd" text and converted by DateUtils2, auto-login is worked out from the
 * device list when not set, and hasConsumerId checks the consumer token. Image loading goes
 * through the ImageCache singleton and connectToProfile through the UserManager singleton, both
 * using this profile's own data.
 */
package tv.fenlebex.library.managers.user.api.profile;

import android.widget.ImageView;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import tv.fenlebex.library.managers.device.cast.DeviceManagerImpl;
import tv.fenlebex.library.managers.image.ImageCache;
import tv.fenlebex.library.managers.localization.api.model.Language;
import tv.fenlebex.library.managers.rest.api.ImageCallback;
import tv.fenlebex.library.managers.rest.api.auth.Consumer;
import tv.fenlebex.library.managers.user.api.DeviceAlreadyConnectedToDifferentSubscriberException;
import tv.fenlebex.library.managers.user.api.DeviceLimitReachedException;
import tv.fenlebex.library.managers.user.api.Gender;
import tv.fenlebex.library.managers.user.api.GeoBlockingException;
import tv.fenlebex.library.managers.user.api.InvalidAuthenticationPinException;
import tv.fenlebex.library.managers.user.api.UserAlreadyAuthenticatedException;
import tv.fenlebex.library.managers.user.api.UserStatus;
import tv.fenlebex.library.managers.user.api.UserType;
import tv.fenlebex.library.managers.user.impl.UserManager;
import tv.fenlebex.library.messages.DateUtils2;
import tv.fenlebex.library.messages.ImageType;

public class UserProfile implements Serializable {

    private static final String TAG = UserProfile.class.getSimpleName();

    @SerializedName("loginPin")
    private String loginPin;

    /**
     * Read from the key idRegion; as an int it reads as 0 when the JSON has no such key.
     */
    @SerializedName("idRegion")
    private int regionId;

    /**
     * Boxed Long, so getProfileId can return null when the JSON has no idProfile.
     */
    @SerializedName("idProfile")
    private Long profileId;

    @SerializedName("id")
    private String id;

    @SerializedName("status")
    private UserStatus status;

    @SerializedName("isDefault")
    private boolean isDefault;

    @SerializedName("name")
    private String name;

    @SerializedName("nickname")
    private String nickname;

    @SerializedName("avatarImageUid")
    private String avatarImageUid;

    /**
     * The link that loadAvatar and getFormattedAvatarLink read; setAvatar overwrites it with the
     * chosen Avatar's link.
     */
    @SerializedName("avatarResourceLink")
    private String avatarResourceLink;

    @SerializedName("email")
    private String email;

    @SerializedName("ageRating")
    private int ageRating;

    /**
     * Stored as the "yyyy-MM-dd" text that getBirthDate parses and setBirthDate writes, not as a
     * Date.
     */
    @SerializedName("birthDate")
    private String birthDate;

    @SerializedName("gender")
    private Gender gender;

    @SerializedName("autoSub")
    private boolean autoSub;

    @SerializedName("autoAudio")
    private boolean autoAudio;

    @SerializedName("autoReminderTime")
    private int autoReminderTime;

    @SerializedName("tvRecommend")
    private boolean tvRecommend;

    @SerializedName("vodRecommend")
    private boolean vodRecommend;

    @SerializedName("phoneNum")
    private String phoneNum;

    @SerializedName("pMessage")
    private String pMessage;

    @SerializedName("address")
    private String address;

    /**
     * Read from idAvatar; setAvatar and setAvatarId both write it.
     */
    @SerializedName("idAvatar")
    private long avatarId;

    @SerializedName("authPin")
    private String authPin;

    /**
     * Raw list searched for this device's uid by isAutoLogin, which reads it only while autoLogin
     * is null.
     */
    @SerializedName("autoLoginDevices")
    private ArrayList autoLoginDevices;

    /**
     * Boxed Boolean where null means not yet decided; isAutoLogin fills it in from
     * autoLoginDevices on first use.
     */
    @SerializedName("autoLogin")
    private Boolean autoLogin;

    @SerializedName("language")
    private String language;

    /**
     * When set, playout is refused while the device is on a mobile network.
     */
    @SerializedName("mobileNetworkRestricted")
    private boolean mobileNetworkRestricted;

    /**
     * The default true holds whenever the object is built through the implicit no-arg constructor,
     * which Gson uses when one exists.
     */
    private boolean enabled = true;

    private boolean initialized = false;

    public String getLanguage() {
        return language;
    }

    private Language session;

    public Language getSession() {
        return session;
    }

    public void setSession(Language session) {
        this.session = session;
    }

    public String getLoginPin() {
        return loginPin;
    }

    public void setLoginPin(String loginPin) {
        this.loginPin = loginPin;
    }

    /**
     * Package-private and read through getConsumer; hasConsumerId checks its token.
     */
    @SerializedName("consumer")
    Consumer consumer;

    public Consumer getConsumer() {
        return consumer;
    }

    public void setConsumer(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * isDefault true gives MAIN_USER and false gives SUB_USER; there is no third case.
     */
    public UserType getUserType() {
        return isDefault ? UserType.MAIN_USER : UserType.SUB_USER;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean aDefault) {
        isDefault = aDefault;
    }

    public int getRegionId() {
        return regionId;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarResourceLink() {
        return avatarResourceLink;
    }

    public String getEmail() {
        return email;
    }

    public int getAgeRating() {
        return ageRating;
    }

    /**
     * Parses the stored text with the "yyyy-MM-dd" pattern that setBirthDate also uses, so no time
     * of day is kept.
     */
    public Date getBirthDate() {
        return DateUtils2.parseDate("yyyy-MM-dd", birthDate);
    }

    public Gender getGender() {
        return gender;
    }

    public boolean isAutoSub() {
        return autoSub;
    }

    public boolean isAutoAudio() {
        return autoAudio;
    }

    public int getAutoReminderTime() {
        return autoReminderTime;
    }

    public boolean isTvRecommend() {
        return tvRecommend;
    }

    public boolean isVodRecommend() {
        return vodRecommend;
    }

    public String getPhoneNum() {
        return phoneNum;
    }

    public String getPMessage() {
        return pMessage;
    }

    public String getAddress() {
        return address;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getAuthPin() {
        return authPin;
    }

    public void setAuthPin(String authPin) {
        this.authPin = authPin;
    }

    public long getAvatarId() {
        return avatarId;
    }

    /**
     * Gives the file name of the link (DateUtils2.lastSegment). loadAvatar uses the raw link instead.
     */
    public String getFormattedAvatarLink() {
        return DateUtils2.lastSegment(getAvatarResourceLink());
    }

    public String getAvatarImageUid() {
        return avatarImageUid;
    }

    /**
     * Goes through ImageCache with the AVATAR type, the same path Avatar.loadImage uses for an
     * Avatar.
     */
    public void loadAvatar(ImageView imageView, ImageCallback imageCallback) {
        ImageCache.getInstance().loadImage(getAvatarResourceLink(), ImageType.AVATAR, imageView, imageCallback);
    }

    /**
     * Returns the stored flag when one is set. Otherwise it checks whether this device's uid from
     * DeviceManagerImpl is in autoLoginDevices and stores the answer. Later calls then return it
     * without looking at the list again, even if the list changes. While autoLogin is null,
     * autoLoginDevices must be non-null, since contains is called on it.
     */
    public boolean isAutoLogin() {
        if (autoLogin != null) {
            return autoLogin;
        } else {
            // Not set explicitly: derive it from whether this device is in the auto-login list
            boolean isAutoLogin = autoLoginDevices.contains(DeviceManagerImpl.getInstance().getDeviceUid());
            // Storing the result here is what lets getAutoLogin work after this first call.
            setAutoLogin(isAutoLogin);

            return isAutoLogin;
        }
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public UserStatus getStatus() {
        return status;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBirthDate(Date birthDate) {
        // A null date is stored as the formatted Date(0), the epoch, so this setter never leaves
        // the field null.
        this.birthDate = DateUtils2.format("yyyy-MM-dd", birthDate == null ? new Date(0) : birthDate);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Copies the avatar's id and link and leaves avatarImageUid unchanged; the avatar must be
     * non-null.
     */
    public void setAvatar(Avatar avatar) {
        this.avatarId = avatar.getAvatarId();
        this.avatarResourceLink = avatar.getResourceLink();
    }

    public void setAvatarImageUid(String avatarImageUid) {
        this.avatarImageUid = avatarImageUid;
    }

    public void setAvatarResourceLink(String avatarResourceLink) {
        this.avatarResourceLink = avatarResourceLink;
    }

    public void setAvatarId(long avatarId) {
        this.avatarId = avatarId;
    }

    public void setGender(Gender gender) {
        this.gender = gender;
    }

    public void setPhoneNum(String phoneNum) {
        this.phoneNum = phoneNum;
    }

    public void setPMessage(String pMessage) {
        this.pMessage = pMessage;
    }

    public void setTvRecommend(boolean tvRecommend) {
        this.tvRecommend = tvRecommend;
    }

    public void setVodRecommend(boolean vodRecommend) {
        this.vodRecommend = vodRecommend;
    }

    public void setAutoSub(boolean autoSub) {
        this.autoSub = autoSub;
    }

    public void setAutoReminderTime(int autoReminderTime) {
        this.autoReminderTime = autoReminderTime;
    }

    public void setAutoAudio(boolean autoAudio) {
        this.autoAudio = autoAudio;
    }

    public void setAgeRating(int ageRating) {
        this.ageRating = ageRating;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    /**
     * Unboxes the field directly, without isAutoLogin's fallback to the device list. So autoLogin
     * must already be set by the JSON, by setAutoLogin or by an earlier isAutoLogin call.
     */
    public boolean getAutoLogin() {
        return autoLogin;
    }

    public ArrayList getAutoLoginDevices() {
        return autoLoginDevices;
    }

    public void setAutoLoginDevices(ArrayList autoLoginDevices) {
        this.autoLoginDevices = autoLoginDevices;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setStatus(UserStatus status) {
        this.status = status;
    }

    /**
     * Has no setter, so within this class only deserialization of mobileNetworkRestricted sets it.
     */
    public boolean isMobileNetworkRestricted() {
        return mobileNetworkRestricted;
    }

    /**
     * True only when a consumer exists and its token is non-null and longer than five characters:
     * a 5-character token gives false, a 6-character one gives true.
     */
    public boolean hasConsumerId() {
        return getConsumer() != null && getConsumer().getToken() != null
                && getConsumer().getToken().length() > 5;
    }

    /**
     * Delegates to the UserManager singleton with this profile as the target; every exception it
     * raises reaches the caller unchanged.
     */
    public void connectToProfile(String pin) throws InvalidAuthenticationPinException, DeviceLimitReachedException, UserAlreadyAuthenticatedException, RuntimeException, DeviceAlreadyConnectedToDifferentSubscriberException, GeoBlockingException {
        UserManager.getInstance().connectDeviceToProfile(pin, this);
    }

    /**
     * Like initialized and enabled, pinVerified changes only through its setter; nothing else in
     * this class sets it.
     */
    public boolean isPinVerified() {
        return pinVerified;
    }

    public void setPinVerified(boolean pinVerified) {
        this.pinVerified = pinVerified;
    }

    private boolean pinVerified;

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

}
