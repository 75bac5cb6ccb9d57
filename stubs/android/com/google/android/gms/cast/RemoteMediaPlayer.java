/*
 * Stand-in for com.google.android.gms.cast.RemoteMediaPlayer of play-services-cast, which no
 * registry here serves. A Cast device is a device: this plain stand-in keeps the loaded media and
 * the player state of the receiver in memory and reports them to its listeners.
 */
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONObject;

/**
 * Holds the media and player state in memory: load, play, pause, stop and seek replace the
 * MediaStatus at once, call the listeners and hand back an already completed result, and
 * requestStatus reports success without changing anything, while the real player sends each
 * command to the receiver and completes on its reply.
 */
public class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    public static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {
        void onStatusUpdated();
    }

    public interface OnMetadataUpdatedListener {
        void onMetadataUpdated();
    }

    public interface MediaChannelResult extends Result {
        JSONObject getCustomData();
    }

    private OnStatusUpdatedListener statusListener;
    private OnMetadataUpdatedListener metadataListener;
    private MediaInfo mediaInfo;
    private MediaStatus mediaStatus;
    private CastDevice castDevice;

    public String getNamespace() {
        return NAMESPACE;
    }

    void attach(CastDevice device) {
        this.castDevice = device;
    }

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        this.statusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        this.metadataListener = listener;
    }

    public MediaInfo getMediaInfo() {
        return mediaInfo;
    }

    public MediaStatus getMediaStatus() {
        return mediaStatus;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo media, boolean autoplay, long playPosition) {
        checkConnected(client);
        mediaInfo = media;
        if (metadataListener != null) {
            metadataListener.onMetadataUpdated();
        }
        return update(autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED, playPosition,
                media.getCustomData());
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        checkConnected(client);
        return update(MediaStatus.PLAYER_STATE_PLAYING, position(), null);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        checkConnected(client);
        return update(MediaStatus.PLAYER_STATE_PAUSED, position(), null);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        checkConnected(client);
        return update(MediaStatus.PLAYER_STATE_IDLE, 0, null);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        checkConnected(client);
        return update(mediaStatus != null ? mediaStatus.getPlayerState() : MediaStatus.PLAYER_STATE_IDLE, position, null);
    }

    public PendingResult<MediaChannelResult> requestStatus(GoogleApiClient client) {
        checkConnected(client);
        return PendingResults.immediatePendingResult(new ChannelResult(Status.RESULT_SUCCESS, null));
    }

    /**
     * Messages from the receiver are dropped here, unlike the real player, which reads
     * media-status messages in this callback.
     */
    @Override
    public void onMessageReceived(CastDevice device, String namespace, String message) {
    }

    private long position() {
        return mediaStatus != null ? mediaStatus.getStreamPosition() : 0;
    }

    private PendingResult<MediaChannelResult> update(int state, long position, JSONObject customData) {
        if (mediaInfo == null) {
            return PendingResults.immediatePendingResult(new ChannelResult(new Status(2100, "No media loaded"), null));
        }
        mediaStatus = new MediaStatus(state, position);
        if (statusListener != null) {
            statusListener.onStatusUpdated();
        }
        return PendingResults.immediatePendingResult(new ChannelResult(Status.RESULT_SUCCESS, customData));
    }

    private static void checkConnected(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }

    private static final class ChannelResult implements MediaChannelResult {
        private final Status status;
        private final JSONObject customData;

        ChannelResult(Status status, JSONObject customData) {
            this.status = status;
            this.customData = customData;
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public JSONObject getCustomData() {
            return customData;
        }
    }
}
