/*
 * Picks the channel a step of offset away from the current one and prepares it for playback,
 * wrapping around at the ends of the list. resolve first tries the channel list it was given, then
 * resolveRemaining tries custom lists, favourites, a custom group, the playlist's group and
 * finally the whole visible playlist, in that order. The first source that holds the current
 * channel decides the result. Lists chosen from these sources are also stored in
 * PlaybackState.channelList. findNextChannel builds the final stream URL, resolves it off the main
 * thread and pairs the result with any "stalker:" URL.
 */
package app.player

import app.playlists.PlaylistController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.StalkerLinkResolver
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.util.PlaybackState

/**
 * The current channel is matched by playlistId together with streamId, except in the plain
 * playlist path, which matches by streamId alone. liveOnly turns on the parental live check,
 * locked categories and active-playlist checks, and turns off group-based navigation.
 */
class AdjacentChannelResolver(
    private val offset: Int,
    private val streamId: Int,
    private val playlistId: Long,
    private val categoryKey: String,
    private val fallbackCategory: String,
    private val channels: List<Channel>,
    private val activity: PlayerActivity,
    private val liveOnly: Boolean
) {

    /**
     * Returns null when nothing can be played; otherwise returns the resolver's result and the
     * "stalker:" URL, which may be null.
     */
    suspend fun resolve(): Pair<Any?, String?>? {
        val db = AppDatabase.getInstance(this.activity)
        val settingsStore = PlaylistSettingsStore(this.activity)
        val nameStore = ChannelNameStore(this.activity)
        val parentalControl = ParentalControl(this.activity)
        val pol = parentalControl.activePolicy()

        // With liveOnly set, a policy that forbids live TV or rejects a null rating stops every
        // path before any list is searched.
        if (this.liveOnly && (!pol.live || !parentalControl.isRatingAllowed(null))) {
            return null
        }

        // A single-entry list has no neighbour, so it goes straight to the other sources.
        if (this.channels.size > 1) {
            val channels = this.channels
            val index = channels.indexOfFirst { c -> c.playlistId == this.playlistId && c.streamId == this.streamId }
            if (index >= 0) {
                // Adding size keeps a step back from the first entry in range: size 5, index 0,
                // offset -1 gives (5 + -1) % 5 = 4, the last entry; index 4, offset 1 gives 10 % 5
                // = 0.
                val nextIndex = (channels.size + (index + this.offset)) % channels.size
                val nextChannel = channels[nextIndex]
                val key = this.categoryKey
                // The key gives the category only when its prefix names the next channel's
                // playlist; otherwise the channel's own category is used.
                val normalizedCategory = if (key.startsWith("PL_CAT_" + nextChannel.playlistId + "_")) {
                    key.removePrefix("PL_CAT_" + nextChannel.playlistId + "_")
                } else {
                    nextChannel.categoryId
                }
                // nextIndex + 1 is passed as the 1-based channel number shown to the user.
                val channel = findNextChannel(this.activity, db, this.liveOnly, settingsStore, nameStore, nextChannel, nextIndex + 1, normalizedCategory)
                // A null here, for example from an inactive playlist, falls through to the other
                // sources instead of ending the search.
                if (channel != null) return channel
            }
        }

        return resolveRemaining(db, settingsStore, nameStore, pol)
    }

    /**
     * Unlike the first path in resolve, the custom and favourite branches return findNextChannel's
     * result directly, even when it is null, once they hold the current channel.
     */
    private suspend fun resolveRemaining(
        database: AppDatabase,
        settingsStore: PlaylistSettingsStore,
        nameStore: ChannelNameStore,
        policy: ParentalPolicy
    ): Pair<Any?, String?>? {
        val key = this.categoryKey

        // "CUSTOM_ALL_" loads by entry id; any other key that reaches here has the "CUSTOM_GROUP_"
        // prefix and loads by group id.
        if (key.startsWith("CUSTOM_ALL_") || key.startsWith("CUSTOM_GROUP_")) {
            val loader = PlaylistController(this.activity)
            val customChannels = if (!key.startsWith("CUSTOM_ALL_")) {
                loader.loadChannels(groupId = key.removePrefix("CUSTOM_GROUP_"))
            } else {
                loader.loadChannels(entryId = key.removePrefix("CUSTOM_ALL_"))
            }
            val index = customChannels.indexOfFirst { it.playlistId == this.playlistId && it.streamId == this.streamId }
            if (index >= 0 && customChannels.size > 1) {
                // The list is published before the neighbour is picked, so later steps use this
                // same list.
                PlaybackState.channelList = customChannels
                val nextIndex = (customChannels.size + (index + this.offset)) % customChannels.size
                val next = customChannels[nextIndex]
                return findNextChannel(this.activity, database, this.liveOnly, settingsStore, nameStore, next, nextIndex + 1, next.categoryId)
            }
        }

        if (key == "ALL_FAV" || key.startsWith("PL_FAV_")) {
            // "ALL_FAV" yields no playlist id, so every favourite is kept
            val favPlaylistId = key.removePrefix("PL_FAV_").toLongOrNull()
            // Favourites keep the order of the snapshot. A key "PL_FAV_" whose suffix is not a
            // number also gives a null id and so keeps every favourite.
            val favourites = database.favouriteDao().observeAllSnapshot()
                .filter { favPlaylistId == null || it.playlistId == favPlaylistId }
            val favChannels = favourites.map {
                Channel(
                    it.streamId, it.name, it.logoUrl, it.categoryId, it.tvgId, 0, "",
                    it.tvArchive, it.tvArchiveDuration, true, playlistId = it.playlistId
                )
            }
            val index = favChannels.indexOfFirst { it.playlistId == this.playlistId && it.streamId == this.streamId }
            // As with the other lists, at least two entries are needed for there to be a
            // neighbour.
            if (index >= 0 && favChannels.size > 1) {
                PlaybackState.channelList = favChannels
                val nextIndex = (favChannels.size + (index + this.offset)) % favChannels.size
                val next = favChannels[nextIndex]
                return findNextChannel(this.activity, database, this.liveOnly, settingsStore, nameStore, next, nextIndex + 1, next.categoryId)
            }
        }

        // Everything below needs a real playlist, so ids of zero or less end the search here.
        if (this.playlistId <= 0L) return null
        val playlist = database.playlistDao().getById(this.playlistId)
        if (playlist == null || this.liveOnly && !playlist.isActive) return null

        val playlistSettings = settingsStore.getSettings(playlist.id)
        val stateStore = ChannelStateStore(this.activity)
        val groupRepository = GroupSettingsStore(this.activity)
        // Both sets hold keys in the form "playlistId-streamId".
        val hiddenStreamKeys = stateStore.getHiddenStreamIds()
        val blockedStreamKeys = stateStore.getBlockedStreamIds()
        // Locked categories are only removed when navigating live channels.
        val excludedCategoryIds: Set<String> = if (this.liveOnly) {
            ParentalPinStore(this.activity).getLockedCategories()
        } else {
            emptySet()
        }

        // (playlist id, group id) of the group the current channel was opened from
        val groupRef: Pair<Long, String>? = when {
            // For example "ALL_CUSTOM_GROUP_12_news" gives (12, "news"). A missing separator or a
            // non-numeric id gives no group.
            key.startsWith("ALL_CUSTOM_GROUP_") -> {
                val rest = key.removePrefix("ALL_CUSTOM_GROUP_")
                val separator = rest.indexOf('_')
                if (separator > 0) {
                    rest.substring(0, separator).toLongOrNull()?.let { Pair(it, rest.substring(separator + 1)) }
                } else {
                    null
                }
            }
            !key.startsWith("ASSIGNED_CUSTOM_") -> when {
                key.startsWith("PL_CAT_" + playlist.id + "_") ->
                    Pair(playlist.id, key.removePrefix("PL_CAT_" + playlist.id + "_"))
                !this.fallbackCategory.isBlank() -> Pair(playlist.id, this.fallbackCategory)
                else -> null
            }
            else -> {
                // The segment up to the first underscore is skipped, then the rest is read as
                // id_group: "ASSIGNED_CUSTOM_x_7_g1" gives (7, "g1").
                val rest = key.removePrefix("ASSIGNED_CUSTOM_")
                val separator = rest.indexOf('_')
                val tail = if (separator >= 0) rest.substring(separator + 1) else ""
                val tailSeparator = tail.indexOf('_')
                if (tailSeparator > 0) {
                    tail.substring(0, tailSeparator).toLongOrNull()?.let { Pair(it, tail.substring(tailSeparator + 1)) }
                } else {
                    null
                }
            }
        }
        // Without a parsed reference there are no group settings, and the custom-group branch
        // below is skipped.
        val groupSettings = groupRef?.let { groupRepository.getSettings(it.second, it.first) }

        if (!this.liveOnly && groupRef != null && groupSettings != null &&
            (groupSettings.isCustomGroup || groupSettings.addedChannelRefs.isNotEmpty())
        ) {
            // Custom groups can reference channels of several playlists
            val refs = GroupSettingsStore.getAllChannelRefs(groupRef.first, groupSettings)
            // Only active playlists are looked up, so references into inactive playlists are
            // dropped.
            val playlistsById = database.playlistDao().getActivePlaylists().associateBy { it.id }
            val refCache = ChannelCache.getInstance(this.activity)
            val activePolicy = ParentalControl(this.activity).activePolicy()
            val resolved = HashMap<Pair<Long, Int>, Channel>(refs.size)
            // References are grouped by playlist so each playlist's cache is read once for all of
            // its ids.
            for ((refPlaylistId, playlistRefs) in refs.groupBy { it.first }) {
                val entity = playlistsById[refPlaylistId] ?: continue
                val settings = settingsStore.getSettings(refPlaylistId)
                val ids = playlistRefs.mapTo(HashSet()) { it.second }
                for ((refStreamId, channel) in refCache.getChannelsByIds(entity, ids, false)) {
                    val streamKey = "$refPlaylistId-$refStreamId"
                    // A referenced channel is dropped if its group is blocked in its own playlist,
                    // its group is parentally locked as "playlistId:categoryId", or the stream is
                    // hidden or blocked.
                    if (!settings.blockedGroupIds.contains(channel.categoryId) &&
                        !activePolicy.lockedGroups.contains("$refPlaylistId:${channel.categoryId}") &&
                        !hiddenStreamKeys.contains(streamKey) &&
                        !blockedStreamKeys.contains(streamKey)
                    ) {
                        resolved[Pair(refPlaylistId, refStreamId)] = channel.copy(playlistId = refPlaylistId)
                    }
                }
            }

            // Mapping over refs keeps the group's own reference order and skips channels that were
            // filtered out.
            var customChannels: List<Channel> = refs.mapNotNull { resolved[it] }
            val sortMode = groupSettings.sortMode
            // Mode 1 sorts by the displayed name, ignoring case.
            if (sortMode == 1) {
                customChannels = customChannels.sortedWith(
                    compareBy(String.CASE_INSENSITIVE_ORDER) { nameStore.getName(it.playlistId, it.streamId, it.name) }
                )
            } else if (sortMode == 3 && groupSettings.addedChannelRefs.isEmpty() && groupSettings.manualOrder.isNotEmpty()) {
                // Mode 3 applies only when the group has no added references, since the manual
                // order is keyed by streamId alone; streams missing from it go last.
                val order = groupSettings.manualOrder.withIndex().associate { it.value to it.index }
                customChannels = customChannels.sortedWith(
                    compareBy<Channel> { order[it.streamId] ?: Int.MAX_VALUE }
                )
            }

            val index = customChannels.indexOfFirst { it.playlistId == this.playlistId && it.streamId == this.streamId }
            if (index >= 0 && customChannels.size > 1) {
                PlaybackState.channelList = customChannels
                val nextIndex = (customChannels.size + (index + this.offset)) % customChannels.size
                val next = customChannels[nextIndex]
                return findNextChannel(this.activity, database, this.liveOnly, settingsStore, nameStore, next, nextIndex + 1, next.categoryId)
            }
        }

        val channelCache = ChannelCache.getInstance(this.activity)
        // The current channel stays even when its category is locked, so it can still be found
        // below.
        val visible = channelCache.getChannels(playlist).filter { channel ->
            val streamKey = "${playlist.id}-${channel.streamId}"
            (channel.streamId == this.streamId || !excludedCategoryIds.contains(channel.categoryId)) &&
                !playlistSettings.hiddenGroupIds.contains(channel.categoryId) &&
                !playlistSettings.blockedGroupIds.contains(channel.categoryId) &&
                !policy.lockedGroups.contains("${playlist.id}:${channel.categoryId}") &&
                !hiddenStreamKeys.contains(streamKey) &&
                !blockedStreamKeys.contains(streamKey)
        }
        // An empty playlist view means there is nothing to navigate.
        if (visible.isEmpty()) return null

        // The group comes from the key when it names this playlist, otherwise from the fallback
        // category, otherwise it stays blank.
        var groupId = ""
        if (key.startsWith("PL_CAT_" + playlist.id + "_")) {
            groupId = key.removePrefix("PL_CAT_" + playlist.id + "_")
        } else if (!this.fallbackCategory.isBlank()) {
            groupId = this.fallbackCategory
        }

        var groupChannels: List<Channel>
        var navigation: List<Channel>
        // Group navigation is used only outside liveOnly; live navigation always walks the whole
        // visible list.
        if (!this.liveOnly && !groupId.isBlank()) {
            val inGroup = visible.filter { it.categoryId == groupId }
            navigation = visible
            // The whole visible list is passed along with the group's own channels; the combined
            // result is then sorted by the group's mode.
            groupChannels = groupRepository.filterChannels(groupId, playlist.id, inGroup, navigation)
            val settings = groupRepository.getSettings(groupId, playlist.id)
            if (settings.sortMode == 3 && settings.manualOrder.isNotEmpty()) {
                val order = settings.manualOrder.withIndex().associate { it.value to it.index }
                groupChannels = groupChannels.sortedWith(
                    compareBy<Channel> { order[it.streamId] ?: Int.MAX_VALUE }
                )
            } else if (settings.sortMode == 1) {
                groupChannels = groupChannels.sortedWith(
                    compareBy(String.CASE_INSENSITIVE_ORDER) { nameStore.getName(playlist.id, it.streamId, it.name) }
                )
            }
        } else {
            navigation = visible
            groupChannels = emptyList()
        }

        // Navigate inside the group when the current channel belongs to it
        if (groupChannels.size > 1 && !groupChannels.isEmpty() && groupChannels.any { it.streamId == this.streamId }) {
            // Otherwise the published list is left unchanged and the whole visible list is used.
            PlaybackState.channelList = groupChannels
            navigation = groupChannels
        }

        // Matching by streamId alone is enough here because every entry comes from one playlist.
        val index = navigation.indexOfFirst { it.streamId == this.streamId }
        // A live list of one entry has no neighbour to switch to.
        if (index < 0 || this.liveOnly && navigation.size < 2) return null
        val nextIndex = (navigation.size + (index + this.offset)) % navigation.size
        val next = navigation[nextIndex]
        // The identity check tells whether group navigation was chosen; only then does the group
        // id become the fallback category.
        val category = if (!groupId.isBlank() && navigation === groupChannels) groupId else next.categoryId
        return findNextChannel(this.activity, database, this.liveOnly, settingsStore, nameStore, next, nextIndex + 1, category)
    }
}

/**
 * number becomes the channel's num, and categoryId is used only when the channel has no category
 * of its own.
 */
private suspend fun findNextChannel(
    activity: PlayerActivity,
    database: AppDatabase,
    liveOnly: Boolean,
    settingsStore: PlaylistSettingsStore,
    nameStore: ChannelNameStore,
    channel: Channel,
    number: Int,
    categoryId: String
): Pair<Any?, String?>? {
    // Channels with a positive playlist id are rebuilt from that playlist; the rest must already
    // carry a stream URL.
    if (channel.playlistId > 0L) {
        val playlist = database.playlistDao().getById(channel.playlistId)
        // A missing playlist, or an inactive one while liveOnly is set, yields null.
        if (playlist == null || liveOnly && !playlist.isActive) return null
        val settings = settingsStore.getSettings(playlist.id)
        // The extension depends on the playlist's settings and on the app's HLS preference, and is
        // only used for the Xtream URL.
        val format = settingsStore.getStreamExtension(playlist.id, activity.settings.isPreferHlsStreamFormat())
        val displayName = nameStore.getName(playlist.id, channel.streamId, channel.name)
        // Type 0 playlists build the stream URL from the Xtream credentials
        val streamUrl = if (playlist.type == 0) {
            // The trailing slash is trimmed so the server URL joins cleanly with the stream path,
            // and the stored password is decrypted first.
            XtreamClient(
                playlist.serverUrl.trimEnd('/'),
                playlist.username,
                SecureStringStore.decrypt(activity, playlist.password),
                settings.userAgent
            ).buildLiveStreamUrl(channel.streamId, format)
        } else {
            channel.streamUrl
        }
        // The "stalker:" URL is captured before resolution, so the caller keeps it alongside the
        // resolved result.
        val stalkerUrl = if (streamUrl.startsWith("stalker:")) streamUrl else null
        // The copy carries the display name, number, source label and playlist id that the player
        // shows.
        val prepared = channel.copy(
            name = displayName,
            categoryId = if (channel.categoryId.isBlank()) categoryId else channel.categoryId,
            num = number,
            streamUrl = streamUrl,
            sourceLabel = playlist.label,
            playlistId = playlist.id
        )
        // Resolution runs on the IO dispatcher, so callers on the main thread are not blocked.
        val result = withContext(Dispatchers.IO) { StalkerLinkResolver(prepared, false, activity).resolve() }
        return Pair(result, stalkerUrl)
    }

    // With no playlist to build from, a blank URL leaves nothing to play.
    if (channel.streamUrl.isBlank()) return null
    val stalkerUrl = if (channel.streamUrl.startsWith("stalker:")) channel.streamUrl else null
    // Here only the number changes; name and category are kept as given.
    val prepared = channel.copy(num = number)
    val result = withContext(Dispatchers.IO) { StalkerLinkResolver(prepared, false, activity).resolve() }
    return Pair(result, stalkerUrl)
}
