/*
 * Callback that receives a channel together with its acquired icon bitmap.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.graphics.Bitmap
import tv.fenlebex.feature.epg.model.channel.Channel

interface IIconCacheInterface {
    fun onIconAcquired(channel: Channel, icon: Bitmap)
}
