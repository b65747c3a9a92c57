/*
 * Turns channel references from the controller's active playlists, optionally narrowed to one
 * playlist and one group, into playable Channel objects. A first pass collects the references in
 * playlist order. A second pass groups them by playlist id and loads that playlist's cached
 * channels. It matches each reference by stream id or by a URL-hash key, drops channels that
 * parental or per-playlist settings hide, block or lock, and rewrites the stream URL, tvg id and
 * archive fields. The result keeps the reference order and drops duplicates.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import app.playlists.PlaylistController
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

class PlaylistChannelsLoader(
    private val controller: PlaylistController,
    private val playlistId: String?,
    private val groupId: String?,
) : suspend (CoroutineScope) -> List<Channel> {
    override suspend fun invoke(scope: CoroutineScope): List<Channel> {
        // A null playlistId keeps every active playlist; otherwise only playlists whose id equals
        // it remain.
        val playlists = controller.activePlaylistReferences().filter { playlistId == null || it.id == playlistId }
        val context = controller.primary as Context
        val references = mutableListOf<CustomPlaylistStore.Reference>()
        for (playlist in playlists) {
            val scoped = when {
                groupId == null -> {
                    playlist.channels
                }
                // When a group is requested and parental control blocks it for this playlist, the
                // else branch adds nothing; an unknown group or one without channel ids also adds
                // nothing.
                !ParentalControl(context).isBlocked(playlist.localId, groupId) -> {
                    val group = playlist.groups.orEmpty().firstOrNull { it.id == groupId }
                    val ids = group?.channelIds.orEmpty()
                    if (ids.isEmpty()) {
                        emptyList()
                    } else {
                        // Keep the group's own channel order
                        val byChannelId = playlist.channels.associateBy { it.channelId }
                        // Group ids that match no channel in the playlist are dropped here.
                        ids.mapNotNull { byChannelId[it] }
                    }
                }
                else -> emptyList()
            }
            references += scoped
        }
        // Returning early avoids opening the database and the settings stores when no reference
        // was selected.
        if (references.isEmpty()) return emptyList()

        val db = AppDatabase.getInstance(context)
        val entities = db.playlistDao().getActivePlaylists().associateBy { it.id }
        val channelHelper = ChannelCache.getInstance(context)
        val settingsStore = PlaylistSettingsStore(context)
        val visibilityStore = ChannelStateStore(context)
        val categoryFilter = ParentalPinStore(context)
        val stateStore = ChannelStateStore(context)
        val result = mutableMapOf<CustomPlaylistStore.Reference, Channel>()
        val grouped = references.groupBy { it.playlistId }
        for ((entityId, refs) in grouped) {
            // References whose playlist is not among the active database entities are skipped.
            val entity = entities[entityId] ?: continue
            val channels = channelHelper.getChannels(entity)
            val byId = channels.associateBy { it.streamId }
            // Hash-key matching is built only for playlists of a type other than 0 when at least
            // one reference has a non-blank stream key; otherwise byKey stays empty.
            val byKey = if (entity.type != 0 && refs.any { !it.streamKey.isNullOrBlank() }) {
                val keys = refs.mapNotNull { it.streamKey }.toHashSet()
                // Keys for repeated URLs carry a suffix, so the text before the last '-' is the
                // bare hash to test against each channel URL, e.g. "abc-2" gives "abc".
                val baseKeys = keys.map { it.substringBeforeLast('-') }.toHashSet()
                val occurrences = HashMap<String, Int>()
                val matched = HashMap<String, Channel>()
                for (channel in channels) {
                    val hash = SyncedEpgPlan.hashShort(channel.streamUrl)
                    if (hash in baseKeys) {
                        // Occurrences are counted in channel order: the first channel with hash h
                        // gets key h, the second h-2, the third h-3, so the same URL listed twice
                        // maps to two different keys.
                        val count = (occurrences[hash] ?: 0) + 1
                        occurrences[hash] = count
                        // Repeated URLs are keyed as "<hash>-2", "<hash>-3", ...
                        val key = hash + if (count > 1) "-$count" else ""
                        // Only keys that some reference asked for are stored.
                        if (key in keys) {
                            matched[key] = channel
                        }
                    }
                }
                matched
            } else {
                emptyMap()
            }
            val settings = settingsStore.getSettings(entityId)
            // Type 0 playlists get an XtreamClient built with the decrypted password so their
            // stream URLs are rebuilt; other types keep the cached URL.
            val client = if (entity.type == 0) {
                XtreamClient(entity.serverUrl, entity.username, SecureStringStore.decrypt(context, entity.password), userAgent = settings.userAgent)
            } else {
                null
            }
            for (ref in refs) {
                // Types 0 and 3 match on stream id alone.
                val resolved = when (entity.type) {
                    0, 3 -> byId[ref.streamId]
                    else -> when {
                        !ref.streamKey.isNullOrBlank() -> byKey[ref.streamKey]
                        else -> byId[ref.streamId]?.takeIf { it.name == ref.name && it.tvgId == ref.tvgId }
                    }
                }
                if (resolved == null) continue
                // The channel is dropped if parental control blocks its category, if it is hidden
                // or blocked on its own, if the playlist settings hide or block its group, or if
                // its category is PIN-locked.
                if (ParentalControl(context).isBlocked(entityId, resolved.categoryId) ||
                    visibilityStore.isHidden(resolved.streamId, entityId) ||
                    visibilityStore.isBlocked(resolved.streamId, entityId) ||
                    resolved.categoryId in settings.hiddenGroupIds ||
                    resolved.categoryId in settings.blockedGroupIds ||
                    categoryFilter.isCategoryLocked(resolved.categoryId)
                ) continue
                val label = entity.label
                // The extension passed to buildLiveStreamUrl depends on the HLS preference; with
                // no client, resolved.streamUrl is kept.
                val streamUrl = client?.buildLiveStreamUrl(
                    resolved.streamId,
                    settingsStore.getStreamExtension(entityId, PlaybackSettingsStore(context).isPreferHlsStreamFormat()),
                ) ?: resolved.streamUrl
                // catchupMode 1 sets both archive fields to 0, so the returned channel reports no
                // archive.
                val catchup = settings.catchupMode == 1
                result[ref] = resolved.copy(
                    tvgId = ChannelEditStore(context).resolveTvgId(entityId, resolved.streamId, resolved.tvgId),
                    streamUrl = streamUrl,
                    tvArchive = if (catchup) 0 else resolved.tvArchive,
                    tvArchiveDuration = if (catchup) 0 else resolved.tvArchiveDuration,
                    sourceLabel = label,
                    playlistId = entityId,
                )
            }
        }
        // Walking the references keeps their order; when two references reach the same playlist
        // and stream id, only the first is kept.
        return references
            .mapNotNull { ref -> result[ref] }
            .distinctBy { it.playlistId to it.streamId }
    }
}
