/*
 * Receives the media variant chosen from the multi-variant selection dialog.
 */
package tv.fenlebex.playout.multivariant;

import tv.fenlebex.library.managers.vod.dto.MediaDto;

public interface PlayableSelectionListener {

    void onPlayableSelected(MediaDto media);

}
