package tv.fenlebex.feature.epg.view

import android.graphics.Bitmap
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.feature.epg.model.program.Program

/**
 * What the EPG grid ([EPGViewGroup]) tells its fragment about the user's moves.
 */
interface EPGInteractionListener {
    fun onProgramSelected(program: Program, channel: Channel, channelBannerTextSize: Int)

    fun onSelectedProgramIconLoaded(channel: Channel, channelIcon: Bitmap)

    fun onProgramClicked(program: Program, channel: Channel)
}
