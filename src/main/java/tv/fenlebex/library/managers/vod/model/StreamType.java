/*
 * Streaming and transport formats a VOD stream can use, filled in from protocol stacks by
 * StreamTypeMapper.
 */
package tv.fenlebex.library.managers.vod.model;

public enum StreamType {
    MCAST,
    DVBC,
    DVBS,
    DVBT,
    RTP,
    FLV,
    RTMP,
    HTTP,
    HLS,
    RTSP,
    MPEG_DASH, // Adaptive HTTP streaming (MPEG-DASH)
    ;
}
