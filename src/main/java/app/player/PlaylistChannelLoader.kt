/*
 * Builds the list of source candidates for the channel being played, drawn from the profile's
 * visible active playlists. Channels are loaded and filtered per playlist, then
 * ChannelNameNormalizer matches them against this loader's stream name, provider, type and
 * category. If a narrowed search finds at most one match, it is repeated over all active
 * playlists. If there are still no matches, a single candidate is built from the current channel.
 * The result pairs the candidates with whether more than one playlist is active.
 */
package app.player

import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameNormalizer
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SourceCandidate
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

class PlaylistChannelLoader(
    private val activity: PlayerActivity,
    private val streamUrl: String,
    private val providerKey: Long,
    private val channelType: Int,
    private val categoryId: String
) {
    /**
     * The Boolean is true whenever two or more visible active playlists exist, whether or not any
     * candidates were found.
     */
    suspend fun load(): Pair<List<SourceCandidate>, Boolean> {
        val context = activity
        val db = AppDatabase.getInstance(context)
        val profileRepository = ProfileRepository(context)
        val playlistDao = db.playlistDao()
        // playlistMap covers all active playlists, so labels are available for both passes.
        val active = profileRepository.getVisiblePlaylists(playlistDao.getActivePlaylists())
        val playlistMap = active
            .associateBy { it.id }

        val playlistSettingsManager = PlaylistSettingsStore(context)
        val channelRepository = ChannelCache.getInstance(context)
        val channelStateStore = ChannelStateStore(context)
        // The hidden and blocked sets are read once and reused for both loadChannels passes.
        val hiddenStreamIds = channelStateStore.getHiddenStreamIds()
        val blockedStreamIds = channelStateStore.getBlockedStreamIds()
        val parentalControl = ParentalControl(context)
        val parentalPolicy = parentalControl.getActivePolicy()
        val shouldDeduplicate =
            activity.settings.getChannelDeduplicationMode() == "per_playlist"

        // In per_playlist mode the search starts with the provider's playlist only; if that id
        // isn't active the filter comes back empty, and all active playlists are used instead.
        var playlistsToCheck = if (shouldDeduplicate) {
            val targetPlaylists = active
                .filter { it.id == providerKey }
            targetPlaylists.takeIf { it.isNotEmpty() } ?: active
        } else {
            active
        }

        var channels = loadChannels(
            playlistSettingsManager,
            context,
            channelRepository,
            parentalPolicy,
            hiddenStreamIds,
            blockedStreamIds,
            playlistsToCheck
        )
        var candidates = ChannelNameNormalizer.findMatchingChannels(
            streamUrl,
            providerKey,
            channelType,
            categoryId,
            channels,
            playlistMap.mapValues { it.value.label },
            Int.MAX_VALUE
        )

        // Search all playlists when the filtered set yields at most one match
        if (candidates.size <= 1 && playlistsToCheck.size < active.size) {
            // For example, with 3 active playlists, 1 searched and 1 match, the channels are
            // reloaded across all 3; when all playlists were already searched, this second pass is
            // skipped.
            playlistsToCheck = active
            channels =
                loadChannels(
                    playlistSettingsManager,
                    context,
                    channelRepository,
                    parentalPolicy,
                    hiddenStreamIds,
                    blockedStreamIds,
                    playlistsToCheck
                )
            candidates = ChannelNameNormalizer.findMatchingChannels(
                streamUrl,
                providerKey,
                channelType,
                categoryId,
                channels,
                playlistMap.mapValues { it.value.label },
                Int.MAX_VALUE
            )
        }

        if (candidates.isEmpty()) {
            // The fallback depends on the activity's streamUrl not being blank; otherwise an empty
            // list is returned.
            if (!activity.streamUrl.isBlank()) {
                // The globally current channel is preferred; if there is none, one is built from
                // this loader's values and the activity's fields, labelled with the provider
                // playlist's label or an empty string.
                val channel =
                    PlaybackState.currentChannel ?: Channel(
                        channelType,
                        streamUrl,
                        activity.channelLogoUrl,
                        activity.categoryName,
                        categoryId,
                        0,
                        activity.streamUrl,
                        sourceLabel = playlistMap[providerKey]?.label ?: "",
                        playlistId = providerKey
                    )
                // The display name falls back to the raw stream name when cleaning leaves it
                // blank; the badges and quality score come from the same parse.
                val parsed = ChannelNameNormalizer.parseRawName(streamUrl)
                candidates = listOf(
                    SourceCandidate(
                        channel,
                        parsed.cleanedDisplayName.takeIf { it.isNotBlank() } ?: streamUrl,
                        streamUrl,
                        playlistMap[providerKey]?.label ?: "",
                        parsed.badges,
                        parsed.qualityScore,
                        true
                    )
                )
            }
        }
        return Pair(candidates, active.size > 1)
    }

    companion object {
        /**
         * Output follows playlist order, then cache order within each playlist. A channel is
         * dropped if its group is hidden or blocked, if the parental policy blocks it, or if its
         * stream is hidden or blocked. Each kept channel is copied with a rebuilt URL, the
         * playlist label and the playlist id.
         */
        suspend fun loadChannels(
            settingsManager: PlaylistSettingsStore,
            activity: PlayerActivity,
            sourceRepository: ChannelCache,
            parentalPolicy: ParentalPolicy,
            hiddenStreamIds: Set<String>,
            blockedStreamIds: Set<String>,
            playlists: List<PlaylistEntity>
        ): List<Channel> {
            val result = mutableListOf<Channel>()
            for (playlist in playlists) {
                val settings = settingsManager.getSettings(playlist.id)
                // The per-playlist extension is resolved against the global HLS preference.
                val preferredExtension =
                    settingsManager.getStreamExtension(
                        playlist.id,
                        activity.settings.isPreferHlsStreamFormat()
                    )
                // Only type 0 playlists get a client, built with trailing slashes trimmed from the
                // server URL and the stored password decrypted.
                val xtreamClient = if (playlist.type == 0) {
                    XtreamClient(
                        playlist.serverUrl.trimEnd('/'),
                        playlist.username,
                        SecureStringStore.decrypt(
                            activity,
                            playlist.password
                        ),
                        settings.userAgent
                    )
                } else {
                    null
                }
                for (channel in sourceRepository.getChannels(playlist)) {
                    // The composite key, e.g. playlist 7 and stream "123" giving "7-123", is the
                    // form checked against the hidden and blocked sets.
                    val streamId = "${playlist.id}-${channel.streamId}"
                    if (channel.categoryId in settings.hiddenGroupIds) continue
                    if (channel.categoryId in settings.blockedGroupIds) continue
                    // Parental rules use a colon key instead, e.g. "7:news".
                    if (parentalPolicy.blocks("${playlist.id}:${channel.categoryId}")) continue
                    if (streamId in hiddenStreamIds) continue
                    if (streamId in blockedStreamIds) continue
                    result.add(
                        channel.copy(
                            streamUrl = xtreamClient?.buildLiveStreamUrl(
                                channel.streamId,
                                preferredExtension
                            ) ?: channel.streamUrl,
                            sourceLabel = playlist.label,
                            playlistId = playlist.id
                        )
                    )
                }
            }
            return result
        }
    }
}
