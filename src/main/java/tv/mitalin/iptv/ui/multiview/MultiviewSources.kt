/*
 * Supplies multiview with the playlists and channels it may show, and turns a saved source (a
 * playlist id plus a streamId) into a playable channel. Both channels and resolve find the
 * playlist through playlists. They then filter channels through permitted, which consults the
 * parental, lock, channel-state and group settings stores. After that, resolve builds the stream
 * URL by playlist type, picks an EPG key and can run the link resolver, all on the IO dispatcher.
 */
package tv.mitalin.iptv.ui.multiview

import android.content.Context
import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.playlists.PlaylistController
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.PlaybackState

/**
 * Where multiview channels come from: the playlists and channels it may show,
 * and saved sources (a playlist and a streamId) resolved into playable channels.
 */
class MultiviewSources(
    private val context: Context,
    private val unlockedCategories: () -> Set<String> = { emptySet() },
) {
    private val repository = ChannelCache.getInstance(context)
    private val settings = PlaylistSettingsStore(context)
    private val parental = ParentalControl(context)
    private val locks = ParentalPinStore(context)
    private val channelState = ChannelStateStore(context)
    private val profile = ProfileRepository(context)
    private val playback = PlaybackSettingsStore(context)

    /** Active playlists of the current profile; none when its policy doesn't allow Live TV. */
    suspend fun playlists(): List<PlaylistEntity> = withContext(Dispatchers.IO) {
        // When this is empty, channels returns nothing, and a playlist found through resolve's
        // fallback still fails permitted on this same check.
        if (!parental.activePolicy().live) return@withContext emptyList()
        // Only playlists the DAO reports as active are offered, narrowed further to the ones the
        // profile allows for Live TV.
        profile.getLivePlaylists(AppDatabase.getInstance(context).playlistDao().getActivePlaylists())
    }

    /** Whether [channel] may be shown: profile policy, hidden/blocked state,
     *  parental category lock (unless unlocked) and the playlist's category filters. */
    private fun permitted(
        channel: Channel,
        playlist: PlaylistEntity,
    ): Boolean {
        // The first failing check rejects the channel; parental blocks are keyed by playlist and
        // category, hidden and blocked state by streamId and playlist.
        if (!parental.activePolicy().live) return false
        if (parental.isBlocked(playlist.id, channel.categoryId)) return false
        if (!parental.isRatingAllowed(null)) return false
        if (channelState.isHidden(channel.streamId, playlist.id)) return false
        if (channelState.isBlocked(channel.streamId, playlist.id)) return false
        if (locks.isCategoryLocked(channel.categoryId) &&
            channel.categoryId !in unlockedCategories() &&
            !(PlaybackState.currentChannel != null &&
                PlaybackState.lastPositionMs == playlist.id &&
                PlaybackState.lastErrorCode == channel.streamId)
        ) return false
        if (settings.isHiddenGroup(channel.categoryId, playlist.id)) return false
        return !settings.isBlockedGroup(channel.categoryId, playlist.id)
    }

    suspend fun channels(
        playlistId: Long,
        query: String,
        page: Int,
    ): Pair<List<Channel>, Boolean> =
        withContext(Dispatchers.IO) {
            ChannelStateStore.blockedCache = null
            ChannelStateStore.hiddenCache = null
            PlaylistSettingsStore.settingsCache.remove(playlistId)
            // An unknown, inactive or disallowed playlist gives an empty page with no more pages.
            val p = playlists().firstOrNull { it.id == playlistId } ?: return@withContext emptyList<Channel>() to false
            // A channel is kept when permitted and the query is blank, appears case-insensitively
            // in its name, or equals its number as text. The sequence then skips page times
            // PAGE_SIZE matches and takes one extra; for page 2 that skips 300 matches and takes
            // up to 151, and a negative page counts as 0.
            val page = repository.getChannels(p).asSequence()
                .filter { permitted(it, p) && (query.isBlank() || it.name.contains(query, ignoreCase = true) || it.num.toString() == query) }
                .drop(page.coerceAtLeast(0) * PAGE_SIZE).take(PAGE_SIZE + 1).toList()
            // The extra match only signals that a next page exists: 151 matches give the first 150
            // and true, 150 or fewer give false.
            page.take(PAGE_SIZE) to (page.size > PAGE_SIZE)
        }

    /** A saved source [id] as a playable channel, or null when its playlist is
     *  gone or the channel isn't permitted. [cachedOnly] is passed on to the
     *  channel and EPG id lookups; [resolveLink] also resolves the final link. */
    suspend fun resolve(id: MultiviewSourceId, resolveLink: Boolean = true, cachedOnly: Boolean = false): Channel? =
        withContext(Dispatchers.IO) {
            ChannelStateStore.blockedCache = null
            ChannelStateStore.hiddenCache = null
            PlaylistSettingsStore.settingsCache.remove(id.playlistId)
            var playlist = playlists().firstOrNull { it.id == id.playlistId }
            // A playlist missing from the profile's live list is still accepted when the
            // controller reports the stream in it and the playlist is active.
            if (playlist == null && PlaylistController(context).isChannelInPlaylist(id.playlistId, id.streamId)) {
                playlist = AppDatabase.getInstance(context).playlistDao().getActivePlaylists()
                    .firstOrNull { it.id == id.playlistId }
            }
            playlist ?: return@withContext null
            val lookupStartedAt = SystemClock.elapsedRealtime()
            val channel = repository.getChannel(playlist, id.streamId, cachedOnly)
                ?.takeIf { permitted(it, playlist) }
                ?: return@withContext null
            // Type 0 playlists get a URL built from the server address minus trailing slashes, the
            // decrypted password, the playlist's user agent and an extension chosen by the HLS
            // preference; other types keep the channel's URL.
            val streamUrl: String = when (playlist.type) {
                0 -> XtreamClient(playlist.serverUrl.trimEnd('/'), playlist.username, SecureStringStore.decrypt(context, playlist.password), userAgent = settings.getSettings(playlist.id).userAgent)
                    .buildLiveStreamUrl(
                        channel.streamId,
                        settings.getStreamExtension(playlist.id, playback.isPreferHlsStreamFormat()),
                    )
                else -> channel.streamUrl
            }
            val urlBuiltAt = SystemClock.elapsedRealtime()
            // A blank tvgId counts as absent, so the provider's own tvg id is used.
            val epgKey = channel.tvgId?.takeIf { it.isNotBlank() }
                ?: channel.rawTvgId?.takeIf { it.isNotBlank() }
            // The copy swaps in that URL, the EPG key resolved for this playlist and stream, and
            // the playlist's id and label; rawTvgId becomes the chosen key, null when both ids are
            // blank or missing.
            val resolved = channel.copy(
                streamUrl = streamUrl,
                tvgId = SyncedEpgStore.get(context)
                    .resolveKey(playlist.id, channel.streamId, epgKey.orEmpty()),
                playlistId = playlist.id,
                sourceLabel = playlist.label,
                rawTvgId = epgKey,
            )
            // With resolveLink false the link resolver is skipped and the built channel is
            // returned as is.
            if (!resolveLink) resolved
            else StalkerLinkResolver(resolved, false, context).resolve()
        }

    fun userAgent(playlistId: Long): String = settings.getSettings(playlistId).userAgent

    companion object {
        const val PAGE_SIZE = 150
    }
}
