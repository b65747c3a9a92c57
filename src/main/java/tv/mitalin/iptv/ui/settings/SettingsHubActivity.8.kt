package tv.mitalin.iptv.ui.settings

import app.settings.CoverageSummaryListener
import app.settings.DebridKeyLambda
import app.settings.DebridPickerAction
import app.settings.DebridToggleListener
import app.settings.EpgAccountSyncJob
import app.settings.FolderPickCallback
import app.settings.RemoveLogoSourceAction
import app.settings.SavedSourcesFocusTask
import app.settings.SettingsHubAction2
import app.settings.SettingsHubActions
import app.settings.SettingsSwitchAction
import app.settings.SettingsTab
import app.search.DispatchAction
import app.playlist.PrefsChangeListener
import app.kotlin.SyncCoordinator
import app.tracking.ActionLambda
import app.tracking.ActionLambda2
import app.tracking.UiActionTask

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.fragment.app.q_2

import j.k
import j1.D0_2
import j1.D_2
import o1.o_2

import java.net.URI

import kotlin.jvm.internal.l_2
import kotlin.jvm.internal.p_2
import kotlin.jvm.internal.s_2

import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.CustomGroupEntry
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalControl2
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SourceCompletionListener
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.AccountPrefs

class SettingsHubActivity : k() {

    var currentSection = "general"
    var currentPage = SettingsTab.EPG
    var lastFocusKey: String? = "epg:days"
    /**
     * Also holds section names such as "epg" that have already passed the PIN gate.
     */
    val changedKeys = mutableSetOf<String>()
    /**
     * Fallback focus key per tab when a page is opened without one.
     */
    val defaultSectionKeys = mutableMapOf<SettingsTab, String>()

    lateinit var profileManager: ProfileRepository
    lateinit var backupManager: BackupManager
    lateinit var epgSettings: EpgSettingsStore
    lateinit var playbackSettings: PlaybackSettingsStore
    lateinit var parentalPrefs: ParentalControl2
    var playlists: List<PlaylistEntity> = emptyList()
    val selectedKeys = mutableSetOf<String>()

    lateinit var prefsManager: AccountPrefs
    val cachedStatuses = mutableMapOf<Any, Any?>()
    var dialogHost: D0_2? = null

    lateinit var pageContainer: FrameLayout
    var scrollView: ScrollView? = null
    var epgStatusView: TextView? = null
    var pendingCallback: l_2? = null
    var appSettings: ActionLambda2? = null
    var additionalSourcesChecked = false

    /**
     * Both launchers are registered in field initialisers, because registerForActivityResult must
     * be called before the activity is started.
     */
    val activityResultLauncher = registerForActivityResult(
        q_2(1),
        FolderPickCallback(this, 1),
    )

    val filePickerLauncher = registerForActivityResult(
        q_2(5),
        FolderPickCallback(this, 3),
    )

    fun showDebridSettings(focusKey: String?) {
        val store = DebridStore(this)
        pendingCallback = SettingsHubActions(this, 1)
        showPage(SettingsTab.MESSAGE, "Direct Debrid")
        val layout = createPageLayout()

        addTextRow(
            layout,
            "Direct device-to-Debrid resolution",
            "Enter an API key from Real-Debrid, TorBox, Premiumize or AllDebrid to resolve magnet and infoHash streams from add-ons into direct HTTP streams. API keys remain on your device.",
            true,
        )
        addTextRow(layout, "Status", store.statusSummary(), enabled = !store.hasActiveProvider())

        addSectionHeader(layout, "Options")
        addToggleRow(layout, "debrid:enabled", "Enable Direct Debrid", store.enabled, false, DebridToggleListener(store, this, 0))
        
        val svcEntries = listOf("Automatic (first configured)", "Real-Debrid", "TorBox", "Premiumize", "AllDebrid")
        val svcValues = listOf("auto", "realdebrid", "torbox", "premiumize", "alldebrid")
        // indexOf gives -1 for a stored value not in the list, which falls back to index 0,
        // "Automatic". svcEntries and svcValues must keep the same order.
        val currentIdx = svcValues.indexOf(store.preferredProvider).let { idx -> if (idx < 0) 0 else idx }
        addActionRow(layout, "debrid:preferred", "Preferred Debrid service", svcEntries[currentIdx], action = DebridPickerAction(this, svcEntries, currentIdx, store, svcValues))
        
        addToggleRow(layout, "debrid:cached_only", "Cached streams only", store.cachedOnly, false, DebridToggleListener(store, this, 1))

        addSectionHeader(layout, "API Keys")
        for (provider in DebridProvider.entries) {
            // The clear row below reuses this id as its focus key, not its own "debrid:clear:" id.
            val keyAddId = "debrid:key:${provider.id}"
            addActionRow(
                layout, keyAddId,
                "${provider.displayName} API Key",
                "${store.maskedKeySummary(provider)} \u2022 ${provider.tokenHint}",
                action = DebridKeyLambda(this, provider, store, keyAddId)
            )
            if (store.isProviderConfigured(provider)) {
                addActionRow(
                    layout, "debrid:clear:${provider.id}",
                    "Clear ${provider.displayName} API Key",
                    "Remove stored ${provider.displayName} key from this device",
                    action = DebridKeyLambda(store, provider, this, keyAddId)
                )
            }
        }

        // With no focus key given, focus lands on the enable toggle.
        restoreFocus(focusKey ?: "debrid:enabled")
    }

    fun showEpgPage(focusKey: String?) {
        // Shows the parental gate when the active policy denies settings access, unless
        // IptvSettings.lastWriteMillis is later than the elapsed-realtime clock.
        if (!ParentalControl.activePolicy(ParentalControl(this)).canAccessSettings && IptvSettings.lastWriteMillis <= SystemClock.elapsedRealtime()) {
            gatePage("parental", SettingsHubAction2(this, focusKey, 6), SettingsHubActions(this, 8), false)
            return
        }
        // The PIN gate is skipped once "epg" is already in changedKeys.
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("epg") && "epg" !in changedKeys) {
            gatePage("epg", SettingsHubAction2(this, focusKey, 7), SettingsHubActions(this, 9), false)
            return
        }

        // The section is recorded only after both gates have passed.
        currentSection = "epg"
        showPage(SettingsTab.EPG, "EPG")
        val layout = createPageLayout()
        addSectionHeader(layout, "TV guide")
        epgStatusView = addInfoText(layout, getEpgStatusSummary())
        // Enabled state is read while the page is built. A running update keeps these rows
        // disabled until the page is rebuilt.
        addActionRow(layout, "epg:sources", "EPG sources", "Playlist and XMLTV sources", enabled = !isEpgUpdateRunning(), action = SettingsHubActions(this, 10))
        addActionRow(
            layout,
            "epg:days",
            "Past days to keep",
            "${epgSettings.prefs.getInt("past_days_to_keep", 7)} days",
            enabled = !isEpgUpdateRunning(),
            action = SettingsHubActions(this, 11),
        )
        addToggleRow(layout, "epg:store", "Store programme descriptions", epgSettings.prefs.getBoolean("store_descriptions", true), !isEpgUpdateRunning(), SettingsSwitchAction(this, 3))
        addActionRow(
            layout,
            "epg:interval",
            "Update interval",
            "${epgSettings.updateIntervalHours} hours",
            enabled = !isEpgUpdateRunning(),
            action = SettingsHubActions(
                this,
                12,
            ),
        )
        addToggleRow(layout, "epg:start", "Update on app start", epgSettings.prefs.getBoolean("update_on_app_start", false), false, SettingsSwitchAction(this, 5))
        addToggleRow(layout, "epg:playlist", "Update on playlist change", epgSettings.prefs.getBoolean("update_on_playlist_change", true), false, SettingsSwitchAction(this, 1))
        addActionRow(layout, "epg:update", "Update EPG", "Queue the bulk guide synchronisation", action = SettingsHubActions(this, 3))
        addActionRow(layout, "epg:cancel", "Cancel EPG update", "Stop the current update and keep the existing guide", action = SettingsHubActions(this, 4))
        addActionRow(layout, "epg:clear", "Clear TV guide", "Remove locally stored guide data", action = SettingsHubActions(this, 7))
        addInfoText(layout, "Update progress is shown at the top of this page.")
        restoreFocus(focusKey)
    }

    /**
     * Any unrecognised mode is shown as "Off".
     */
    fun deduplicationScopeLabel(): String =
        when (playbackSettings.channelDeduplicationMode) {
            "per_playlist" -> "Per playlist"
            "all_playlists" -> "Across all playlists"
            else -> "Off"
        }

    fun showDefaultEpgPage(focusKey: String?) {
        // An explicit focus key wins. Otherwise the remembered key for the EPG tab is used, which
        // may also be null.
        showEpgPage(focusKey ?: defaultSectionKeys[SettingsTab.EPG])
    }

    /**
     * Each call appends a new ScrollView to pageContainer and replaces the scrollView reference.
     * -1 is MATCH_PARENT for both dimensions.
     */
    fun createPageLayout(): LinearLayout {
        val scr = ScrollView(this).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            isVerticalScrollBarEnabled = false
        }
        scrollView = scr
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(18), dpToPx(20), dpToPx(18), dpToPx(24))
        }
        scr.addView(content)
        pageContainer.addView(scr, FrameLayout.LayoutParams(-1, -1))
        return content
    }

    fun showEpgSourceEditor(sourceId: String, focusKey: String) {
        // An unknown or deleted id falls back to the library page with "Add" focused.
        val source = EpgSourceRegistry.getInstance(this).loadState().sources.find { it.id == sourceId }
        if (source == null) {
            showEpgLibrary("epglib:add")
            return
        }
        pendingCallback = SettingsHubAction2(this, sourceId, 8)
        showPage(SettingsTab.MESSAGE, source.name)
        val layout = createPageLayout()
        epgStatusView = addInfoText(layout, getEpgStatusSummary())
        val sourceStatus = addInfoText(layout, epgSourceTitle(this, sourceId))
        val coverage = addInfoText(layout, "Checking stored guide coverage\u2026")
        // This one holder is shared by every listener, by restartJob and by the teardown bundle,
        // so they all act on the same refresh.
        val refreshJob = s_2(0)
        val sourceStatusListener = SourceCompletionListener(
            setOf(
                "source_status_$sourceId",
                "source_attempt_$sourceId",
                "source_success_$sourceId",
                "source_matches_$sourceId",
            ),
            ActionLambda2(sourceStatus, this, sourceId, refreshJob, coverage, 9),
            sourceId,
        )
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(sourceStatusListener)
        val sourceStatusRegistration = DispatchAction(epgSettings, 24, sourceStatusListener)
        val coverageListener = PrefsChangeListener(ActionLambda(coverage, sourceId, refreshJob, this))
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(coverageListener)
        val coverageRegistration = DispatchAction(epgSettings, 25, coverageListener)
        // The same storageListener goes on every file, so a change in any of these seven files
        // re-evaluates the coverage text.
        val preferenceFiles = listOf(
            "epg_source_registry",
            "synced_epg",
            "profile_prefs",
            "profile_playlists",
            "parental_profiles",
            "parental_prefs",
            "playlist_settings",
        ).map { name -> getSharedPreferences(name, Context.MODE_PRIVATE) }
        val storageListener = CoverageSummaryListener(coverage, sourceId, refreshJob, this)
        preferenceFiles.forEach { it.registerOnSharedPreferenceChangeListener(storageListener) }
        // Holds the refresh job, both registrations, all seven preference files and the shared
        // listener together so they can be detached as one. SharedPreferences keeps listeners
        // weakly, so these references also keep the listeners alive.
        appSettings = ActionLambda2(refreshJob, sourceStatusRegistration, coverageRegistration, preferenceFiles, storageListener, 8)
        // Starts the first coverage check, which replaces the "Checking stored guide coverage…"
        // placeholder.
        restartJob(coverage, sourceId, refreshJob, this)
        addActionRow(layout, "epgedit:refresh", "Refresh this EPG", "Download only this source for its assigned playlists", action = SettingsHubAction2(this, sourceId, 9))
        addActionRow(layout, "epgedit:cancel", "Cancel current update", "Keep existing guide data", action = SettingsHubActions(this, 13))
        val lastAttempt = addInfoText(layout, "")
        addActionRow(layout, "epgedit:name", "Source name", source.name, action = SettingsHubAction2(this, sourceId, 10))
        addActionRow(layout, "epgedit:url", "EPG URL", source.url, action = SettingsHubAction2(this, sourceId, 11))
        // Offset is in minutes and the sign is written separately, so -30 shows as "-0:30" instead
        // of losing its sign when integer division gives 0 hours; -90 shows hours 1 and minutes 30
        // after the "-".
        val offset = source.offset
        addActionRow(
            layout,
            "epgedit:offset",
            "Time offset, h:mm",
            (if (offset < 0) "-" else "") + Math.abs(offset) / 60 + ":" + i1.k.J0(2, (Math.abs(offset) % 60).toString()),
            action = ActionLambda(this, source, sourceId, lastAttempt, 16),
        )
        addActionRow(layout, "epgedit:delete", "Delete source", "Remove from the library and every assigned playlist", action = UiActionTask(this, source, sourceId, 23))
        restoreFocus(focusKey)
    }

    fun filterGroupsForPlaylists(source: List<PlaylistEntity>): ArrayList<CustomGroupEntry> {
        val okIds = source.mapTo(HashSet(), PlaylistEntity::id)
        return GroupSettingsStore(this).customGroups.filterTo(ArrayList<CustomGroupEntry>()) { group ->
            // With no playlists given every group is kept; otherwise a group must be owned by,
            // assigned to, or hold channels of one of them.
            okIds.isEmpty() || group.ownerPlaylistId in okIds || group.effectivePlaylistIds().any { it in okIds } || GroupSettingsStore.buildChannelKeys(group.ownerPlaylistId, group.settings).any { it.e in okIds }
        }
    }

    /**
     * Truncates toward zero: at density 1.5, 3 dp gives 4.5, stored as 4 px.
     */
    fun dpToPx(dp: Int): Int = (resources.displayMetrics.density * dp).toInt()

    fun getGoogleDriveStatus(): String {
        val store = DriveBackupStore(this)
        val state = store.getAccountState()
        // The refresh-token case must be checked first, because a connection without one falls
        // through to the direct-token text.
        return when {
            state.connected && state.hasRefreshToken -> "Connected to your Google Drive (auto-refresh enabled)"
            state.connected -> "Connected with direct access token"
            !i1.s_2.k0(state.clientId) -> "Client ID configured \u2022 Not connected"
            else -> "Not connected (uses your own Google Drive directly)"
        }
    }

    fun showEpgLibrary(focusKey: String) {
        pendingCallback = SettingsHubActions(this, 14)
        showPage(SettingsTab.MESSAGE, "EPG sources")
        val layout = createPageLayout()
        epgStatusView = addInfoText(layout, getEpgStatusSummary())
        addActionRow(layout, "epglib:cancel", "Cancel current update", "Keep the guide already saved", action = SettingsHubActions(this, 15))
        addInfoText(layout, "Your shared XMLTV source library. Assign sources under each playlist's EPG sources.")
        addActionRow(layout, "epglib:add", "Add EPG Source", "Add an XMLTV URL or .xml.gz guide", action = SettingsHubActions(this, 16))
        val registry = EpgSourceRegistry.getInstance(this)
        registry.loadState().sources.forEach { source ->
            val host = runCatching { URI(source.url).host }.getOrNull().orEmpty()
            addActionRow(layout, "epglib:${source.id}", source.name, host, action = DispatchAction(this, 9, source))
        }
        restoreFocus(focusKey)
        // Runs once per activity instance. The flag is set before the launch, so reopening the
        // library never starts a second check, even if the first one fails.
        if (additionalSourcesChecked) return
        additionalSourcesChecked = true
        val status = addInfoText(layout, "Checking for additional sources...")
        val appContext = applicationContext
        // Launched in the application scope, so it is not tied to this activity's lifecycle.
        D_2.w(IptvApplication.appScope, o_2.a, null, SavedSourcesFocusTask(this, layout, focusKey, status, appContext, registry, null), 2)
    }

    fun startEpgSync(bulkSync: Boolean) {
        val appContext = applicationContext
        closeAndReset()
        if (bulkSync) {
            SyncCoordinator.scheduleEpgBulkSync(2, appContext, false)
        }
        // Account sync needs both web sync and automatic syncing of app changes. Without a stored
        // session only the bulk schedule above runs.
        if (!prefsManager.isAccountWebSyncEnabled || !prefsManager.isSyncAppChangesAutomatically) return
        AccountSessionStore(appContext).readSession()?.let { session ->
            val token = session.token
            dialogHost?.b(null)
            dialogHost = D_2.w(IptvApplication.appScope, o_2.a, null, EpgAccountSyncJob(null, appContext, token, this), 2)
        }
    }

    fun getEpgStatusSummary(): String {
        // With no loaded playlists, or none ever synced, this is 0 and the "No successful EPG
        // import" text is used.
        val latestImport = PlaylistSettingsStore(this).let { store ->
            playlists.maxOfOrNull { store.getSettings(it.id).lastEpgSyncUnix }
        } ?: 0L
        val importStatus = if (latestImport > 0L) "Last successful EPG import ${formatTimestamp(latestImport)}" else "No successful EPG import recorded"
        val attemptStatus = epgSettings.prefs.getString("last_update_status", "Never updated") ?: "Never updated"
        // Avoids printing the same line twice when the stored status already matches the import
        // text.
        return if (attemptStatus == importStatus) importStatus else "$importStatus\n$attemptStatus"
    }

    fun showLogoSourceEditor(sourceId: String, focusKey: String) {
        val source = LogoSourceStore(this).findSourceById(sourceId)
        // A missing source falls back to the logo source list with "Add" focused.
        if (source == null) {
            showExternalLogoSources("extlogo:add")
            return
        }
        pendingCallback = SettingsHubAction2(this, sourceId, 15)
        showPage(SettingsTab.MESSAGE, source.sourceName)
        val layout = createPageLayout()
        val details = addInfoText(layout, "${source.sourceUrl}\n${describeLogoIndex(this, source)}")
        val refreshToken = p_2(0)
        addActionRow(
            layout, "extlogoedit:refresh", "Refresh index now", "Re-download available logo names and URLs",
            action = ActionLambda2(refreshToken, details, source, this, layout, 10),
        )
        addActionRow(layout, "extlogoedit:name", "Source name", source.sourceName, action = SettingsHubAction2(this, sourceId, 16))
        addActionRow(layout, "extlogoedit:url", "Source URL", source.sourceUrl, action = SettingsHubAction2(this, sourceId, 17))
        addActionRow(layout, "extlogoedit:delete", "Delete source", "Remove from this profile's logo sources", action = RemoveLogoSourceAction(this, source, sourceId))
        restoreFocus(focusKey)
    }

    fun createCardBackground(selected: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dpToPx(6).toFloat()
        setColor(Color.parseColor("#0A0D14"))
        // Only the stroke colour reflects selection. The fill and the 2 dp stroke width are always
        // the same.
        setStroke(dpToPx(2), Color.parseColor(if (selected) "#00E5FF" else "#31434E"))
    }
}
