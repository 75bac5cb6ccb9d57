package tv.fenlebex.library.managers.messaging.model;

import com.google.gson.annotations.SerializedName;

/**
 * Commands another device sends to this one through the middleware's stb/invoke (the names
 * CastManager sends as "command").
 */
public enum CommandType
{
    @SerializedName("live-channel-change") LIVE_CHANNEL_CHANGE,

    @SerializedName("vod-movie-playout") VOD_MOVIE_PLAYOUT,

    @SerializedName("timeshift-program-playout") TIMESHIFT_PROGRAM_PLAYOUT,

    @SerializedName("recording-playout") RECORDING_PLAYOUT
}
