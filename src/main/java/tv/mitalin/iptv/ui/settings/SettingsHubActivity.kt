package tv.mitalin.iptv.ui.settings

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.host.HostActivity
import app.cast.DispatchLambda
import app.document.b_2
import app.home.channels.SettingsActionLambda
import j1.D0_2
import keys.KeyHandler
import kotlinx.coroutines.launch
import ordering.applySavedOrder
import outline.Outlines
import overlay.OverlayController
import app.playlists.PlaylistController
import app.settings.DownloadApkCoroutine
import settings.HubLazyInit
import settings.HubResultCallback
import app.settings.OptionsAdapter
import settings.SettingsLazyInit
import app.settings.SettingsTab
import app.settings.StartupGroup
import app.settings.StartupPlaylist
import app.settings.TraktStatusCoroutine
import tasks.DeferredTask
import tracking.AuthSession
import app.tracking.IntegrationsStore
import app.tracking.ProfileIntegrations
import tracking.SyncClient
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.CategoryCache
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ParentalPrefs
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.PlaylistVisibilityStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.RestoreMode
import tv.mitalin.iptv.data.tracking.SimklDeviceAuth.Grant
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.PrefsManager
import tv.mitalin.iptv.util.UpdateCheckResult

class SettingsHubActivity : HostActivity() {
    var selectedPlaylistId: Long? = null
    var pendingChoice: Pair<*, *>? = null
    var isBusy = false
    var isImporting = false
    var statusView: TextView? = null
    var detailView: TextView? = null
    var authSession: AuthSession? = null
    var loadJob: D0_2? = null
    var searchJob: D0_2? = null
    var isRebuilding = false
    var scrollView: ScrollView? = null
    var footerView: TextView? = null
    var focusIndex = 0
    var onPageClosed: (() -> Unit)? = null
    var pendingCallback: (() -> Unit)? = null
    var pendingConfirmCallback: (() -> Unit)? = null
    var pendingCancelCallback: (() -> Unit)? = null
    var isExporting = false
    lateinit var titleView: TextView
    lateinit var subtitleView: TextView
    lateinit var contentFrame: FrameLayout
    lateinit var profileRepository: ProfileRepository
    lateinit var playlistSettings: PlaylistSettingsStore
    lateinit var appearanceSettings: AppearanceSettings
    var editingPlaylistId: Long? = null
    lateinit var epgSettings: EpgSettingsStore
    lateinit var breadcrumbView: TextView
    lateinit var hintView: TextView
    lateinit var overlayController: OverlayController
    lateinit var playbackSettings: PlaybackSettingsStore
    var isRestoring = false
    lateinit var parentalPrefs: ParentalPrefs
    var refreshJob: D0_2? = null
    lateinit var prefsManager: PrefsManager
    var downloadInProgress = false
    lateinit var visibilityStore: PlaylistVisibilityStore
    var updateJob: D0_2? = null
    var isCheckingUpdates = false
    val deferredTask = DeferredTask(2, this)
    val databaseLazy: Lazy<Any?> = lazy(HubLazyInit(this, 5))
    val playlistRepositoryLazy: Lazy<Any?> = lazy(HubLazyInit(this, 11))
    val epgRepositoryLazy: Lazy<Any?> = lazy(HubLazyInit(this, 10))
    val backupManagerLazy: Lazy<Any?> = lazy(HubLazyInit(this, 12))
    val updateManagerLazy: Lazy<Any?> = lazy(SettingsLazyInit(this))
    var currentTab = SettingsTab.MAIN
    var currentSection = "general"
    /**
     * Linked collections keep insertion order, so row and section order follows the order in which
     * they were added.
     */
    val backStack = ArrayList<Any?>()
    val rowsByKey = LinkedHashMap<Any?, Any?>()
    var visibleRows: List<Any?> = emptyList()
    val sectionStates = LinkedHashMap<Any?, Any?>()
    val expandedKeys = LinkedHashSet<Any?>()
    val rowLabels = LinkedHashMap<Any?, Any?>()
    val rowValues = LinkedHashMap<Any?, Any?>()
    val keyHandler = KeyHandler(2, this)
    var returnTab = SettingsTab.EPG
    var returnKey = "epg:days"
    val selectedKeys = LinkedHashSet<Any?>()
    var filterText = ""
    var exportOptions = BackupManager.BackupExportOptions()
    /**
     * Result launchers are registered during construction, as the Activity Result API requires
     * registration before the activity is started.
     */
    val exportBackupLauncher = registerForActivityResult(b_2("application/json"), HubResultCallback(this, 0))
    val openBackupLauncher = registerForActivityResult(q_2(1), HubResultCallback(this, 1))
    val openPlaylistLauncher = registerForActivityResult(q_2(1), HubResultCallback(this, 2))
    val pickFolderLauncher = registerForActivityResult(q_2(5), HubResultCallback(this, 3))
    val openEpgLauncher = registerForActivityResult(q_2(1), HubResultCallback(this, 4))
    val openImageLauncher = registerForActivityResult(q_2(2), HubResultCallback(this, 5))
    val openLogoLauncher = registerForActivityResult(q_2(2), HubResultCallback(this, 6))
    val addonLayoutLazy: Lazy<Any?> = lazy(HubLazyInit(this, 0))
    val pickExportFolderLauncher = registerForActivityResult(q_2(5), HubResultCallback(this, 7))

    init {
        registerForActivityResult(b_2("text/plain"), HubResultCallback(this, 8))
    }

    var restoreMode = RestoreMode.MERGE
    var importedText = ""

    companion object {
        const val DEFAULT_REQUEST_CODE = 0

        @JvmStatic
        fun showTrakt(activity: SettingsHubActivity, profileId: String, callback: () -> Unit) {
            val trakt = SyncClient.forProfile(activity, profileId)
            activity.showPage(SettingsTab.MESSAGE, "Trakt across devices")
            // The callback is kept as the page's back action before the body is built.
            activity.pendingCallback = callback
            val body = activity.createPageLayout()
            // Without a sync client only an explanatory row is shown and no status check is
            // started.
            if (trakt == null) {
                activity.addTextRow(body, "Trakt", "Sign in to Mitalin and sync this profile before connecting Trakt.", true)
                return
            }
            activity.addTextRow(body, "Trakt", "Checking connection…", true)
            activity.lifecycleScope.launch(block = TraktStatusCoroutine(trakt, body, activity, profileId, callback))
        }

        @JvmStatic
        fun saveIntegrationAndRefresh(
            w: IntegrationsStore,
            profileId: String,
            activity: SettingsHubActivity,
            fromSettings: Boolean,
            c: ProfileIntegrations,
            profileName: String
        ) {
            w.saveIntegrations(profileId, c)
            // The page is reset before the tracking section is rebuilt below.
            activity.closeAndReset()
            // Pushing to the account only happens when web sync and automatic syncing of app
            // changes are both on.
            if (activity.prefsManager.isAccountWebSyncEnabled() && activity.prefsManager.isSyncAppChangesAutomatically()) {
                AccountSyncManager2.saveAccountChange(activity.applicationContext)
            }
            activity.buildTrackingSection(profileName, fromSettings)
        }

        @JvmStatic
        fun updateSimklGrant(
            w: IntegrationsStore,
            profileId: String,
            activity: SettingsHubActivity,
            fromSettings: Boolean,
            profileName: String,
            transform: (Grant) -> Grant
        ) {
            // Locking on the prefs object makes the load, transform and save one step against
            // other writers that lock the same object. With no stored grant nothing is written,
            // but the section is still rebuilt.
            synchronized(w.prefs) {
                w.loadSimklGrant(profileId)?.let { grant ->
                    w.saveSimklGrant(profileId, transform(grant))
                }
            }
            activity.buildTrackingSection(profileName, fromSettings)
        }

        @JvmStatic
        suspend fun loadStartupPlaylists(activity: SettingsHubActivity): List<StartupPlaylist> {
            val policy = ParentalControl(activity).loadPolicy()
            // Startup groups are all live categories, so when the policy disallows live content
            // the picker gets no choices at all.
            if (!policy.live) {
                return emptyList()
            }
            val profiles = ProfileRepository(activity)
            val categoryCache = CategoryCache(activity)
            val groupSettings = GroupSettingsStore(activity)
            val groupOrder = GroupOrderStore(activity)
            val visibility = PlaylistVisibilityStore(activity)
            val groupMode = activity.appearanceSettings.getGroupsSort() == 1
            val hiddenByPlaylist = activity.parentalPrefs.getLockedCategories()
            val active = activity.getDatabase().playlistDao().getActivePlaylists()
            val iptvPlaylists = visibility.filterVisible(profiles.getVisiblePlaylists(active)).map { source ->
                val hidden = visibility.getHiddenGroupIds(source.id) + visibility.getLockedGroupIds(source.id)
                // Categories must pass the hidden set and the parental check. The key has the form
                // "PL_CAT_<sourceId>_<categoryId>", e.g. source 3 and category "12" give
                // "PL_CAT_3_12".
                val categories = groupSettings.mergeCategories(source.id, categoryCache.getCategories(source.id).orEmpty())
                    .filter { !hidden.contains(it.categoryId) && isEntryAllowed(hiddenByPlaylist, policy, source.id, it.categoryId, "PL_CAT_${source.id}_${it.categoryId}") }
                    .let { categories ->
                        val saved = groupOrder.getLiveOrder(source.id)
                        // A saved manual order wins over the alphabetical sort chosen by
                        // getGroupsSort() == 1. Otherwise the cache order is kept.
                        when {
                            saved.isNotEmpty() -> applySavedOrder(categories, saved) { it.categoryId }
                            groupMode -> categories.sortedBy { it.categoryName.lowercase() }
                            else -> categories
                        }
                    }
                // The group id must match the key built in the filter above, since it is compared
                // with getStartupLiveGroup().
                StartupPlaylist(source.label, categories.map { StartupGroup("PL_CAT_${source.id}_${it.categoryId}", groupSettings.getDisplayName(source.id, it.categoryId, it.categoryName)) })
            }
            val customPlaylists = PlaylistController(activity).getActivePlaylists().map { source ->
                StartupPlaylist(
                    source.name,
                    source.groups.orEmpty().mapNotNull { group ->
                        group.id?.takeIf { it.isNotEmpty() }?.let { id ->
                            val key = "CUSTOM_GROUP_$id"
                            if (!isEntryAllowed(hiddenByPlaylist, policy, source.localId, id, key)) return@mapNotNull null
                            StartupGroup(key, group.name ?: id)
                        }
                    }
                )
            }
            // IPTV playlists are always listed before custom playlists.
            return iptvPlaylists + customPlaylists
        }

        @JvmStatic
        fun forceDownloadApk(
            activity: SettingsHubActivity,
            source: String,
            statusView: TextView,
            result: UpdateCheckResult
        ) {
            // The flag is set before the coroutine starts, so a second press while a download runs
            // is rejected here.
            if (activity.downloadInProgress) {
                Toast.makeText(activity, "Download already in progress...", Toast.LENGTH_SHORT).show()
                return
            }

            // This returns before the flag is set, so the user can press again after granting the
            // permission.
            if (!AppUpdateManager.canInstallUnknownApps(activity)) {
                Toast.makeText(
                    activity,
                    "Please enable 'Install unknown apps' for Mitalin first, then press Force Download again.",
                    Toast.LENGTH_LONG
                ).show()
                AppUpdateManager.openUnknownSourcesSettings(activity)
                return
            }

            activity.downloadInProgress = true
            statusView.text = "Downloading APK from $source ..."
            Toast.makeText(activity, "Downloading latest APK...", Toast.LENGTH_SHORT).show()

            activity.lifecycleScope.launch(block = DownloadApkCoroutine(activity, source, result, statusView))
        }

        @JvmStatic
        fun applyGroupFilter(
            playlist: StartupPlaylist,
            emptyView: TextView,
            recycler: RecyclerView,
            activity: SettingsHubActivity,
            searchInput: EditText,
            input: String,
            scrollToSelected: Boolean
        ) {
            // Empty or blank input gives no words, and all() is then true, so every group is
            // shown. Matching is case-insensitive and needs every word in any order, e.g. "sport
            // uk" matches "UK Sports".
            val words = input.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
            val all = playlist.groups
            val filtered = all.filter { group -> words.all { group.name.contains(it, true) } }
            emptyView.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
            // The text is always updated but only shown when nothing matched. It tells an empty
            // playlist apart from a filter with no hits.
            emptyView.text = if (all.isEmpty()) "No available groups in this playlist" else "No matching groups"
            // This is -1 when the startup group is unset or filtered out; no row is then marked
            // and no scroll happens.
            val selectedIndex = filtered.indexOfFirst { it.id == activity.prefsManager.getStartupLiveGroup() }
            recycler.adapter = OptionsAdapter(
                activity,
                filtered.map { it.name },
                selectedIndex,
                null,
                false,
                DispatchLambda(activity, searchInput, filtered, 17)
            )
            if (scrollToSelected && selectedIndex >= 0) recycler.k0(selectedIndex)
        }

        @JvmStatic
        fun languageLabelFor(list: List<Pair<String, Any?>>, store: AddonLayoutStore): String {
            // A stored language with no matching option, or none at all, shows as "System
            // default".
            val match = list.find { it.second == store.appLanguage }
            val label = match?.first
            if (label != null) {
                return label
            }
            return "System default"
        }

        @JvmStatic
        fun clockFormatLabel(activity: SettingsHubActivity): String {
            val mode = activity.appearanceSettings.getClockFormat()
            // Any value other than "24h" or "12h" is treated as following the system.
            if (mode == "24h") {
                return "24-hour"
            }
            if (mode == "12h") {
                return "12-hour"
            }
            return "System default"
        }

        @JvmStatic
        fun showInputValue(
            activity: SettingsHubActivity,
            title: String,
            label: String,
            value: String,
            saveLabel: String,
            onSave: (String) -> Unit,
            onBack: () -> Unit,
            mask: Int
        ) {
            // A clear bit selects the non-default form of each flag
            val isSecure = (mask and 64) == 0
            val allowOptionsKeys = (mask and 128) == 0
            activity.pendingCallback = onBack
            activity.showPage(SettingsTab.TEXT_INPUT, title)
            val body = activity.createPageLayout()
            val etApiKey = activity.addTextInput(body, "input:value", label, value, if (isSecure) 129 else 1)
            activity.addSectionHeader(body, "")
            activity.addSettingRow(body, "input:save", saveLabel, null, true, false, SettingsActionLambda(etApiKey, allowOptionsKeys, activity, onSave))
            activity.focusRow("input:value")
        }

        @JvmStatic
        fun transparencyLabel(activity: SettingsHubActivity): String {
            // Zero or negative values read as fully opaque; e.g. 35 shows as "35%".
            if (activity.appearanceSettings.getUiTransparency() <= 0) {
                return "0% (Opaque)"
            }
            return "${activity.appearanceSettings.getUiTransparency()}%"
        }

        @JvmStatic
        fun isEntryAllowed(lockedKeys: Set<String>, policy: ParentalPolicy, sourceId: Long, groupId: String, key: String): Boolean {
            // Both the bare group id and the composite key are checked, so a lock stored under
            // either form hides the entry.
            return !lockedKeys.contains(groupId) && !lockedKeys.contains(key) && !Outlines.isCategoryBlocked(sourceId, ":", groupId, policy)
        }

        @JvmStatic
        fun languageLabelForCode(code: String): String {
            val match = languageOptions().find { it.second == code }
            val label = match?.first
            if (label != null) {
                return label
            }
            return "Any language"
        }

        @JvmStatic
        fun durationLabel(i: Int): String {
            // Only exact millisecond presets get a named label. Other values are truncated to
            // whole seconds, e.g. 15500 gives "Custom (15s)" and 800 gives "Custom (0s)".
            return when (i) {
                5000 -> "Small (5s)"
                10000 -> "Medium (10s)"
                20000 -> "Large (20s)"
                60000 -> "Very large (60s)"
                else -> "Custom (${i / 1000}s)"
            }
        }

        @JvmStatic
        fun epgSourceStatusText(activity: SettingsHubActivity, s: String): String {
            val b = StringBuilder()
            // The elvis fallback also covers a key stored with a null value.
            b.append(activity.epgSettings.prefs.getString("source_status_$s", "Not refreshed yet") ?: "Not refreshed yet")
            val attemptKey = "source_attempt_$s"
            // 0 is the "never happened" value for both timestamps.
            val lastAttempt = activity.epgSettings.prefs.getLong(attemptKey, 0L)
            val successKey = "source_success_$s"
            val lastSuccess = activity.epgSettings.prefs.getLong(successKey, 0L)
            val matchesKey = "source_matches_$s"
            // -1 means no completed import was recorded; a real count of 0 is still shown.
            val matches = activity.epgSettings.prefs.getInt(matchesKey, -1)
            b.append("\nLatest attempt · ${if (lastAttempt > 0L) formatTimestamp(lastAttempt) else "Never recorded"}")
            b.append("\nLast successful import · ${if (lastSuccess > 0L) formatTimestamp(lastSuccess) else "Never recorded"}")
            if (matches >= 0) b.append("\nMatched channels at last completed import · $matches")
            return b.toString()
        }
    }
}
