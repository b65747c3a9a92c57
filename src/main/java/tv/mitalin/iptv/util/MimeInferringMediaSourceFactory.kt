/*
 * Builds media sources through a delegate factory, first filling in a cached stream entry for
 * items that lack a MIME type. Every created source is then wrapped in a period-wrapping source.
 * Settings calls pass straight to the delegate and return this wrapper.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.MediaItem
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import app.compat.StreamHelper

/** Applies a cached stream entry to items without a MIME type and wraps every created source. */
class MimeInferringMediaSourceFactory(private val delegate: MediaSource.Factory) : MediaSource.Factory {
    @OptIn(UnstableApi::class)
    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        val local = mediaItem.localConfiguration
        // The cache is consulted only when no MIME type is set; an item without local
        // configuration passes a null URI to the lookup.
        val cacheEntry = if (local?.mimeType == null) StreamHelper.getUriCacheEntry(local?.uri) else null
        val itemToUse = if (cacheEntry != null) {
            cacheEntry.applyTo(mediaItem)
        } else mediaItem
        // The wrap applies whether or not a cache entry was used.
        return PeriodWrappingMediaSource(
            delegate.createMediaSource(itemToUse),
            // Nothing waits on these periods loading.
            {}
        )
    }

    @OptIn(UnstableApi::class)
    override fun getSupportedTypes(): IntArray = delegate.supportedTypes
    @OptIn(UnstableApi::class)
    override fun setDrmSessionManagerProvider(drmSessionManagerProvider: DrmSessionManagerProvider): MediaSource.Factory {
        // Returning this, not the delegate's result, keeps chained calls on the wrapper.
        delegate.setDrmSessionManagerProvider(drmSessionManagerProvider)
        return this
    }
    @OptIn(UnstableApi::class)
    override fun setLoadErrorHandlingPolicy(policy: LoadErrorHandlingPolicy): MediaSource.Factory {
        delegate.setLoadErrorHandlingPolicy(policy)
        return this
    }
}
