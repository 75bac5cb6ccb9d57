/*
 * Returns channel icons from a small in-memory cache and starts an asynchronous Glide load on a
 * miss. The loaded bitmap is stored in the cache and passed to the listener, so the caller redraws
 * and finds it in the cache next time. The nested map evicts URLs in the order they were first
 * added, using a separate list to keep that order.
 */
package tv.fenlebex.feature.epg.view.fastDraw

import android.content.Context
import android.graphics.Bitmap
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import tv.fenlebex.feature.epg.model.channel.Channel
import tv.fenlebex.library.managers.configuration.impl.ConfigurationManagerImpl

class EpgChannelIconsCache(private val context: Context, private val listener: IIconCacheInterface) {
    private val channelImageCache: LimitedChannelImageCache
    /**
     * Returns a bitmap only on a cache hit. Otherwise it returns null at once and any result
     * arrives later through the listener.
     */
    fun getIcon(channel: Channel): Bitmap? {
        val imageUrl = channel.icon
        if (imageUrl != null) {
            if (channelImageCache.containsImage(imageUrl)) {
                return channelImageCache.getImage(imageUrl)
            } else if (imageUrl != "null" && !imageUrl.contains("No image")) {
                // Icon paths are relative and get the configured middleware address as a prefix.
                Glide.with(context.applicationContext).asBitmap().load(
                        ConfigurationManagerImpl.getInstance().get("local.MIDDLEWARE_ADDRESS", String::class.java) + imageUrl
                ).thumbnail(0.1f)
                        .listener(object : RequestListener<Bitmap> {
                            override fun onResourceReady(resource: Bitmap, model: Any, target: Target<Bitmap>, dataSource: DataSource, isFirstResource: Boolean): Boolean {
                                channelImageCache.addImage(resource, imageUrl)
                                listener.onIconAcquired(channel, resource)
                                // Returning true marks the result as handled, so Glide does not
                                // pass it on to the submitted target.
                                return true
                            }

                            override fun onLoadFailed(e: GlideException?, model: Any, target: Target<Bitmap>, isFirstResource: Boolean): Boolean {
                                // Failures are swallowed and nothing is cached, so a later getIcon
                                // call for the same channel starts a new load.
                                return true
                            }
                        }).submit()
            }
        }
        return null
    }

    /**
     * Classe responsável por gerir o armazenamento das images em chace
     */
    class LimitedChannelImageCache : HashMap<String, Bitmap?>() {
        /**
         * The check in addImage runs before put, so the map can reach 21 entries before eviction
         * starts.
         */
        private val MAX_CACHED_IMAGE_NUMBER = 20
        /**
         * URLs from oldest to newest; index 0 is the next to be evicted.
         */
        private val cachedImageUrls: MutableList<String>

        private fun overSizeLimit(): Boolean {
            return size > MAX_CACHED_IMAGE_NUMBER
        }

        private fun removeOldestImage() {
            remove(cachedImageUrls[0])
            cachedImageUrls.removeAt(0)
        }

        fun containsImage(imageUrl: String): Boolean {
            return containsKey(imageUrl)
        }

        fun getImage(imageUrl: String): Bitmap? {
            return get(imageUrl)
        }

        /**
         * Adding a URL that is already present moves it to the end of the order list, which delays
         * its eviction.
         */
        fun addImage(image: Bitmap, imageUrl: String) {
            if (overSizeLimit()) {
                removeOldestImage()
            }
            put(imageUrl, image)
            cachedImageUrls.remove(imageUrl)
            cachedImageUrls.add(imageUrl)
        }

        init {
            cachedImageUrls = ArrayList()
        }
    }

    init {
        channelImageCache = LimitedChannelImageCache()
    }
}
