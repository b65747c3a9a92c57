/*
 * Builds the MediaSource for each item and decides whether and how live rewind applies. An item
 * without a MIME type is first overlaid with a cached resolution, and then the rewind length is
 * read from settings. With zero seconds, the delegate's source is returned unchanged. Otherwise a
 * RewindState sized from device memory is created, stored in PlaybackState.drmSessionHolder and
 * attached as the item's tag. Then one of three sources is chosen: PublishingMediaSource for plain
 * network URLs, the delegate's own source for other progressive items, or a RewindMediaSource
 * around the delegate's source.
 */
package app.feed

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.util.Util
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import app.compat.StreamHelper
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.util.MediaCandidate
import tv.mitalin.iptv.util.PlaybackState
import tv.mitalin.iptv.util.StreamResolver

@SuppressLint("UnsafeOptInUsageError")
class RewindMediaSourceFactory(
    private val context: Context,
    private val delegateFactory: MediaSource.Factory,
    private val dataSourceFactory: DataSource.Factory
) : MediaSource.Factory {

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val item = mediaItem

        // Resolve
        val cachedResult: MediaCandidate? = if (item.localConfiguration?.mimeType == null) {
            StreamResolver.cacheLock
            StreamHelper.getUriCacheEntry(item.localConfiguration?.uri)
        } else {
            null
        }

        val item2 = if (cachedResult != null) {
            cachedResult.applyTo(item)
        } else {
            item
        }

        // The return inside also exits createMediaSource itself, after the previous state has been
        // reset and removed from PlaybackState.
        val seconds = PlaybackSettingsStore(context).getLiveRewindSeconds().also { it: Int ->
            if (it == 0) {
                PlaybackState.drmSessionHolder?.reset()
                PlaybackState.drmSessionHolder = null
                return delegateFactory.createMediaSource(item2)
            }
        }

        // Buffer size from the device memory class and heap limit
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryClass = manager.memoryClass
        val maxMemory = Runtime.getRuntime().maxMemory()
        // Example for these lines: memoryClass 256 and maxMemory 512 MiB give heapBudget max(256
        // MiB, 256 MiB) = 256 MiB. budget is then min(128 MiB, min(about 170 MiB, 128 MiB)) = 128
        // MiB, and allocatorCap is 512/8 = 64 MiB, so the buffer gets 64 MiB. budget never drops
        // below 16 MiB and the cap stays within 8 to 64 MiB, so the result fits in an Int.
        val heapBudget = if (memoryClass > 0) max(memoryClass * 1048576L, maxMemory / 2) else maxMemory
        val budget = min(heapBudget / 2L, min(maxMemory / 3L, 134217728L)).coerceAtLeast(16777216L)
        val allocatorCap = (if (manager.isLowRamDevice) 12582912L else Runtime.getRuntime().maxMemory() / 8)
            .coerceIn(8388608L, 67108864L)
        val dynamicBufferBytes = min(budget, allocatorCap).toInt()
        val state = RewindState(seconds, dynamicBufferBytes)

        // The previous state is reset, which disables it, before the new one takes its place.
        PlaybackState.drmSessionHolder?.reset()
        PlaybackState.drmSessionHolder = state

        // Equal minimum and maximum speeds of 1.0 stop the player from changing speed to follow
        // the live edge. The tag gives code that reads the item the same state object.
        val item3 = item2.buildUpon()
            .setTag(state)
            .setLiveConfiguration(
                MediaItem.LiveConfiguration.Builder()
                    .setMinPlaybackSpeed(1.0f)
                    .setMaxPlaybackSpeed(1.0f)
                    .build()
            )
            .build()
        state.errorCallback = {
        }

        val mediaUri = item3.localConfiguration!!.uri
        val uri = mediaUri.toString()
        // The hash of the full URI string keys accessTimes, so different URIs that share a hash
        // also share a stamp.
        val hash = uri.hashCode()
        val path = (mediaUri.path ?: "").lowercase(Locale.ROOT)

        val newTypeStr = Util.inferContentTypeForUriAndMimeType(
            mediaUri,
            item3.localConfiguration?.mimeType
        )
        var simple = newTypeStr == 4 // CONTENT_TYPE_PROGRESSIVE
        // The path was lowercased, so these matches ignore case; a match keeps the item off the
        // PublishingMediaSource path.
        var simple2 = listOf(".mp4", ".mkv", ".webm", ".flv", ".mp3", ".aac", ".avi").any { path
            .endsWith(it) }

        var recentAccess = false
        // accessTimes belongs to the companion and is shared by every factory, so each read and
        // write holds its monitor.
        synchronized(accessTimes) {
            val last = accessTimes[hash]
            if (last != null && (SystemClock.elapsedRealtime() - last) < 60_000L) {
                recentAccess = true
            }
        }

        // PublishingMediaSource is used only when every condition holds: inferred type 4, none of
        // the listed extensions, no stamp in the last 60 s, an http, https or udp scheme, and no
        // DRM configuration.
        val rewind = simple && !simple2 && !recentAccess && listOf("http", "https", "udp").contains(mediaUri.scheme) &&
                item3.localConfiguration?.drmConfiguration == null

        val source = if (rewind) {
            // Whenever PublishingMediaSource invokes this lambda, it stamps the URI hash with the
            // current elapsed time. The next item with this URI within 60 s then goes to the plain
            // delegate branch.
            PublishingMediaSource(item3, dataSourceFactory, state) {
                synchronized(accessTimes) {
                    accessTimes.put(hash, SystemClock.elapsedRealtime())
                }
            }

        } else if (simple) {
            // Progressive items outside the publishing path play without any rewind wrapper and
            // are marked not seekable.
            state.seekable = false
            delegateFactory.createMediaSource(item3)
        } else {
            // Other content types keep the delegate's source and get the stretched timeline from
            // RewindMediaSource.
            RewindMediaSource(delegateFactory.createMediaSource(item3), state)
        }

        return source
    }

    override fun getSupportedTypes(): IntArray {
        return delegateFactory.supportedTypes
    }

    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        // The delegate builds every child source here, so settings go to it; returning this keeps
        // chained calls on the wrapper.
        delegateFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        delegateFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    companion object {
        // Elapsed-realtime stamps per URI hash; a recent stamp skips the buffered source.
        @JvmField
        val accessTimes: LinkedHashMap<Int, Long> = object : LinkedHashMap<Int, Long>(16, 0.75f, true) {
            // Access order with a cap of 32: the least recently used stamp goes first.
            override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Int, Long>?): Boolean = size > 32
        }
    }
}
