/*
 * Translates the media layer's protocol stack values into the VOD model's StreamType values, one
 * by one and in input order.
 */
package tv.fenlebex.library.managers.vod.mapper;

import java.util.ArrayList;
import java.util.List;

import tv.fenlebex.library.managers.media.api.resource.ProtocolStack;
import tv.fenlebex.library.managers.vod.model.StreamType;

public class StreamTypeMapper {
    /**
     * The list must not be null and must hold no null entries, since a switch on a null enum
     * throws. Duplicates are kept; a protocol with no case below adds nothing, so the result can
     * be shorter than the input.
     */
    public static List<StreamType> toStreamTypes(List<ProtocolStack> list) {
        List<StreamType> streamList = new ArrayList<>();
        for (ProtocolStack stack : list) {
            switch (stack) {
                case HLS:
                    streamList.add(StreamType.HLS);
                    break;
                case HTTP:
                    streamList.add(StreamType.HTTP);
                    break;
                case MCAST:
                    streamList.add(StreamType.MCAST);
                    break;
                case RTSP:
                    streamList.add(StreamType.RTSP);
                    break;
                case RTP:
                    streamList.add(StreamType.RTP);
                    break;
                case RTMP:
                    streamList.add(StreamType.RTMP);
                    break;
                // The three DVB stacks and MPD are the only cases whose constant names differ
                // between the two enums: cable, terrestrial and satellite become DVBC, DVBT and
                // DVBS.
                case DVB_CABLE:
                    streamList.add(StreamType.DVBC);
                    break;
                case DVB_TERRESTRIAL:
                    streamList.add(StreamType.DVBT);
                    break;
                case DVB_SATELLITE:
                    streamList.add(StreamType.DVBS);
                    break;
                case FLV:
                    streamList.add(StreamType.FLV);
                    break;
                // MPD becomes MPEG_DASH.
                case MPD:
                    streamList.add(StreamType.MPEG_DASH);
                    break;
            }
        }
        return streamList;
    }
}
