/*
 * Returns the protocol stacks a player type can handle: every type gets HLS, HTTP_HLS and
 * HLS_HTTP, and some types add more. For example, EXO_PLAYER gives [HLS, HTTP_HLS, HLS_HTTP, HTTP,
 * MPD].
 */
package tv.fenlebex.library.managers.media.impl;

import java.util.ArrayList;
import java.util.List;

public class PlayerProtocols {

    public static List<tv.fenlebex.library.managers.media.api.resource.ProtocolStack> getProtocols(PlayerType playerType, boolean multicast) {
        // A new list is built on each call, so a caller can change it without affecting other
        // callers.
        List<tv.fenlebex.library.managers.media.api.resource.ProtocolStack> protocols = new ArrayList<>();
        protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HLS);
        protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HTTP_HLS);
        protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HLS_HTTP);

        // NEX, SDMC, VERIMATRIX and VISUAL_ON players, and any type not listed, keep only the
        // three HLS stacks added above.
        switch (playerType) {
            case EXO_PLAYER:
            case MEDIAMELON_PLAYER:
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HTTP);
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.MPD);
                break;
            // Both SEN5 variants get the same additions: plain HTTP and cable DVB.
            case SEN5_DVB_PLAYER:
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HTTP);
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.DVB_CABLE);
                break;
            case SEN5_SV_DVB_PLAYER:
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HTTP);
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.DVB_CABLE);
                break;
            case NATIVE_PLAYER:
            case MIMETEC_PLAYER:
                // Native and Mimetec players get MCAST and RTSP only when multicast is true;
                // otherwise they keep just the three HLS stacks.
                if (multicast) {
                    protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.MCAST);
                    protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.RTSP);
                }
                break;
            // The Geniatech player adds HTTP and terrestrial DVB, where the SEN5 players add
            // cable.
            case GENIATECH_DVBT_PLAYER:
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.HTTP);
                protocols.add(tv.fenlebex.library.managers.media.api.resource.ProtocolStack.DVB_TERRESTRIAL);
                break;
            case NEX_PLAYER:
            case SDMC_PLAYER:
            case VERIMATRIX_PLAYER:
            case VISUAL_ON_PLAYER:
            default:
                break;
        }

        return protocols;
    }
}
