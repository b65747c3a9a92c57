/*
 * Looks up a channel through the multiview sources by playlist and stream id, then merges the
 * result with the original. Resolved fields that are null, blank, or zero or below fall back to
 * the channel's own values. If nothing resolves, the channel is returned unchanged.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources
import tv.mitalin.iptv.ui.search.SearchActivity

suspend fun SearchActivity.resolveChannel(channel: Channel): Channel {
        val sources = MultiviewSources(this)
        val sourceId = MultiviewSourceId(channel.playlistId, channel.streamId)
        val resolved = sources.resolve(sourceId, false)
        // Example: a source with tvArchive 0 and a channel with tvArchive 1 gives 1, and a blank
        // source logoUrl keeps the channel's logo.
        return resolved?.let { source ->
            source.copy(
                logoUrl = source.logoUrl?.takeIf { it.isNotBlank() } ?: channel.logoUrl,
                tvgId = source.tvgId?.takeIf { it.isNotBlank() } ?: channel.tvgId,
                rawTvgId = source.rawTvgId?.takeIf { it.isNotBlank() } ?: channel.rawTvgId,
                categoryId = if (source.categoryId.isNotBlank()) source.categoryId else channel.categoryId,
                tvArchive = if (source.tvArchive > 0) source.tvArchive else channel.tvArchive,
                tvArchiveDuration = if (source.tvArchiveDuration > 0) source.tvArchiveDuration else channel.tvArchiveDuration,
                sourceLabel = if (source.sourceLabel.isNotBlank()) source.sourceLabel else channel.sourceLabel,
            )
        } ?: channel
    }
