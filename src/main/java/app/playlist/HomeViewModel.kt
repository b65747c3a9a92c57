package app.playlist

import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelCache
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel

/**
 * The home screen's data: active playlists, the category rail (headers, pins and groups) and the
 * channels of a category. Its suspend pieces live beside it as extension functions
 * (initPlaylistsCoroutine, refreshHeadersCoroutine, favouriteIdsCoroutine ...).
 */
class HomeViewModel(application: Application) : AndroidViewModel(application) {

    val context: Context get() = getApplication<Application>()

    fun app(): Application = getApplication()

    val database: AppDatabase get() = AppDatabase.getInstance(context)

    /** Channel snapshots per playlist, shared with the rest of the app. */
    val cache: ChannelCache = ChannelCache.getInstance(application)
    val channelCache: ChannelCache get() = cache
    val catalogueCache = CatalogueCache(application)

    internal val groupSettingsStore = GroupSettingsStore(application)
    val playlistSettings = PlaylistSettingsStore(application)
    val playlistSettingsManager: PlaylistSettingsStore get() = playlistSettings
    val profileRepository = ProfileRepository(application)
    val customPlaylistStore = app.playlists.PlaylistController(application)
    val credentialsStore = tv.mitalin.iptv.util.AccountPrefs(application)
    val appSettings = AppearanceSettings(application)
    val channelFilter = ChannelKeys(ChannelStateStore(application))

    /** True while the playlists are being read. */
    val loading = MutableLiveData(false)

    var playlists: List<PlaylistEntity> = emptyList()
    /** The favourite channel keys, one set for the view models of every screen (home, guide). */
    var favouriteIds: Set<String>
        get() = sharedFavouriteIds
        set(value) { sharedFavouriteIds = value }
    val favouriteKeys: Set<String> get() = favouriteIds
    val loadingIds: MutableSet<Long> = java.util.Collections.synchronizedSet(HashSet())

    // Headers of the rail: one key per playlist header shown.
    val headerKeys: MutableSet<String> = LinkedHashSet()
    val lock = Any()
    val headerCache: MutableMap<String, Category> = HashMap()
    val pendingHeaders: MutableList<Category> = ArrayList()
    var headerState: List<Category> = emptyList()
    val headerChanged = MutableLiveData<List<Category>>()
    var generation = 0
    var pendingPlaylists: List<LoadedPlaylist?> = emptyList()

    /** Channels grouped by "playlistId:groupId" as last loaded. */
    val channelsByGroup: MutableMap<String, List<Channel>> = LinkedHashMap()

    private val categoriesData = MutableLiveData<List<Category>>(emptyList())
    val categories: LiveData<List<Category>> get() = categoriesData
    val categoriesLive: LiveData<List<Category>> get() = categoriesData
    val categoriesLiveData: LiveData<List<Category>> get() = categoriesData
    private var originals: List<Category> = emptyList()

    val selection = MutableLiveData<Channel?>(null)
    var selectedCategory: Category? = null

    init {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { favouriteIdsCoroutine() }
            initPlaylistsCoroutine()
        }
    }

    /** True on a television (UI mode or one of the two TV features). */
    private fun isTv(): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        return uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /** Rebuilds the header rows from [headerKeys]. */
    fun rebuildHeaders() {
        val headers = ArrayList<Category>()
        for (playlist in playlists) {
            val key = "HEADER_PL_${playlist.id}"
            if (key in headerKeys) {
                val header = synchronized(lock) {
                    headerCache.getOrPut(key) { Category(key, playlist.label, isHeader = true, playlistId = playlist.id) }
                }
                headers.add(header)
            }
        }
        pendingHeaders.clear()
        pendingHeaders.addAll(headers)
        headerState = headers
    }

    /** Loads the groups of every playlist and publishes the rail; [onRemount] runs after. */
    fun publishHeaders(onRemount: (() -> Unit)?) {
        val expected = ++generation
        viewModelScope.launch {
            val loaded = withContext(Dispatchers.IO) { playlists.map { loadPlaylistCategories(it) } }
            applyIfCurrentCoroutine(expected, loaded, onRemount)
        }
    }

    /** The categories of one playlist: its pins, then its groups without the hidden ones. */
    private suspend fun loadPlaylistCategories(playlist: PlaylistEntity): LoadedPlaylist? {
        val groups = runCatching { catalogueCache.getCategories(playlist.id) }.getOrNull().orEmpty()
            .ifEmpty {
                cache.getCategories(playlist, false).keys.map { Category(it, it, playlistId = playlist.id) }
            }
        val hidden = playlistSettings.getHiddenGroupIds(playlist.id)
        val merged = groupSettingsStore.mergeCategories(playlist.id, groups)
            .filter { it.categoryId !in hidden }
            .map { group ->
                Category(
                    categoryId = "PL_CAT_${playlist.id}_${group.categoryId}",
                    categoryName = groupSettingsStore.getDisplayName(playlist.id, group.categoryId, group.categoryName),
                    playlistId = playlist.id,
                    originalCategoryId = group.categoryId,
                )
            }
        return LoadedPlaylist(playlist, merged)
    }

    /** Publishes [pendingPlaylists] as the category rail. */
    fun applyPending() {
        val rail = ArrayList<Category>()
        val all = ArrayList<Category>()
        // "Show all playlists category": one group with the channels of every playlist, when there is more than one.
        if (appSettings.preferences.getBoolean("show_all_playlists", true) && pendingPlaylists.count { it != null } > 1) {
            rail.add(Category("ALL_PLAYLISTS_HEADER", "All playlists", isAllChannelsPin = true))
        }
        for (loaded in pendingPlaylists) {
            loaded ?: continue
            val playlist = loaded.playlist
            headerState.firstOrNull { it.playlistId == playlist.id }?.let { rail.add(it) }
            // The pins follow the Appearance switches, with the settings page's defaults.
            val shown = appSettings.preferences
            if (shown.getBoolean("show_favourites", true)) rail.add(Category("FAV_${playlist.id}", "Favourites", isFavouritesPin = true, playlistId = playlist.id))
            if (shown.getBoolean("show_recent", true)) rail.add(Category("RECENT_${playlist.id}", "Recently viewed", isRecentPin = true, playlistId = playlist.id))
            if (shown.getBoolean("show_all_channels", false)) rail.add(Category("ALL_${playlist.id}", "All channels", isAllChannelsPin = true, playlistId = playlist.id))
            rail.addAll(loaded.categories)
            all.addAll(loaded.categories)
        }
        originals = all
        categoriesData.value = rail
    }

    fun currentCategories(): List<Category> = categoriesData.value.orEmpty()

    fun originalCategories(): List<Category> = originals

    fun categorySnapshot(): List<Category> = currentCategories()

    val allCategories: List<Category> get() = currentCategories()

    /** Group names offered when adding a channel to a group. */
    val groups: List<Category> get() = originals

    fun findCategory(categoryId: String?): Category? =
        categoryId?.let { id -> currentCategories().firstOrNull { it.categoryId == id } }

    /** The category [categoryId] when it holds [channel], else the channel's own group. */
    fun findCategory(categoryId: String?, channel: Channel): Category? {
        val selected = findCategory(categoryId)
        if (selected != null && !selected.isHeader &&
            (selected.playlistId == null || selected.playlistId == channel.playlistId) &&
            (selected.originalCategoryId.isEmpty() || selected.originalCategoryId == channel.categoryId)
        ) {
            return selected
        }
        return findChannelCategory(channel)
    }

    /** The group of the rail that [channel] belongs to. */
    fun findChannelCategory(channel: Channel): Category? =
        currentCategories().firstOrNull {
            !it.isHeader && it.playlistId == channel.playlistId && it.originalCategoryId == channel.categoryId
        }

    fun findCategoryForChannel(preferredId: String?, channel: Channel): Category? =
        findCategory(preferredId)?.takeIf { !it.isHeader } ?: findChannelCategory(channel)

    fun findCategoryFor(channel: Channel): Category? = findChannelCategory(channel)

    /** The category to restore with a channel: the saved one when it still exists. */
    fun getRestoredCategory(categoryId: String?, channel: Channel): Category? =
        findCategory(categoryId, channel)

    suspend fun loadPlaylists(): List<PlaylistEntity> =
        withContext(Dispatchers.IO) { loadActivePlaylistsCoroutine() }

    /** The channel with [streamId] in [playlistId], or null. */
    suspend fun findChannel(playlistId: Long, streamId: Int): Channel? = withContext(Dispatchers.IO) {
        val playlist = database.playlistDao().getById(playlistId) ?: return@withContext null
        cache.getChannel(playlist, streamId)?.let { channel ->
            val isFav = "${channel.playlistId}-${channel.streamId}" in favouriteIds
            if (channel.isFavourite != isFav) channel.copy(isFavourite = isFav) else channel
        }
    }

    suspend fun loadEpg(playlistId: Long, streamId: Int): Channel? = findChannel(playlistId, streamId)

    suspend fun loadChannelForHistory(playlistId: Long, streamId: Int): Channel? = findChannel(playlistId, streamId)

    suspend fun getChannelByStreamId(playlistId: Long, streamId: Int): Channel? = findChannel(playlistId, streamId)

    /** The channel played last, from the channel history. */
    suspend fun getLastPlayedChannel(): Channel? {
        val last = withContext(Dispatchers.IO) { database.channelHistoryDao().getRecent().firstOrNull() } ?: return null
        return findChannel(last.playlistId, last.streamId)
    }

    /** The channels of [category], filtered and sorted as its group settings say. */
    suspend fun getCategoryChannels(category: Category, fullScan: Boolean): List<Channel> =
        withContext(Dispatchers.IO) { CategoryChannelsLoader(this@HomeViewModel, category, fullScan).load() }

    suspend fun channelsForCategory(category: Category, refreshable: Boolean): List<Channel> =
        getCategoryChannels(category, refreshable)

    suspend fun getChannelsForCategory(category: Category, refreshable: Boolean): List<Channel> =
        getCategoryChannels(category, refreshable)

    suspend fun loadCategoryChannels(category: Category, restoreAvailabilityState: Boolean): List<Channel> =
        getCategoryChannels(category, restoreAvailabilityState)

    /** The favourite channels, of one playlist or of all when [playlistId] is null. */
    suspend fun loadFavouriteChannels(playlistId: Long?, refreshable: Boolean): List<Channel> {
        val favourites = database.favouriteDao().observeAllSnapshot()
            .filter { playlistId == null || it.playlistId == playlistId }
        val result = ArrayList<Channel>(favourites.size)
        for ((pid, entries) in favourites.groupBy { it.playlistId }) {
            val playlist = database.playlistDao().getById(pid) ?: continue
            val found = cache.getChannelsByIds(playlist, entries.map { it.streamId }, !refreshable)
            for (entry in entries) {
                val channel = found[entry.streamId] ?: Channel(
                    entry.streamId, entry.name, entry.logoUrl, entry.categoryId, entry.tvgId, 0, "",
                    entry.tvArchive, entry.tvArchiveDuration, playlistId = entry.playlistId,
                )
                result.add(channel.copy(isFavourite = true))
            }
        }
        return result
    }

    /** The channels watched lately, newest first. */
    suspend fun loadRecentChannels(playlistId: Long?, refreshable: Boolean): List<Channel> =
        database.channelHistoryDao().getRecent()
            .filter { playlistId == null || it.playlistId == playlistId }
            .map {
                Channel(
                    it.streamId, it.name, it.logoUrl, it.categoryId, it.tvgId, 0, it.streamUrl,
                    it.tvArchive, it.tvArchiveDuration, playlistId = it.playlistId,
                )
            }

    /** Every channel of one playlist, or of all active ones. */
    /** The newest channel load asked for; older results are dropped by [applyLoadedChannels]. */
    var channelRequestId = 0
    val loadedChannels = MutableLiveData<List<Channel>>(emptyList())

    /** The channels of the playlists in [sources] that belong to a group in [selection] (all groups when empty). */
    suspend fun loadChannels(sources: List<Any?>, selection: Set<*>): List<Channel> =
        sources.filterIsInstance<PlaylistEntity>().flatMap { cache.getChannels(it) }
            .filter { selection.isEmpty() || it.categoryId in selection }

    fun applyLoadedChannels(requestId: Int, channels: List<Channel>, onLoaded: () -> Unit) {
        if (requestId != channelRequestId) return
        loadedChannels.value = channels
        onLoaded()
    }

    suspend fun loadAllChannels(playlistId: Long?): List<Channel> =
        loadPlaylists().filter { playlistId == null || it.id == playlistId }.flatMap { playlist ->
            applyPlaylistOverrides(playlist, cache.getChannels(playlist), playlistOverrides(playlist))
        }

    /** The channels of one group straight from the playlist source. */
    suspend fun loadGroupChannelsFromSource(playlist: PlaylistEntity, groupId: String): List<Channel> {
        val channels = cache.getCategoryChannels(playlist, groupId).orEmpty()
        channelsByGroup["${playlist.id}:$groupId"] = channels
        return applyPlaylistOverrides(playlist, channels, playlistOverrides(playlist))
    }

    /** The groups this playlist hides or blocks. */
    fun playlistOverrides(playlist: PlaylistEntity): Set<String> =
        playlistSettings.getBlockedGroupIds(playlist.id)

    /** Drops the channels of blocked groups and marks the favourites. */
    fun applyPlaylistOverrides(playlist: PlaylistEntity, channels: List<Channel>, blockedGroups: Set<String>): List<Channel> =
        channels.filter { it.categoryId !in blockedGroups }.map { channel ->
            val isFav = "${playlist.id}-${channel.streamId}" in favouriteIds
            if (channel.isFavourite != isFav) channel.copy(isFavourite = isFav) else channel
        }

    /** Relevance order: favourites first, then by channel number. */
    fun sortByRelevance(channels: List<Channel>): List<Channel> =
        channels.sortedWith(compareBy<Channel>({ !it.isFavourite }, { it.num }))

    /** Adds or removes [channel] from the favourites; [onResult] gets the new state. */
    fun toggleFavourite(channel: Channel, onResult: (Boolean) -> Unit) {
        viewModelScope.launch { toggleFavouriteJob(channel, this@HomeViewModel, onResult) }
    }

    fun setSelection(channel: Channel?) {
        selection.value = channel
    }

    fun selectChannel(channel: Channel?, onResult: (Boolean) -> Unit) {
        selection.value = channel
        onResult(channel != null)
    }

    fun selectCategory(category: Category?) {
        selectedCategory = category
    }

    fun updateCategory(category: Category?) {
        selectedCategory = category
    }

    fun selectCategoryById(categoryId: String) {
        selectedCategory = findCategory(categoryId)
    }

    /** Reads the playlists again and republishes the rail; [onRemount] runs after. */
    fun reload(onRemount: (() -> Unit)?) {
        viewModelScope.launch { refreshHeadersCoroutine(onRemount) }
    }

    fun refreshCategories() = reload(null)

    fun loadCategories() = reload(null)

    /** Drops the channel snapshot of [playlistId] so the next read loads it again. */
    suspend fun refreshEpg(playlistId: Long, refreshMode: Int) {
        if (refreshMode > 0) cache.removePlaylist(playlistId)
        favouriteIdsCoroutine()
    }

    fun onPlaylistDeleted() = reload(null)

    /** Keys of hidden and blocked channels, and the key of a group. */
    /** Channels that show a timeline of programmes instead of a live stream, by (playlist id, stream id). */
    val timelineChannels = ChannelSet()

    class ChannelSet {
        private val keys = HashSet<Pair<Long, Int>>()

        fun contains(streamId: Int, playlistId: Long): Boolean = synchronized(keys) { Pair(playlistId, streamId) in keys }
    }

    class ChannelKeys(private val store: ChannelStateStore) {
        fun hiddenKeys(): Set<String> = store.getHiddenStreamIds()

        fun snapshotKeys(): Set<String> = store.getBlockedStreamIds()

        fun categoryKey(playlistId: Long, categoryId: String, categoryName: String): String =
            "$playlistId:$categoryId:$categoryName"
    }

    companion object {
        @Volatile private var sharedFavouriteIds: Set<String> = emptySet()

        /** Drops a selected category that is no longer in the rail. */
        fun refreshSelection(viewModel: HomeViewModel) {
            val selected = viewModel.selectedCategory ?: return
            if (viewModel.findCategory(selected.categoryId) == null) viewModel.selectedCategory = null
        }
    }
}

/** Keeps the channels of every playlist warm, so the rail opens without waiting on the source. */
internal suspend fun MemorySaverSweep(viewModel: HomeViewModel) {
    for (playlist in viewModel.playlists) {
        viewModel.cache.getChannels(playlist)
    }
}

/** The groups read for one playlist. */
data class LoadedPlaylist(val playlist: PlaylistEntity, val categories: List<Category>)
