package tv.fenlebex.library.managers.media.api.resource.model;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import tv.fenlebex.library.managers.media.api.resource.DeviceType;
import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.rest.api.RestApiException;
import tv.fenlebex.library.managers.rest.impl.OkHttpRestApi;
import tv.fenlebex.library.messages.DateUtils3;
import tv.fenlebex.library.messages.Logger;

/**
 * Gson-mapped description of one playable stream: source URL, protocol stack code, device
 * profiles, timing and a signing flag. Getters turn the stack code into a ProtocolStack and the
 * comma-separated profiles into DeviceType values. doOauthSign swaps src for a play URL downloaded
 * through the first src, remembering that URL and the token expiry in two unannotated fields.
 * equals and hashCode cover the annotated fields only.
 */
public class MediaResource implements Serializable {

    /**
     * Package-private fields filled by Gson from the keys named in each annotation.
     */
    @SerializedName("src") String src;
    @SerializedName("provider") String provider;
    @SerializedName("protocolStack") String protocolStack;
    @SerializedName("location") String location;
    @SerializedName("profiles") String profiles;
    @SerializedName("capabilities") String capabilities;
    @SerializedName("other") String other;
    @SerializedName("duration") int duration;
    @SerializedName("offset") int offset;
    @SerializedName("protocol") String protocol;
    @SerializedName("dialect") String dialect;
    @SerializedName("oTag") String oTag;
    @SerializedName("signOauth") boolean signOauth;

    /**
     * tokenUrl keeps the first src used for signing, because doOauthSign overwrites src;
     * tokenValidTill is the expiry in milliseconds, zero until the first successful download.
     */
    private String tokenUrl;
    private long tokenValidTill;

    public String getSrc() {
        return src;
    }

    public ProtocolStack getProtocolStackType() {
        // Resolved on each call; a null or unrecognised code yields null.
        return ProtocolStack.fromProtocolStack(protocolStack);
    }

    public String getProtocolStack(){
        return protocolStack;
    }

    public List<DeviceType> getProfiles() {
    	if (profiles == null)
    	    return null;
    	
    	// Splits on commas without trimming, so entries keep any surrounding spaces; a null string
    	// gives null rather than an empty list.
    	return DeviceType.fromTypeList(Arrays.asList(profiles.split(",")));
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public String getOTag() {
        return oTag;
    }

    public boolean isSignOauth() {
        return signOauth;
    }

    /**
     * The src URL is used to download a token response containing the real src to be used for playing.
     * The token is only downloaded again once the previous one is no longer valid.
     */
    public void doOauthSign() {
        // The current src is reused while the expiry lies in the future; with tokenValidTill still
        // zero, the first call goes on to download.
        if(tokenValidTill > DateUtils3.currentTimeMillis()) {
            Logger.debug("MediaResource", String.format("doOauthSign : no need to update token info, already valid till %s", new Date(tokenValidTill)));
            return;
        }

        try {
            // Captured once so that later refreshes return to the token endpoint, not to the
            // resolved play URL now held in src.
            if (tokenUrl == null)
                tokenUrl = src;

            Logger.debug("MediaResource", "Downloading token play url");
            TokenPlayUrl tokenPlayUrl = OkHttpRestApi.getInstance().<TokenPlayUrl>getObject(TokenPlayUrl.class, tokenUrl, null).getData();
            src = tokenPlayUrl.getPlayUrl();

            Logger.debug("MediaResource", String.format("Real play url is %s (valid till %s)", src, new Date(tokenPlayUrl.getValidTill())));
            tokenValidTill = tokenPlayUrl.getValidTill();
        } catch (RestApiException e) {
            Logger.debug("MediaResource", "RestApiException: " + e.getMessage());
        } catch (Exception e) {
            Logger.debug("MediaResource", "Something generally went wrong: " + e.getMessage());
        }
    }

    @Override
    public String toString() {
        return String.format("MediaResource [src: %s, protocol: %s, profiles: %s, protocolStack: %s, oTag: %s]", src, protocol, profiles, protocolStack, oTag);
    }

    /**
     * Leaves tokenUrl and the expiry untouched, so a later doOauthSign still refreshes from the
     * first signed URL.
     */
    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaResource that = (MediaResource) o;

        // The token fields are not compared, but src is, so a signed copy no longer equals an
        // unsigned one.
        EqualsBuilder b = new EqualsBuilder();
        b.append(duration, that.duration);
        b.append(offset, that.offset);
        b.append(signOauth, that.signOauth);
        b.append(src, that.src);
        b.append(provider, that.provider);
        b.append(protocolStack, that.protocolStack);
        b.append(location, that.location);
        b.append(profiles, that.profiles);
        b.append(capabilities, that.capabilities);
        b.append(other, that.other);
        b.append(protocol, that.protocol);
        b.append(dialect, that.dialect);
        b.append(oTag, that.oTag);
        return b.isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so the src change made by doOauthSign also
        // changes the hash of a resource already stored in a hash set.
        HashCodeBuilder builder = new HashCodeBuilder(17, 37);
        builder.append(src);
        builder.append(provider);
        builder.append(protocolStack);
        builder.append(location);
        builder.append(profiles);
        builder.append(capabilities);
        builder.append(other);
        builder.append(duration);
        builder.append(offset);
        builder.append(protocol);
        builder.append(dialect);
        builder.append(oTag);
        builder.append(signOauth);
        return builder.toHashCode();
    }

}
