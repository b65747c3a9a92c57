/*
 * Resolves a channel's logo, using its own URL when present and otherwise looking it up in the
 * cached playlist.
 */
package app.playlist

import android.content.Context
import tv.mitalin.iptv.data.model.Channel

suspend fun Channel.fetchChannelLogoFromCache(
    repository: HomeViewModel,
): String? {
    if (!logoUrl.isNullOrBlank()) return logoUrl

    val playlist = repository.loadPlaylists().firstOrNull { it.id == playlistId }
    val memorySaver = repository.context.getSharedPreferences("memory_saver", Context.MODE_PRIVATE)
        .getBoolean("memory_saver_enabled", false)
    if (playlist == null) return null

    // Looks up this one stream in the cached playlist, passing the memory-saver setting along. An
    // absent entry yields null.
    return repository.cache.getChannelsByIds(playlist, listOf(streamId), memorySaver)[streamId]?.logoUrl
}
