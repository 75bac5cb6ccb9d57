package tv.fenlebex.library.managers.media.api.resource;

/**
 * Enumerates the supported transport and format stacks, each paired with the lowercase,
 * comma-joined code used for it in resource data, and resolves such codes back to constants.
 */
public enum ProtocolStack {
    HLS("hls"),
    HTTP_HLS("http,hls"),
    HLS_HTTP("hls,http"),
    HTTP("http"),
    MCAST("mcast"),
    RTSP("rtsp"),
    RTP("rtp"),
    RTMP("rtmp"),
    DVB_CABLE("dvbc"),
    DVB_TERRESTRIAL("dvbt"),
    DVB_SATELLITE("dvbs"),
    HTTP_DYNAMIC_IMAGE("http,dynamic-image"),
    FLV("flv"),
    MPD("mpd");

    private String protocolStack;

    ProtocolStack(String protocolStack) {
        this.protocolStack = protocolStack;
    }

    public String getProtocolStack() {
        return protocolStack;
    }

    public static ProtocolStack fromProtocolStack(String stack) {
        if(stack != null) {
            // Spaces are stripped and case is ignored, so "HLS, http" matches HLS_HTTP; null or
            // unknown codes give null.
            stack = stack.replaceAll(" ", "");
            for(ProtocolStack pc : ProtocolStack.values()) {
                if(pc.getProtocolStack().equalsIgnoreCase(stack)) return pc;
            }
        }
        return null;
    }

}
