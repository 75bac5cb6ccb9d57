/*
 * Holds a changeable snapshot of playback: title, media type and subtype, position, duration,
 * speed, description and an optional expiry. Some setters replace a group of fields in one call,
 * and the chained ones return this same instance so calls can be strung together. The defaults are
 * empty strings, zeros and null references.
 */
package tv.fenlebex.library.managers.device.api;

import java.io.Serializable;

import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.api.resource.model.MediaResource;

public class PlaybackState implements Serializable {
    private String title = "";
    private MediaType2 mediaType;
    private long position = 0;
    private long duration = 0;
    private MediaResource mediaSubtype;
    private String description = "";
    private float speed = 0f;
    /**
     * Boxed, so it can be null, which the primitive position and duration cannot be.
     */
    private Long expiresAt;

    public PlaybackState() {
    }

    /**
     * Replaces the title, both types, position, duration and expiry together, and leaves
     * description and speed unchanged.
     */
    public PlaybackState setPlayback(String title, MediaType2 mediaType, MediaResource mediaResourceContentType,
                                     long position, long duration, Long expiresAt) {
	    this.title = title;
	    this.mediaType = mediaType;
	    this.mediaSubtype = mediaResourceContentType;
	    this.position = position;
	    this.duration = duration;
	    this.expiresAt = expiresAt;
	    return this;
    }

    public PlaybackState setDescription(String description) {
	    this.description = description;
	    return this;
    }

    public PlaybackState setSpeed(float speed) {
        this.speed = speed;
        return this;
    }

    /**
     * Unlike the chained setters, this one returns nothing, so it cannot be used inside a call
     * chain.
     */
    public void setTitleAndMediaType(String title, MediaType2 mediaType) {
        this.title = title;
        this.mediaType = mediaType;
    }

	public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setMediaSubtype(MediaResource mediaSubtype) {
        this.mediaSubtype = mediaSubtype;
    }

    public Long getExpiresAt() {
        return expiresAt;
    }

    /**
     * Copies every field except expiresAt, which keeps its current value. The source must not be
     * null, since its fields are read directly.
     */
    public void copyFrom(PlaybackState source) {
        this.title = source.title;
        this.mediaType = source.mediaType;
        this.mediaSubtype = source.mediaSubtype;
        this.duration = source.duration;
        this.position = source.position;
        this.description = source.description;
        this.speed = source.speed;
    }

    public float getSpeed() {
        return speed;
    }

    public String getTitle() {
        return title;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public String getDescription() {
        return description;
    }

    public MediaType2 getMediaType() {
        return mediaType;
    }

    public MediaResource getMediaSubtype() {
        return mediaSubtype;
    }
}
