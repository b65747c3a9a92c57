package tv.mitalin.iptv.ui.settings

import actions.PlaylistCheckAction
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.search.DispatchAction
import app.playlist.PrefsChangeListener
import app.epg2.MultiActionReceiver
import app.settings.ChannelManagerLoader
import app.settings.FolderPickCallback
import app.settings.PlaylistRefreshJob
import settingsui.PlaylistRowAction
import app.settings.PlaylistSettingChangeHandler
import settingsui.PlaylistToggleHandler
import app.settings.SettingsTab
import toggles.PlaylistEnableToggle
import tv.mitalin.iptv.data.CachedIds
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.PlaylistEntity

class SettingsHubActivity: AppCompatActivity() {

    lateinit var pageContainer: FrameLayout
    lateinit var playlistSettings: PlaylistSettingsStore
    lateinit var profileManager: ProfileRepository
    var currentPage: SettingsTab = SettingsTab.MAIN
    var currentPageIndex: Int = 0
    var accessDeniedCallback: (() -> Unit)? = null
    var pendingGroupId: Long? = null
    /**
     * Must be registered while the activity is being constructed, before it starts; registering
     * later throws. A property initializer guarantees that.
     */
    val activityResultLauncher = registerForActivityResult(q_2(1), FolderPickCallback(this, 1))
    var dirty = false
    var titleView: TextView? = null
    var subtitleView: TextView? = null
    var isRefreshing = false
    var playlistsJob: Job? = null
    var currentSection: String = "general"
    var playlists: List<PlaylistEntity> = emptyList()
    val focusableRows = mutableListOf<View>()
    val navViewsByKey = mutableMapOf<String, View>()
    val selectedPlaylistIds = mutableSetOf<Long>()
    val statusCache = mutableMapOf<Long, Pair<Long, String>>()
    var detailSubtitleView: TextView? = null
    var detailRefreshJob: Job? = null
    var statusJob: Job? = null
    var isVisible = false
    var backPressed = false
    val changedProviderKeys = mutableSetOf<String>()
    var cancelObserver: (() -> Unit)? = null
    val onPageSelected = PrefsChangeListener(2, this)
    var appSettings: (() -> Unit)? = null
    
    override fun onDestroy() {
        appSettings?.invoke()
        cancelObserver?.invoke()
        // Each unregister is guarded so a listener or receiver that was never registered cannot
        // throw. That way super.onDestroy is always reached.
        runCatching {
            getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .unregisterOnSharedPreferenceChangeListener(onPageSelected)
        }
        try {
            unregisterReceiver(refreshTask)
        } catch (e: Exception) { }
        super.onDestroy()
    }
    
    override fun onResume() {
        super.onResume()
        // Only the main page is rebuilt on resume, so it reflects changes made elsewhere. Detail
        // pages keep their current content.
        if (currentPage == SettingsTab.MAIN) {
            showMainSettings(currentSection)
        }
    }
    
    fun updateLastRefreshText() {
        val view = detailSubtitleView ?: return
        val playlistId = pendingGroupId ?: return
        // Drop the cached settings so the latest refresh status is read
        PlaylistSettingsStore.settingsCache.remove(playlistId)
        val settings = playlistSettings.loadSettings(playlistId)
        val prefs = applicationContext.getSharedPreferences("playlist_refresh_attempts", Context.MODE_PRIVATE)
        val prefix = "${playlistId}_"
        val status = settings.lastRefreshStatusText
        view.text = when {
            // The branch order is the display priority. In-progress work wins over everything,
            // then the two Web Console statuses shown verbatim, then the per-attempt breakdown,
            // then failures, then the last refresh time.
            selectedPlaylistIds.contains(playlistId) || status.startsWith("Updating") -> "Updating playlist..."
            status == "Ready on this device (Web Console limit reached)"
                || status == "Ready on this device (exceeds Web Console limit)" -> status
            // Builds the headline followed by one line per category that has a stored value, e.g.
            // "headline\nLive · x\nSeries · y" when Movies has none.
            !prefs.getString(prefix + "headline", "").isNullOrEmpty() -> buildList {
                add(prefs.getString(prefix + "headline", "").orEmpty())
                listOf("Live", "Movies", "Series").forEach { label ->
                    prefs.getString(prefix + label, null)?.let { value -> add("$label · $value") }
                }
            }.joinToString("\n")
            status.startsWith("Failed") || status.startsWith("Previous") -> settings.lastRefreshStatusText
            settings.lastRefreshUnix > 0 -> "Last updated ${formatTimestamp(settings.lastRefreshUnix)}"
            else -> "No playlist refresh recorded on this device"
        }
    }

    fun updatePlaylistStatus() {
        val view = titleView ?: return
        val visiblePlaylists = profileManager.getVisibleOrGlobalPlaylists(playlists)
        // Drop the cached settings so the latest refresh status is read
        val settings = visiblePlaylists.map { playlist ->
            PlaylistSettingsStore.settingsCache.remove(playlist.id)
            playlistSettings.loadSettings(playlist.id)
        }
        // Priority for the summary is refreshing, then the first failure found, then the initial
        // "checking" text, then the last refresh time.
        val anyRefreshing = settings.any { it.lastRefreshStatusText.startsWith("Updating") }
        val failedStatus = settings.map { it.lastRefreshStatusText }.firstOrNull {
            it.startsWith("Failed") || it == "Catalogue refresh incomplete" || it.startsWith("Previous playlist refresh")
        }
        // Takes the refresh time of the last visible playlist. With no visible playlists it is 0,
        // which falls through to the "no refresh recorded" text.
        val latestSync = settings.map { it.lastRefreshUnix }.lastOrNull() ?: 0L
        view.text = if (anyRefreshing || selectedPlaylistIds.isNotEmpty()) {
            "Updating playlist(s)..."
        } else if (failedStatus != null) {
            failedStatus
        } else if (!dirty && playlists.isEmpty()) {
            "Checking playlist status..."
        } else if (latestSync > 0) {
            "Last updated ${formatTimestamp(latestSync)}"
        } else {
            "No playlist refresh recorded on this device"
        }
    }

    val refreshTask = MultiActionReceiver(2, this)
    
    /**
     * Returns a human-readable label describing alert lead time for the settings UI.
     */
    fun reminderLeadLabel(): String {
        // The stored value is clamped to 0..60, defaulting to 5. A stored 90 shows as "60 minutes
        // before", and -3 shows as "At start time".
        return when (getCatalogRepository().prefs.getInt("reminder_lead_minutes", 5).coerceIn(0, 60)) {
            0 -> "At start time"
            1 -> "1 minute before"
            5 -> "5 minutes before"
            15 -> "15 minutes before"
            30 -> "30 minutes before"
            else -> "${getCatalogRepository().prefs.getInt("reminder_lead_minutes", 5).coerceIn(0, 60)} minutes before"
        }
    }
    fun reselectCurrentPage() {
        val selectedView = focusableRows.firstOrNull()
        // Looks up the key of the first focusable row by identity, or null when there are no rows
        // or the row has no nav key.
        val selectedKey = if (selectedView != null) navViewsByKey.entries.firstOrNull { it.value === selectedView }?.key else null
        focusRow(selectedKey)
    }
    
    fun runPlaylistAction(playlist: PlaylistEntity, action: String) {
        val handler = GroupSettingsStore(this)
        val launcher = ChannelStateStore(this)
        lifecycleScope.launch(block = ChannelManagerLoader(this, playlist, action, launcher, handler))
    }

    fun focusRow(selectedKey: String?) {
        val navViews = navViewsByKey
        val focusRows = focusableRows
        // Without an explicit key, falls back to the key of the first focusable row.
        val index = selectedKey ?: focusRows.firstOrNull()?.let { selectedView -> navViews.entries.firstOrNull { it.value === selectedView }?.key }
        val pageIndex = currentPageIndex
        // An unknown key or a missing view falls back to the first focusable row, and may still be
        // null.
        val targetView = index?.let { navViews[it] } ?: focusRows.firstOrNull()
        // Posted so focus is requested after the page container has laid out the new rows.
        pageContainer.post(DispatchAction(pageIndex, this, targetView, 4))
    }

    fun showPlaylistDetail(playlist: PlaylistEntity, extras: String?) {
        // pendingGroupId must be set before updateLastRefreshText runs below, or that method
        // returns without writing anything.
        pendingGroupId = playlist.id; showPage(SettingsTab.PLAYLIST_DETAIL, playlist.label)
        val page = createPageLayout()
        val settings = playlistSettings.loadSettings(playlist.id)
        val playlistDao = getDatabase().playlistDao()
        page.addSectionHeader("Playlist")
        page.addToggleRow("detail:${playlist.id}:enable", "Enable playlist", playlist.isActive, false,
            PlaylistEnableToggle(this, playlist, playlistDao, 8))
        addSettingRowInActivity(this, page, "detail:${playlist.id}:name", "Playlist name", playlist.label, false, false,
            PlaylistRowAction(this, playlist, 14), 48)
        // Only type 0 playlists get the Live/VOD include toggles.
        if (playlist.type == 0) {
            page.addToggleRow("detail:${playlist.id}:include_live", "Include Live TV", settings.includeLive, false,
                PlaylistToggleHandler(this, playlist, 1))
            page.addToggleRow("detail:${playlist.id}:include_vod", "Include VOD (Movies & Series)", settings.includeVod, false,
                PlaylistToggleHandler(this, playlist, 2))
        }
        page.addSectionHeader("Guide and logos")
        val sourcesKey = "detail:${playlist.id}:sources"
        val epgSettings = playlistSettings.loadSettings(playlist.id)
        val counts = SyncedEpgStore.get(this).getPlan(playlist.id)
        // Uses the synced plan's feed count when a plan exists. Otherwise a non-blank epgUrl
        // counts as one, plus each additional URL: a set epgUrl with two extras gives 3. A null
        // epgUrl adds 0.
        val extraCount = counts?.feeds?.size ?: ((if (playlist.epgUrl?.isBlank() == false) 1 else 0) + epgSettings.additionalEpgUrls.size)
        // Type 3 playlists always mention the Portal EPG. Their count comes from the plan or,
        // without one, from the registry's sources for this playlist.
        val epgSummary = if (playlist.type == 3) {
            val registry = EpgSourceRegistry.getInstance(this)
            val activeCount = counts?.feeds?.size ?: registry.getSourcesForPlaylist(playlist.id).size
            when {
                activeCount == 0 -> "Stalker Portal EPG"
                registry.shouldSkipEpg(playlist) -> "Portal EPG + $activeCount secondary"
                else -> "$activeCount source${if (activeCount == 1) "" else "s"} + Portal EPG"
            }
        } else if (counts != null) {
            "$extraCount source${if (extraCount == 1) "" else "s"}"
        } else if (extraCount == 0) {
            "Xtream XMLTV / none configured"
        } else {
            "$extraCount source${if (extraCount == 1) "" else "s"}, offset ${epgSettings.epgOffsetHours}h"
        }
        addSettingRowInActivity(this, page, sourcesKey, "EPG sources", epgSummary, false, !isSettingsLocked(),
            PlaylistRowAction(this, playlist, 15), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:logos", "Logos priority",
            if (settings.logosPriority == 1) "Prefer EPG logos" else "Prefer playlist logos", false, !isSettingsLocked(),
            PlaylistSettingChangeHandler(this, settings, playlist, 1), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:catchup", "Catch-up",
            if (settings.catchupMode == 1) "Hidden" else "Provider default", false, !isSettingsLocked(),
            PlaylistSettingChangeHandler(this, settings, playlist, 2), 16)
        val dupValue = when (settings.deduplicateChannels) {
            1 -> "Enabled for this playlist"
            2 -> "Disabled for this playlist"
            else -> "Use global setting (${globalDeduplicateLabel()})"
        }
        addSettingRowInActivity(this, page, "detail:${playlist.id}:dedup", "Channel de-duplication", dupValue, false, false,
            PlaylistSettingChangeHandler(this, settings, playlist, 3), 48)
        page.addSectionHeader("Connection")
        // The stored default user-agent string is shown as a generic label rather than verbatim.
        addSettingRowInActivity(this, page, "detail:${playlist.id}:agent", "User-Agent",
            if (settings.userAgent == "IPTVSmartersPro") "Default IPTV user-agent" else settings.userAgent, false, !isSettingsLocked(),
            PlaylistSettingChangeHandler(settings, this, playlist, 4), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:xtream",
            if (playlist.type == 3) "Stalker Portal parameters" else "Xtream Codes parameters",
            if (playlist.type == 3) "Portal URL, MAC address, serial number and backup hosts" else "Server, credentials, backup hosts and stream format",
            false, false, PlaylistRowAction(this, playlist, 3), 48)
        page.addSectionHeader("Groups & Channels")
        addSettingRowInActivity(this, page, "detail:${playlist.id}:groups", "Manage groups", "Hide or unhide provider categories",
            false, !isSettingsLocked(), PlaylistRowAction(this, playlist, 4), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:channels", "Manage channels", "Hide or unhide channels by group or all at once",
            false, !isSettingsLocked(), PlaylistRowAction(this, playlist, 5), 16)
        page.addSectionHeader("Hidden and blocked")
        // Reuse the cached copy while the stored set is still the same instance
        val hiddenStored = getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            .getStringSet("hidden_stream_ids", emptySet()) ?: emptySet()
        val hiddenCache = ChannelStateStore.hiddenCache
        // The identity check works because SharedPreferences hands back its stored set instance
        // until the key is written again. A write swaps in a new set, which forces a fresh copy
        // here.
        val hiddenAll = if (hiddenCache != null && hiddenCache.source === hiddenStored) {
            hiddenCache.ids
        } else {
            // The returned set must not be modified, so it is copied before being cached and
            // counted.
            hiddenStored.toSet().also { ChannelStateStore.hiddenCache = CachedIds(hiddenStored, it) }
        }
        val blockedStored = getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
            .getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
        val blockedCache = ChannelStateStore.blockedCache
        val blockedAll = if (blockedCache != null && blockedCache.source === blockedStored) {
            blockedCache.ids
        } else {
            blockedStored.toSet().also { ChannelStateStore.blockedCache = CachedIds(blockedStored, it) }
        }
        // Channel ids are prefixed with the playlist id and a dash. For playlist 7, "7-123" counts
        // but "70-1" and "17-5" do not.
        val hiddenCount = hiddenAll.count { it.startsWith("${playlist.id}-") }
        val blockedCount = blockedAll.count { it.startsWith("${playlist.id}-") }
        addSettingRowInActivity(this, page, "detail:${playlist.id}:hidden_groups", "Hidden groups",
            playlistSettings.loadHiddenGroups(playlist.id).size.toString(), false, !isSettingsLocked(),
            PlaylistRowAction(this, playlist, 6), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:blocked_groups", "Blocked groups",
            playlistSettings.loadBlockedGroups(playlist.id).size.toString(), false, !isSettingsLocked(),
            PlaylistRowAction(this, playlist, 7), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:hidden_channels", "Hidden channels", hiddenCount.toString(),
            false, !isSettingsLocked(), PlaylistRowAction(this, playlist, 8), 16)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:blocked_channels", "Blocked channels", blockedCount.toString(),
            false, !isSettingsLocked(), PlaylistRowAction(this, playlist, 9), 16)
        page.addSectionHeader("Update options")
        addSettingRowInActivity(this, page, "detail:${playlist.id}:interval", "Update interval", "${settings.updateIntervalHours} hours",
            false, !isSettingsLocked(), PlaylistSettingChangeHandler(settings, this, playlist, 0), 16)
        page.addToggleRow("detail:${playlist.id}:startup", "Update on app start", settings.updateOnAppStart, !isSettingsLocked(),
            PlaylistToggleHandler(this, playlist, 0))
        addSettingRowInActivity(this, page, "detail:${playlist.id}:update", "Update playlist", "Queue catalogue and EPG refresh now",
            false, false, PlaylistRowAction(this, playlist, 10), 48)
        // The status row is created first so the check action can write its result into it.
        val validationStatus = addStatusTextRow(this, page, "", null, 4)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:check", "Check playlist", "Check the saved source without starting playback",
            false, false, PlaylistCheckAction(this, playlist, validationStatus, 18), 48)
        // Only type 2 playlists get the row for re-choosing the saved file.
        if (playlist.type == 2) {
            addSettingRowInActivity(this, page, "detail:${playlist.id}:relink", "Choose local playlist file", "Replace the saved file reference",
                false, false, PlaylistRowAction(this, playlist, 11), 48)
        }
        addSettingRowInActivity(this, page, "detail:${playlist.id}:retry", "Retry catalogue refresh", "Use the saved playlist settings",
            playlist.isActive, false, PlaylistRowAction(this, playlist, 12), 32)
        addSettingRowInActivity(this, page, "detail:${playlist.id}:delete", "Delete playlist", "Remove the playlist and its settings",
            false, false, PlaylistRowAction(this, playlist, 13), 48)
        page.addSectionHeader("Sync status")
        // Assigned before updateLastRefreshText is called, since that method returns early while
        // detailSubtitleView is null.
        detailSubtitleView = addStatusTextRow(this, page, "", null, 12)
        updateLastRefreshText()
        // Started after the initial text is filled in, so the page shows a status before the job
        // does any work.
        detailRefreshJob = lifecycleScope.launch(block = PlaylistRefreshJob(this, playlist))
        focusRow(extras)
    }
    
}
