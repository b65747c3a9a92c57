package tv.mitalin.iptv.data

import app.AppContainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import app.playlists.PlaylistController
import tv.mitalin.iptv.data.model.Channel

/**
 * Loads the channel list shown in the live-TV browser: the channels of all
 * active playlists, filtered by hidden/blocked/locked state, plus the custom
 * channels.
 */
class ActivePlaylistChannelLoader(private val deps: AppContainer) {

    /**
     * Loads the full, filtered Live TV channel list. [scope] is checked for
     * cancellation while the channels are processed.
     */
    suspend fun load(scope: CoroutineScope): List<Channel> {
        val ctx = deps.context
        val policy = ParentalControl.activePolicy(ParentalControl(ctx))
        // A policy that disallows live TV returns nothing, not even custom channels.
        if (!policy.live) return emptyList()

        val channelNameStore = ChannelNameStore(ctx)
        val syncedEpgStore = SyncedEpgStore.get(ctx)
        val profileRepo = ProfileRepository(ctx)
        val playlistDao = deps.database.value.playlistDao()
        val activePlaylists = playlistDao.getActivePlaylists()
        val sources = profileRepo.getLivePlaylists(activePlaylists)

        val allHidden = deps.channelState.value.getHiddenStreamIds()
        val blockedStreamIds = deps.channelState.value.getBlockedStreamIds()
        val lockedCategories = deps.parentalControl2.value.getLockedCategories()

        val result = mutableListOf<Channel>()
        sources.forEach { playlist ->
            // Per-playlist user agent and live stream extension.
            val settings = deps.playlistSettings.value.getSettings(playlist.id)
            val liveExtension = deps.playlistSettings.value
                .getStreamExtension(playlist.id, deps.playbackSettings.value.isPreferHlsStreamFormat())
            val clientFactory = deps.channelCache.value
            val channels = clientFactory.getChannels(playlist)
            val plan = syncedEpgStore.getPlan(playlist.id)
            // Mapped EPG ids keyed by stream id, used when a channel has no tvg-id of its own.
            val tvgIdOverrides = clientFactory.getCachedChannelMap(playlist.id) ?: emptyMap()
            // Only type 0 playlists get a client that rebuilds stream URLs. Other types keep
            // ch.streamUrl unchanged.
            val client = if (playlist.type == 0) {
                XtreamClient(
                    playlist.serverUrl.trimEnd('/'),
                    playlist.username, CredentialCrypto.decryptString(ctx, playlist.password),
                    settings.userAgent
                )
            } else {
                null
            }
            channels.forEachIndexed { index, ch ->
                // Check for cancellation every 256 channels.
                if ((index and 0xFF) == 0) scope.coroutineContext.ensureActive()
                // Hidden and blocked sets use the "playlistId-streamId" form, e.g. "3-1201".
                // Policy keys use "playlistId:categoryId", e.g. "3:17".
                val compositeKey = "${ch.playlistId}-${ch.streamId}"
                if (compositeKey in allHidden) return@forEachIndexed
                if (compositeKey in blockedStreamIds) return@forEachIndexed
                // Locked categories are matched by bare categoryId, so one entry applies to every
                // playlist.
                if (ch.categoryId in lockedCategories) return@forEachIndexed
                // Categories locked by the active parental policy.
                if ("${playlist.id}:${ch.categoryId}" in policy.lockedCategoryKeys) return@forEachIndexed
                // A null URL from the client falls back to the channel's own streamUrl.
                val buildUrl = if (client != null) {
                    { streamId: Int ->
                        client.buildLiveStreamUrl(streamId, liveExtension) ?: ch.streamUrl
                    }
                } else {
                    { _: Int -> ch.streamUrl }
                }
                // Own non-blank tvg-id first, otherwise the mapped one.
                val effectiveTvgId = ch.tvgId?.takeIf { it.isNotBlank() }
                    ?: tvgIdOverrides[ch.streamId]
                result.add(
                    ch.copy(
                        name = channelNameStore.getName(playlist.id, ch.streamId, ch.name),
                        sourceLabel = playlist.label,
                        sourceProfileId = playlist.id,
                        streamUrl = buildUrl(ch.streamId),
                        tvgId = plan?.key(playlist.id, ch.streamId, effectiveTvgId) ?: effectiveTvgId,
                        resolvedTvgId = effectiveTvgId
                    )
                )
            }
        }
        // Custom channels skip the hidden, blocked and locked filters above.
        val customChannels = PlaylistController(ctx).getAllCustomChannels()
        result.addAll(customChannels)

        // Deduplicate channels sharing the same playlistId and streamId
        val seenKeys = HashSet<Pair<Long, Int>>()
        // The first occurrence wins. Playlist channels come before custom ones, so they win a key
        // clash.
        return result.filter { seenKeys.add(it.playlistId to it.streamId) }
    }
}
