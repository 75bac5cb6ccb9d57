/*
 * Payload for PLAYER_STATUS_CHANGED and PIP_PLAYER_STATUS_CHANGED pairing a PlaybackState with the
 * ContentRequest it concerns and, optionally, the StatusCause behind it.
 */
package tv.fenlebex.library.managers.events;

import tv.fenlebex.library.managers.media.api.mediaplayer.PlaybackState;
import tv.fenlebex.library.managers.media.api.resource.MediaType2;
import tv.fenlebex.library.managers.media.impl.ContentRequest;

public class PlayerStatusChangedEvent extends Event {
    public enum StatusCause {
        USER_ACTION,
        PARENTAL_CONTROL,
    }

    private PlaybackState status;
    private StatusCause cause;
    private ContentRequest contentInfo;

    public StatusCause getCause() {
        return cause;
    }

    public PlaybackState getStatus() {
        return status;
    }

    /**
     * Leaves cause null, which makes getCause return null and toString omit the cause.
     */
    public PlayerStatusChangedEvent(PlaybackState status,ContentRequest contentInfo) {
        this.status = status;
        this.contentInfo = contentInfo;
    }

    public PlayerStatusChangedEvent(PlaybackState status,  StatusCause cause,ContentRequest contentInfo) {
        this.status = status;
        this.cause = cause;
        this.contentInfo = contentInfo;
    }

    /**
     * Reads through contentInfo, so contentInfo must be non-null here, in getContentType and in
     * toString, or a NullPointerException results.
     */
    public String getContentId() {
        return contentInfo.getContentId();
    }

    public MediaType2 getContentType() {
        return contentInfo.getType();
    }

    public ContentRequest getContentInfo() {
        return contentInfo;
    }

    @Override
    public String toString() {
        // The two formats differ only in the cause field; with USER_ACTION the second reads
        // [status: <state>, cause: USER_ACTION, contentId: <id>, type: <type>].
        if (cause == null) {
            return String.format("PlayerStatusChangedEvent [status: %s, contentId: %s, type: %s]", status, contentInfo.getContentId(), contentInfo.getType());
        } else {
            return String.format("PlayerStatusChangedEvent [status: %s, cause: %s, contentId: %s, type: %s]", status, cause, contentInfo.getContentId(), contentInfo.getType());
        }

    }

}
