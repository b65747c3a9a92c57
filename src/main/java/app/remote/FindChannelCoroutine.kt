package app.remote

import app.kotlin.SupportUtils
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/**
 * Resolves a PlayMediaRequest to a Channel loaded from the active live playlists.
 * Match order:
 *   1. Content ID within the playlists accepted by the server/user/type filter
 *   2. TVG ID, then name slug, within those playlists
 *   3. TVG ID and name slug together, across all live playlists
 */
class FindChannelCoroutine(
    private val host: RemoteControlHandler,
    private val repository: ProfileRepository,
    private val request: PlayMediaRequest,
) {
    suspend fun run(): Channel? {
        val ctx = host.appContext
        val playlists = AppDatabase.getInstance(ctx).playlistDao().getActivePlaylists()
        val activePlaylists = repository.getLivePlaylists(playlists)
        val cache = ChannelCache.getInstance(ctx)
        // Every live playlist's channels are loaded once here and reused for all passes and for
        // the final lookup.
        val ownChannels = HashMap<Long, List<Channel>>(activePlaylists.size).also { map ->
            for (playlist in activePlaylists) map[playlist.id] = cache.getChannels(playlist)
        }
        val candidates = activePlaylists.map { playlist ->
            PlaylistInfo(
                id = playlist.id,
                name = playlist.label,
                type = playlist.type,
                url = playlist.serverUrl,
                username = playlist.username,
            )
        }
        val channelsFor = { playlistId: Long ->
            ownChannels[playlistId].orEmpty().map { ChannelCandidate(playlistId, it.streamId, it.name, it.tvgId) }
        }
        // If nothing passes the filter, passes 1 and 2 find nothing and only pass 3 can match.
        val filtered = SupportUtils.filterByServerAndUser(
            candidates,
            request.serverUrl,
            request.username,
            request.playlistType,
        )

        // ── Pass 1: content ID inside the filtered set ─────────────────────────
        var hit: ChannelCandidate? = null
        for (playlist in filtered) {
            // The first playlist in filter order that has the content ID wins.
            hit = channelsFor(playlist.id).firstOrNull { it.streamId == request.streamId }
            if (hit != null) break
        }

        if (hit == null) {
            val normalised = PairingUtils.slugify(request.streamName)
            // A blank or whitespace-only TVG ID counts as absent, so every TVG ID check is
            // skipped.
            val normalisedTvg = request.tvgId?.trim()?.takeIf { it.isNotEmpty() }

            // ── Pass 2: TVG ID, then name slug, inside the filtered set ────────
            for (playlist in filtered) {
                val channels = channelsFor(playlist.id)
                if (normalisedTvg != null) {
                    hit = channels.firstOrNull { it.tvgId.equals(normalisedTvg, ignoreCase = true) }
                    if (hit != null) break
                }
                // Skipped when the name slugifies to empty, so an empty slug never matches by
                // name.
                if (normalised.isNotEmpty()) {
                    hit = channels.firstOrNull { PairingUtils.slugify(it.name) == normalised }
                    if (hit != null) break
                }
            }

            // ── Pass 3: TVG ID and name slug together, across all playlists ────
            if (hit == null) {
                // Searches every live playlist, ignoring the server filter, so both keys must
                // match to avoid picking a channel from an unrelated playlist.
                for (playlist in candidates) {
                    val channels = channelsFor(playlist.id)
                    if (normalisedTvg != null && normalised.isNotEmpty()) {
                        hit = channels.firstOrNull {
                            it.tvgId.equals(normalisedTvg, ignoreCase = true) &&
                                PairingUtils.slugify(it.name) == normalised
                        }
                        if (hit != null) break
                    }
                }
            }
        }

        // Return the Channel object by matching the streamId in the winning playlist
        val resolvedHit = hit ?: return null
        // The hit is only a candidate; the Channel is fetched from that playlist's loaded list by
        // stream ID, giving null if absent.
        val playlistChannels = ownChannels[resolvedHit.playlistId].orEmpty()
        return playlistChannels.firstOrNull { it.streamId == resolvedHit.streamId }
    }
}

/** A channel of one playlist, as the passes above compare it. */
private data class ChannelCandidate(val playlistId: Long, val streamId: Int, val name: String, val tvgId: String?)
