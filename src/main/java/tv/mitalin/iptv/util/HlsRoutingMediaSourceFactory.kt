/*
 * Chooses between two Media3 source factories for each item by inferring its content type from the
 * URI and MIME type. Only items inferred as HLS reach the HLS factory. DRM and load error settings
 * go to both factories, so routing never changes them.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Sends HLS items to the HLS factory and everything else to the default factory.
 */
@OptIn(UnstableApi::class)
class HlsRoutingMediaSourceFactory(
    private val defaultFactory: DefaultMediaSourceFactory,
    private val hlsFactory: HlsMediaSource.Factory,
) : MediaSource.Factory {

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {

        val configuration = mediaItem.localConfiguration
        // An item with no local configuration gets an empty URI, which infers as a non-HLS type
        // and goes to the default factory.
        val uri = configuration?.uri ?: Uri.EMPTY

        // A declared MIME type wins; otherwise the type comes from the URI path, e.g. a path
        // ending in ".m3u8" is HLS.
        val type = Util.inferContentTypeForUriAndMimeType(uri, configuration?.mimeType)

        return if (type == C.CONTENT_TYPE_HLS) {
            hlsFactory.createMediaSource(mediaItem)
        } else {
            defaultFactory.createMediaSource(mediaItem)
        }
    }

    /**
     * Returns this rather than a delegate so chained calls stay on the router.
     */
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        defaultFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        hlsFactory.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }

    override fun setLoadErrorHandlingPolicy(loadErrorHandlingPolicy: LoadErrorHandlingPolicy): MediaSource.Factory {
        defaultFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        hlsFactory.setLoadErrorHandlingPolicy(loadErrorHandlingPolicy)
        return this
    }

    /**
     * Only the default factory's types are reported, so HLS is listed just if that factory
     * supports it.
     */
    override fun getSupportedTypes(): IntArray {
        return defaultFactory.supportedTypes
    }
}
