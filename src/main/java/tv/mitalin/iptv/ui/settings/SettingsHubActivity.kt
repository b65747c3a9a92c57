/*
 * Builds every page of a TV, phone and tablet settings screen in code, all inside one activity.
 * Each page builder calls showPage to clear the page container and reset per-page state, then
 * createPageLayout for a scrolling column, then appends rows with addSectionHeader, addTextRow,
 * addSettingRow, addToggleRow and addTextInput. Rows register in focusableRows and navViewsByKey,
 * so dispatchKeyEvent, moveFocus and focusRow can drive D-pad navigation by row key. Back goes
 * through goBack, which picks the previous page from the current SettingsTab ordinal,
 * pendingCallback or confirmAction. Protected pages pass through gatePage first, and
 * onSettingsChanged records every stored change and queues account sync.
 */
package tv.mitalin.iptv.ui.settings

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.WindowManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.WorkManager
import app.addon.ui.BackPressHandler
import app.addon.ui.RecyclerFocusRunnable
import app.cast.CastDiscoveryManager
import app.cast.TargetClickDispatcher
import app.dialog.ParentalGate
import app.dispatch.RemoteControlController
import app.epg2.DeferredAction
import app.epg2.MultiActionReceiver
import app.home.channels.FunctionObserverAdapter
import app.home.channels.SettingsActionLambda
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.player.SubtitleStyles
import app.playlist.PrefsChangeListener
import app.remote.PairingController
import app.search.ClickDispatcher
import app.search.DispatchAction
import app.settings.AccountActionLambda
import app.settings.Action
import app.settings.ApiKeyDialogAction
import app.settings.CategoryFilterLoader
import app.settings.CheckForUpdateTask
import app.settings.ChoosePlaylistDialogAction
import app.settings.CoverageSummaryListener
import app.settings.CustomGroupActionDialog
import app.settings.CustomGroupEditor
import app.settings.DebridKeyLambda
import app.settings.DebridPickerAction
import app.settings.DebridToggleListener
import app.settings.DeleteSourceJob
import app.settings.DownloadApkCoroutine
import app.settings.EpgAccountSyncJob
import app.settings.EpgSourceSaver
import app.settings.ExportOptionsPicker
import app.settings.FocusBackgroundListener
import app.settings.FolderPickCallback
import app.settings.GoogleDriveAuthAction
import app.settings.GroupControlsLoader
import app.settings.GroupPlaylistAction
import app.settings.GroupVisibilityJob
import app.settings.GuideCoverageLabelUpdater
import app.settings.Header
import app.settings.KeyBindingListener
import app.settings.LogoSourceAction
import app.settings.ManageGroupsAction
import app.settings.OAuthClientSetup
import app.settings.OpenPlaylistDetail
import app.settings.OptionsAdapter
import app.settings.ParentalPolicyCallback
import app.settings.ParentalToggleListener
import app.settings.PendingAction
import app.settings.PlaylistActionHandler
import app.settings.PlaylistAddCoroutine
import app.settings.PlaylistGroupAction
import app.settings.PlaylistByIdLoadCoroutine
import app.settings.PlaylistRefreshJob
import app.settings.PlaylistReorderLoader
import app.settings.PlaylistSettingChangeHandler
import app.settings.PlaylistSettingsDialogs
import app.settings.PlaylistSetupDialog
import app.settings.showPlaylistLabel
import app.settings.PolicyOptionsLambda
import app.settings.PrimaryPlaylistOpenCoroutine
import app.settings.ProfileActionLambda
import app.settings.ProfileStatsUpdater
import app.settings.RemoveEpgSourceAction
import app.settings.RemoveLogoSourceAction
import app.settings.RestoreFlowAction
import app.settings.SavedSourcesFocusTask
import app.settings.SelectorFunctions
import app.settings.SettingsActionCallback
import app.settings.SettingsActionHandler
import app.settings.SettingsActionRunner
import app.settings.SettingsChoiceCallback2
import app.settings.SettingsDialogClickListener
import app.settings.SettingsHubArgumentAction
import app.settings.SettingsHubAction3
import app.settings.SettingsHubAction4
import app.settings.SettingsHubActionLambda
import app.settings.SettingsHubActions
import app.settings.SettingsHubCallback
import app.settings.SettingsHubCallback2
import app.settings.SettingsHubClickAction
import app.settings.SettingsHubHandler
import app.settings.SettingsItem
import app.settings.SettingsPickerLambda
import app.settings.SettingsSwitchAction
import app.settings.SettingsTab
import app.settings.SettingsToggleCallback
import app.settings.SettingsToggleHandler
import app.settings.SettingsToggleLambda
import app.settings.SettingsViewFactory
import app.settings.StartupGroup
import app.settings.StartupPlaylist
import app.settings.SubtitleAndBufferOptions
import app.settings.SubtitleSettingCallback
import app.settings.TrackerConnectAction
import app.settings.TrackerToggleAction
import app.settings.TraktStatusCoroutine
import app.settings.importBackupUriTask
import app.settings.showGroupChannels
import app.tracking.ActionLambda2
import app.tracking.DispatchLambda
import app.tracking.IntegrationsStore
import app.tracking.ProfileIntegrationsConfig
import app.tracking.SimklClient
import app.tracking.TraktSync
import app.tracking.TraktSyncCache
import app.ui.AppearanceHelper
import app.ui.DialogHelper
import app.ui.AppearanceSelection
import com.google.gson.JsonParser
import java.net.URI
import java.text.SimpleDateFormat
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.BackupScope
import tv.mitalin.iptv.data.BackupSummary
import tv.mitalin.iptv.data.CatalogueCache
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.DiagnosticLog
import tv.mitalin.iptv.data.CustomPlaylistStore
import tv.mitalin.iptv.data.CustomGroupEntry
import app.tracking.TraktSyncSummary
import tv.mitalin.iptv.data.DriveAuthStatus
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ParseResult
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.ReminderPrefs
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.RestoreMode
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SourceCompletionListener
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.tracking.SimklDeviceAuth.Grant
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.AppUpdater
import tv.mitalin.iptv.util.DisplayHelper
import tv.mitalin.iptv.util.UpdateCheckResult
import tv.mitalin.iptv.util.VolumeAudioProcessor

/**
 * The activity that hosts all settings pages. Page state lives in the fields below and is shared
 * across builders. showPage resets the page-bound parts on every switch: the focus lists, the
 * status views and the cleanup action. finish returns RESULT_OK whenever dirty was set during the
 * visit.
 */
class SettingsHubActivity : HostActivity() {
    var selectedPlaylistId: Long? = null
    var pendingChoice: Pair<*, *>? = null
    var isBusy = false
    var isImporting = false
    var statusView: TextView? = null
    var detailView: TextView? = null
    var loadJob: Job? = null
    var searchJob: Job? = null
    var isRebuilding = false
    var scrollView: ScrollView? = null
    var footerView: TextView? = null
    var focusIndex = 0
    var onPageClosed: (() -> Any?)? = null
    /**
     * The back action for the current page. Builders such as showMessage, showConfirmDialog,
     * showInputValue and showMultiChoice set it just before or after showPage, which leaves it
     * untouched. goBack clears it and then runs it on the pages whose SettingsTab ordinal is 20 to
     * 23. When it is null there, back returns to the main menu on currentSection.
     */
    var pendingCallback: (() -> Any?)? = null
    var pendingConfirmCallback: (() -> Any?)? = null
    var pendingCancelCallback: (() -> Any?)? = null
    var isExporting = false
    var titleView: TextView? = null
    var subtitleView: TextView? = null
    lateinit var contentFrame: FrameLayout
    lateinit var profileRepository: ProfileRepository
    lateinit var playlistSettings: PlaylistSettingsStore
    lateinit var appearanceSettings: AppearanceSettings
    var editingPlaylistId: Long? = null
    lateinit var epgSettings: EpgSettingsStore
    lateinit var breadcrumbView: TextView
    lateinit var hintView: TextView
    lateinit var playbackSettings: PlaybackSettingsStore
    var isRestoring = false
    lateinit var parentalPrefs: ParentalPinStore
    var refreshJob: Job? = null
    lateinit var prefsManager: AccountPrefs
    var downloadInProgress = false
    var updateJob: Job? = null
    var isCheckingUpdates = false
    /**
     * Key of the main-menu row to focus when the main page is shown again. Section pages set it to
     * their own key. showMainSettings also writes it under last_main_key, and onCreate reads that
     * value back, so the next launch opens with the same section focused.
     */
    var currentSection = "general"
    val backStack = ArrayList<Any?>()

    val rowsByKey = LinkedHashMap<String, View>()
    var visibleRows: List<Any?> = emptyList()
    val sectionStates = LinkedHashMap<Any?, Any?>()
    val expandedKeys = LinkedHashSet<Any?>()
    val rowLabels = LinkedHashMap<Any?, Any?>()
    val rowValues = LinkedHashMap<Any?, Any?>()
    var returnTab = SettingsTab.EPG
    var returnKey = "epg:days"
    val selectedKeys: MutableSet<Long> get() = selectedPlaylistIds
    var filterText = ""
    var exportOptions = BackupManager.BackupExportOptions()
    /**
     * Each launcher hands its picker result to FolderPickCallback with a case number that selects
     * what is done with the result. AndroidX requires registerForActivityResult to be called
     * before the activity starts. Property initialisers run during construction, so every launcher
     * here meets that rule.
     */
    val exportBackupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json"), FolderPickCallback(this, 0))

    val openBackupLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 1))
    val openPlaylistLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 2))
    val pickFolderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FolderPickCallback(this, 3))
    val openEpgLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 4))
    val openImageLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree(), FolderPickCallback(this, 5))
    val openLogoLauncher = registerForActivityResult(ActivityResultContracts.OpenDocumentTree(), FolderPickCallback(this, 6))
    val pickExportFolderLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FolderPickCallback(this, 7))
    /**
     * Restore mode shown and changed on the restore preview page. It starts as MERGE, and the
     * preview's mode row switches it through RestoreFlowAction.
     */
    var restoreMode = RestoreMode.MERGE
    var importedText = ""
    lateinit var profileManager: ProfileRepository
    var appSettings: (() -> Any?)? = null
    lateinit var pageContainer: FrameLayout
    lateinit var headerTitle: TextView
    lateinit var backButton: TextView
    var isRefreshing = false
    var currentPage: SettingsTab = SettingsTab.MAIN
    var footerLabel: TextView? = null
    /**
     * Receiver for the playlist refresh complete broadcast. onCreate registers it as not exported,
     * and onDestroy unregisters it while ignoring any failure.
     */
    val refreshTask = MultiActionReceiver(2, this)
    var detailDataLoaded = false
    lateinit var backupManager: BackupManager
    var backPressed = false
    /**
     * The back action of a choice list. showChoiceList stores its onChanged argument here. goBack
     * on the choice list runs it once, clearing it first, instead of returning to currentScreen. A
     * null value makes back fall through to the currentScreen switch.
     */
    var confirmAction: (() -> Any?)? = null
    /**
     * Owner playlist id and group id of the custom group page opened last, set by
     * showCustomGroupDetail. goBack uses the pair to refocus that group's row, whose key has the
     * form "cg:<playlistId>:<groupId>", on the custom groups list.
     */
    var customGroup: Pair<Long, String>? = null
    var pendingId: Long? = null
    /**
     * The playlists the pages work from. Builders pass it through profileManager filters before
     * showing it. While it is empty and nothing has been changed, updatePlaylistStatus shows the
     * "Checking playlist status..." text.
     */
    var playlists: List<PlaylistEntity> = emptyList()
    val pinEntryValues = LinkedHashMap<String, String>()
    var passphrase: String? = null
    var inputText: String = ""
    /**
     * Page keys whose PIN was entered during this activity. gatePage adds every key except
     * "parental" after the PIN dialog passes. showCustomGroups, showEpgPage, showPlaylists and
     * gatePage itself skip the PIN for keys already in the set, so each protected area asks at
     * most once per visit.
     */
    val changedKeys = LinkedHashSet<String>()

    /**
     * Last vertical scroll offset of each page. showPage saves the offset of the page being left
     * under that page's tab, before currentPage changes.
     */
    val cachedStatuses = LinkedHashMap<SettingsTab, Int>()

    /**
     * Text row that shows the EPG status summary on the EPG, library, source editor and
     * per-playlist source pages. showPage sets it to null, so a status update after leaving those
     * pages has no row to write to.
     */
    var epgStatusView: TextView? = null
    /**
     * The teardown action onDestroy runs. onCreate points it at epgCancelObserver.
     */
    var cancelObserver: (() -> Any?)? = null
    /**
     * A null uri means no document was chosen, and then nothing is written. exportOptions is
     * read when the result arrives, so it has to be set before the launcher is started.
     */
    val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json"), FolderPickCallback(this, 0))

    val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FolderPickCallback(this, 7))
    val altPickerLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 4))
    /**
     * Registered on the iptv_player_prefs file in onCreate and removed in onDestroy. footerLabel
     * is only set while the account page is shown, and showPage clears it, so on any other page
     * this listener changes nothing.
     */
    val onPageSelected = PrefsChangeListener { key ->
        // The account page's sync status row follows the stored status while it is shown.
        if (key == "last_account_sync_status") footerLabel?.text = prefsManager.getLastAccountSyncStatus()
    }
    lateinit var channelHelper: ChannelHelper
    /**
     * Last focused row key per page. The focus listener of every focusable setting or toggle row
     * writes its key under currentPage. showChoiceList, showDefaultEpgPage, showMainSettings,
     * goBack and the visibility lists read it back to restore focus.
     */
    val defaultSectionKeys = LinkedHashMap<SettingsTab, String>()
    /**
     * The page a SUB_CHOICE list returns to. showChoiceList and showRestoreChoices set it before
     * switching pages. goBack on the choice page switches on this value's ordinal to rebuild the
     * right page.
     */
    var currentScreen = SettingsTab.EPG

    /**
     * Row key that goBack focuses when it rebuilds currentScreen after a choice page.
     * showRestoreChoices sets it together with currentScreen.
     */
    var lastFocusKey = "epg:days"
    val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        FolderPickCallback(this, 3),
    )

    /**
     * Id of the playlist whose detail page is open; showPlaylistDetail sets it. goBack uses it to
     * reopen that playlist or refocus its row. updateLastRefreshText uses it to pick the stored
     * status to show.
     */
    var pendingGroupId: Long? = null
    /**
     * Set by onSettingsChanged. finish reports RESULT_OK while it is true. goBack on the PIN page
     * clears it again.
     */
    var dirty = false
    var pendingAction: PendingAction? = null
    var accessGrantedCallback: (() -> Any?)? = null
    /**
     * Read by showAppUpdate: the automatic update check is only launched while this is false.
     */
    @set:JvmName("assignVisible")
    var isVisible = false
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 1))
    /**
     * An EntitlementManager made on first use by SettingsHubAction3 case 5. The account page reads
     * the plan name from it. hasPremium uses the separate entitlementManager instance instead.
     */
    val lazyTheme: Lazy<EntitlementManager> = lazy { SettingsHubAction3(this, 5).invoke() as EntitlementManager }

    var detailJob: Job? = null
    var pendingJobB: Job? = null
    var statusJob: Job? = null
    var dedupView: TextView? = null
    val lazyHelper: Lazy<PlaylistSetupDialog> = lazy { SettingsHubAction3(this, 0).invoke() as PlaylistSetupDialog }

    /**
     * Rows in page order that moveFocus steps through. showPage clears it. addSettingRow adds only
     * enabled or PRO rows, while addToggleRow and addTextInput always add theirs. Text rows and
     * headers never enter it.
     */
    val focusableRows = ArrayList<View>()
    /**
     * Row view per navigation key, used by focusRow and reselectCurrentPage. showPage clears it.
     * When two rows share a key, the later one replaces the earlier, so the last row built under
     * that key is the one that gets focus.
     */
    val navViewsByKey = LinkedHashMap<String, View>()
    var currentItems: List<Any?> = emptyList()
    val valuesByKey = LinkedHashMap<String, Any?>()
    var searchQuery = ""
    var customGroupEditing = false
    var pendingRefresh = false
    var suppressFocusSave = false
    var lastFocusIndex = 0
    var choiceBackAction: (() -> Any?)? = null
    val rowStates = LinkedHashMap<String, Any>()
    val expandedSections = LinkedHashSet<String>()
    val scrollPositions = LinkedHashMap<String, Any>()
    var returnFocusKey = "epg:days"
    var dialogHost: Job? = null
    var additionalSourcesChecked = false
    var backAction: (() -> Any?)? = null
    var accessDeniedCallback: (() -> Any?)? = null
    var pendingDrive = false
    var lastBackTimestamp: Long? = null
    /**
     * Created on the first hasPremium call. After that, every PRO check in every page build reads
     * the same instance.
     */
    val entitlementManager: EntitlementManager by lazy { EntitlementManager(this) }
    val reminderPrefs: ReminderPrefs by lazy { ReminderPrefs(this) }
    val recordingStore: RecordingStore by lazy { RecordingStore(this) }
    val remoteKeyMapper: RemoteKeyMapper by lazy { RemoteKeyMapper(this) }
    /**
     * Shared database instance, fetched on first use and returned by getDatabase.
     */
    @get:JvmName("databaseValue")
    val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    val expandedPlaylistPanels = LinkedHashSet<String>()
    val playlistPanelStatuses = LinkedHashMap<String, Any>()
    var returnPage = SettingsTab.EPG
    var backupExportOptions = BackupManager.BackupExportOptions()
    var anchorView: TextView? = null
    /**
     * Built in onCreate from the EPG settings store and the preferences listener registered there.
     * onDestroy runs it through cancelObserver.
     */
    lateinit var epgCancelObserver: DispatchAction
    val registeredKeys = LinkedHashSet<String>()

    val resultLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument(), FolderPickCallback(this, 1))

    /**
     * Counter that showPage increments on every page switch. focusRow captures it and compares it
     * again inside its posted runnable, so a focus request made for an earlier page is dropped
     * instead of stealing focus on the new one.
     */
    var currentPageIndex: Int = 0
    var playlistsJob: Job? = null
    /**
     * Ids of playlists counted as updating. While an id is present, the detail page's sync line
     * and the playlists page summary read as updating, whatever status text is stored for that
     * playlist.
     */
    val selectedPlaylistIds = mutableSetOf<Long>()
    val statusCache = mutableMapOf<Long, Pair<Long, String>>()
    /**
     * Sync status row of the open playlist detail page; updateLastRefreshText writes into it. A
     * null value makes that method return without doing anything.
     */
    var detailSubtitleView: TextView? = null
    var detailRefreshJob: Job? = null
    val changedProviderKeys = mutableSetOf<String>()
    var pageSubtitle: TextView? = null
    var pendingJob: Job? = null
    // The page title is the header's title view (settingsHeaderTitle).
    val pageTitle: TextView get() = headerTitle
    /**
     * Settings text is bold only when Settings are included in font changes and the Settings bold
     * switch is on. If either preference is off, or missing and so at its default of false, rows
     * use the normal typeface.
     */
    val isBoldFontEnabled: Boolean
        get() {
            val settings = appearanceSettings
            if (settings != null) {
                val prefs: SharedPreferences = settings.preferences
                if (prefs.getBoolean("apply_fonts_to_settings", false) &&
                    prefs.getBoolean("settings_font_bold", false)
                ) {
                    return true
                }
            }
            return false
        }

    /**
     * Scale applied to every Settings text size. It is 1.0 unless apply_fonts_to_settings is on. A
     * missing or unknown settings_font_size falls back to "auto" before fontScale maps it. The
     * result is capped at 1.14, so a size whose scale is 1.3 draws the 14sp row titles at 14 ×
     * 1.14 = 15.96sp.
     */
    val settingsFontScale: Float
        get() {
            val settings = appearanceSettings
            if (settings != null) {
                val prefs: SharedPreferences = settings.preferences
                if (prefs.getBoolean("apply_fonts_to_settings", false)) {
                    var size = prefs.getString("settings_font_size", "auto")
                    if (size == null || !AppearanceSettings.fontSizeOptions.contains(size)) {
                        size = null
                    }
                    val scale = settings.fontScale(size ?: "auto")
                    // Settings pages cap the font scale.
                    if (scale > 1.14f) {
                        return 1.14f
                    }
                    return scale
                }
            }
            return 1.0f
        }

    init {
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain"), FolderPickCallback(this, 8))
    }

    /**
     * About page. It has application and version rows, the privacy, update, architecture and
     * notices actions, and a diagnostics section. The log send and view subtitles change with
     * whether DiagnosticLog has any files, and the clear row only exists when it does. The
     * diagnostics switch is never PRO-locked.
     */
    fun showAbout(focusKey: String?) {
        currentSection = "about"
        showPage(SettingsTab.ABOUT, "About")
        val layout = createPageLayout()
        // Splits the name and code pair that AppUpdateManager returns for the installed package.
        // Both halves appear in the version row and in the update row's subtitle.
        val (versionName, versionCode) = AppUpdateManager.getCurrentVersion(this)
        addSectionHeader(layout, "Application")
        addTextRow(layout, "Lumio", "Android TV / Google TV / Fire TV / Android phone & tablet", true)
        addTextRow(layout, "Version", "v$versionName (Build $versionCode)", true)
        addTextRow(layout, "Tracking", "Lumio uses Trakt but is not endorsed or certified by Trakt.", true)
        addSettingRow(layout, "about:privacy", "Privacy policy", "How data is stored, synced and shared", action = SettingsHubAction3(this, 13))
        addSettingRow(layout, "about:check_update", "Check for app update", "v$versionName installed \u2022 Check for new release or force-install latest APK", action = SettingsHubAction3(this, 14))
        addSettingRow(layout, "about:architecture", "Architecture", "Playback, catalogue, EPG and device scope", action = SettingsHubAction3(this, 15))
        addSettingRow(layout, "about:notices", "Third-party notices", "Open-source component licences and attributions", action = SettingsHubAction3(this, 16))
        addSectionHeader(layout, "Diagnostics")
        val diagnosticsEnabled = DiagnosticLog.isLoggingEnabled()
        val hasLogs = DiagnosticLog.getLogFiles(this).isNotEmpty()
        addToggleRow(layout, "about:diag_toggle", "Keep diagnostic logs", diagnosticsEnabled, false, SettingsToggleCallback(this, 4))
        addTextRow(layout, "Records errors, crashes, app exits, playback problems and slowdowns so support can see what happened. Stored only on this device (about 2 MB, last 7 days, no passwords or stream links). Nothing is sent unless you choose Send logs.", null)
        addSettingRow(layout, "about:diag_send", "Send logs to support", if (hasLogs) "Send local diagnostic logs directly to support@lumio.example" else "No local diagnostic logs recorded yet", action = SettingsHubAction3(this, 17))
        addSettingRow(layout, "about:diag_view", "View local error logs", if (hasLogs) "Inspect or copy saved diagnostic logs on this device" else "Log is currently empty", action = SettingsHubAction3(this, 18))
        if (hasLogs) {
            addSettingRow(layout, "about:diag_clear", "Clear local error logs", "Delete saved diagnostic logs from this device", action = SettingsHubAction3(this, 19))
        }
        // With a null focusKey, focusRow falls back to the first focusable row. Text rows are not
        // focusable, so here that is the privacy policy row.
        focusRow(focusKey)
    }

    /**
     * Profiles page. The active profile and switch rows are always built, so a restricted profile
     * can still switch away. The add, rename and remove rows only appear when the active parental
     * policy allows settings access.
     */
    fun showProfiles(focusKey: String?) {
        currentSection = "profiles"
        showPage(SettingsTab.PROFILES, "Profiles")
        val page = createPageLayout()
        val canAccessSettings = ParentalControl(this).activePolicy().canAccessSettings
        val activeAvatar = ProfileAvatars.avatarFor(this, profileManager.getActiveProfile()).label
        addSectionHeader(page, "Profiles")
        addSettingRow(page, "profiles:active", "Active profile", "${profileManager.getActiveProfile()} ($activeAvatar)", action = SettingsHubAction4(this, 10))
        addSettingRow(page, "profiles:switch", "Who's Watching (Switch profile)", "Current: ${profileManager.getActiveProfile()} ($activeAvatar) \u2022 Tap to switch profile", action = SettingsHubAction4(this, 11))
        if (canAccessSettings) {
            addSettingRow(page, "profiles:add", "Add profile", "Create a new local profile", action = SettingsHubAction4(this, 12))
            addSettingRow(page, "profiles:rename", "Rename profile", "Rename a profile and keep its data", action = SettingsHubAction4(this, 13))
            addSettingRow(page, "profiles:remove", "Remove profile", "Delete a profile and its data", action = SettingsHubAction4(this, 14))
        }
        focusRow(focusKey ?: "profiles:active")
    }

    /**
     * Account / sync settings page.
     *
     * Shows sign-in state, plan status, a relink warning when the last sync
     * failed with an auth error, and the cloud sync toggles.
     */
    fun showAccountSettings(focusKey: String?) {
        // A restricted profile sees the parental gate instead, unless settingsUnlockUntil is still
        // ahead of elapsedRealtime. That clock ignores wall-clock changes. The gate receives two
        // actions, one built from focusKey, and nothing of this page is built.
        if (!ParentalControl(this).activePolicy().canAccessSettings && SystemClock.elapsedRealtime() >= IptvSettings.settingsUnlockUntil) {
            this.gatePage("parental", SettingsHubArgumentAction(this, focusKey, 1), SettingsHubAction3(this, 20), false)
            return
        }
        currentSection = "account"
        showPage(SettingsTab.ACCOUNT, "Account")
        val page = createPageLayout()
        // The session is read once per build. A null session means signed out and decides every
        // later branch: sign-in instead of account rows, no redeem or relink rows, and no sync,
        // log out or delete rows.
        val sessionStore = AccountSessionStore(this)
        val session = sessionStore.readSession()

        addSectionHeader(page, "Account")

        if (session == null) {
            addTextRow(page, "Not signed in", "Sign in to sync your playlists, profiles and addons.")
            addSettingRow(page, "account:signin", "Sign in or link device", "Scan QR code or sign in with your email", action = SettingsHubAction3(this, 21))
        } else {
            val display = if (session.email.isBlank()) "Signed in" else session.email
            addTextRow(page, display, "Signed in with your Nimbus account")
        }

        // Premium users see the plan name cached by the lazyTheme manager, or "Premium" when none
        // is cached. If that manager no longer holds a valid entitlement, the label inside the
        // premium text reads "Free". Free users see the upgrade text instead.
        val planValue = if (hasPremium()) {
            val em = this.lazyTheme.value
            val planLabel = if (em.isEntitlementValid()) {
                em.cachedPlanName() ?: "Premium"
            } else {
                "Free"
            }
            "Nimbus Premium ($planLabel)"
        } else {
            "Free Mode: Upgrade at nimbus-app.example/pricing"
        }
        addTextRow(page, "Current Plan", planValue)

        if (session != null && !hasPremium()) {
            addSettingRow(page, "account:redeem", "Redeem Licence Code", "Activate Nimbus Premium on this account", action = AccountActionLambda(this, session, 3))
            addSettingRow(page, "account:check", "Refresh Licence Status", "Check if your account was upgraded", action = SettingsHubAction3(this, 23))
        }

        // With cloud sync off, the stored status is replaced by a fixed sentence. That sentence
        // contains none of the relink words checked next, so no relink row appears while sync is
        // off.
        val rawSyncStatus = if (this.prefsManager.isAccountWebSyncEnabled()) {
            this.prefsManager.getLastAccountSyncStatus()
        } else {
            "Cloud sync is off on this device"
        }
        // Relink is suggested when the status contains "401" (matched exactly) or "expired" or
        // "unauthorized" in any letter case. For example "HTTP 401" and "Token Expired" both
        // trigger it. The relink row below also needs a signed-in session.
        val relinkNeeded = rawSyncStatus.contains("401", ignoreCase = false)
            || rawSyncStatus.contains("expired", ignoreCase = true)
            || rawSyncStatus.contains("unauthorized", ignoreCase = true)

        if (session != null && relinkNeeded) {
            addSettingRow(page, "account:relink", "Re-link account", "Session expired or revoked. Click to reconnect your account.", action = DispatchAction(sessionStore, 6, this))
        }

        addSectionHeader(page, "Sync")
        val webSyncOn = this.prefsManager.isAccountWebSyncEnabled()
        val cloudSyncSubtitle = "Cloud sync copies your setup and watch history to your Nimbus account, including saved IPTV provider passwords and playlist access tokens."
        // The cloud sync switch is PRO-locked only for a signed-in free user whose sync is off. A
        // free user who already has sync on can therefore still turn it off, and a signed-out user
        // sees no lock.
        addToggleRow(page, "account:web_sync", "Cloud sync on this device", webSyncOn, !hasPremium() && session != null && !webSyncOn, SettingsToggleCallback(this, 6))
        addTextRow(page, cloudSyncSubtitle, null)
        if (!webSyncOn) {
            addTextRow(page, "Streaming still requires internet. Data already synced stays in your Nimbus account.", null)
        }
        // The switch shows as on only while automatic sync and cloud sync are both on. It is
        // PRO-locked for every free user, signed in or not.
        addToggleRow(page, "account:auto_sync", "Sync app changes automatically", this.prefsManager.isSyncAppChangesAutomatically() && webSyncOn, !hasPremium(), SettingsToggleCallback(this, 5))
        if (session != null) {
            val syncEnabled = webSyncOn
            // Sync now stays visible but disabled while cloud sync is off, and is PRO-tagged for
            // free users. In addSettingRow a PRO row stays focusable, so a free user can still
            // reach it and gets the upsell instead of the sync.
            addSettingRow(page, "account:sync", "Sync now", if (webSyncOn) "Pull and push playlists, addons and channel changes" else "Disabled while cloud sync is off", syncEnabled, !hasPremium(), AccountActionLambda(this, session, 0))
            val displayEmail = if (session.email.isBlank()) "Remove this account from the device" else session.email
            addSettingRow(page, "account:logout", "Log out", displayEmail, action = AccountActionLambda(session, this))
            addSettingRow(page, "account:delete", "Delete account", "Permanently delete your account, licence and synced data", action = AccountActionLambda(this, session, 2))
        }

        addSectionHeader(page, "Sync status")
        // Kept in footerLabel so the onPageSelected listener can rewrite it while this page is
        // shown. showPage clears the reference when another page opens.
        this.footerLabel = addTextRow(page, this.prefsManager.getLastAccountSyncStatus(), null)
        focusRow(focusKey ?: "account:web_sync")
    }

    /**
     * Opens the guide/player remote mapper.
     *
     * Buttons that support a long press, including custom ones, get a second
     * row for their long-press action.
     */
    fun showRemoteKeyMapping(focusKey: String?, isGuide: Boolean) {
        val pageTitle = if (isGuide) "TV guide" else "Player"
        val key = if (isGuide) "guide" else "player"
        val longKey = if (isGuide) "guide_long" else "player_long"
        // pendingCallback is set before the page is built, so back from the mapper runs an action
        // built with the hub row key "remote:guide" or "remote:player".
        pendingCallback = ProfileActionLambda(this, "remote:$key", 9)
        showPage(SettingsTab.MESSAGE, pageTitle)
        val page = createPageLayout()

        // The capture dialog reports the name of the new custom button. The mapper is then rebuilt
        // with focus on that button's row, whose key is "rc:<mapper>:<name>".
        addSettingRow(
            page,
            "rc_capture:$key",
            "+ Add custom button…",
            "Press any hardware remote key to map it",
            action = { showRemoteKeyCapture(this) { name -> showRemoteKeyMapping("rc:$key:$name", isGuide) } }
        )

        val allHardwareBtns: List<String> = RemoteKeyMapper.buttonNames
        val customList = this.remoteKeyMapper.getCustomButtons()
        // Hardware buttons come first in RemoteKeyMapper.buttonNames order, then the custom
        // buttons. The row order on the page follows this combined list.
        val combinedList = allHardwareBtns + customList

        // The action list depends on the mapper: player actions for "player" and guide actions for
        // "guide". The long-press rows below reuse the same list, so short and long presses offer
        // the same choices.
        val actionSet: List<String> = when (key) {
            "player",
            "player_long" -> RemoteKeyMapper.playerActions
            "guide_long",
            "guide" -> RemoteKeyMapper.guideActions
            else -> RemoteKeyMapper.actionIds
        }

        // Labels are built once per page and indexed like actionSet, so a picked label index maps
        // straight back to its action id.
        val actionLabels = actionSet.map { IptvSettings.actionLabel(it) }

        for (btn in combinedList) {
            val targetKey = "rc:$key:$btn"
            val label = IptvSettings.buttonLabel(btn, false)
            // Each button row shows its stored short-press action. Clicking opens the choice list
            // on that action's position, or on 0 when the stored action is not in the list. A pick
            // stores the action id and marks settings changed. Back rebuilds the mapper focused on
            // this row.
            addSettingRow(
                page, targetKey, label,
                IptvSettings.actionLabel(this.remoteKeyMapper.getAction(btn, key)),
                action = {
                    val current = actionSet.indexOf(this.remoteKeyMapper.getAction(btn, key)).coerceAtLeast(0)
                    showChoiceDialog(label, actionLabels, current, { showRemoteKeyMapping(targetKey, isGuide) }) { index ->
                        this.remoteKeyMapper.setAction(btn, key, actionSet[index])
                        onSettingsChanged()
                    }
                }
            )

            // Long-press rows exist only for navigation keys and custom buttons, the ones whose
            // names start with "custom_". They store under the "_long" mapper key, e.g.
            // "rc:player_long:<button>", and otherwise work like the short-press rows.
            if (btn in RemoteKeyMapper.navigationKeys || btn.startsWith("custom_", ignoreCase = false)) {
                val longTargetKey = "rc:$longKey:$btn"
                val longLabel = IptvSettings.buttonLabel(btn, true)
                addSettingRow(
                    page, longTargetKey, longLabel,
                    IptvSettings.actionLabel(this.remoteKeyMapper.getAction(btn, longKey)),
                    action = {
                        val current = actionSet.indexOf(this.remoteKeyMapper.getAction(btn, longKey)).coerceAtLeast(0)
                        showChoiceDialog(longLabel, actionLabels, current, { showRemoteKeyMapping(longTargetKey, isGuide) }) { index ->
                            this.remoteKeyMapper.setAction(btn, longKey, actionSet[index])
                            onSettingsChanged()
                        }
                    }
                )
            }
        }

        // With no focus key, reselectCurrentPage focuses the first focusable row, which on this
        // page is the add-custom-button row.
        if (focusKey != null) {
            focusRow(focusKey)
        } else {
            reselectCurrentPage()
        }
    }

    /**
     * Addons hub. The launch switch writes to AddonStore. The other rows link to addon settings,
     * the add-on manager, debrid, media servers and tracking. The tracking row names the active
     * profile and summarises its connections through trackingStatusSummary.
     */
    fun showAddonSettings(focusKey: String?) {
        currentSection = "addons"
        showPage(SettingsTab.ADDONS, "Addons")
        val page = createPageLayout()
        val addonStore = AddonStore(this)

        addSectionHeader(page, "Launch")
        val launchToAddons = addonStore.launchToAddons
        addToggleRow(page, "addons:launch", "Open Addons on launch", launchToAddons, false, DispatchLambda(this, 24, addonStore))

        addSectionHeader(page, "Add-ons & Media Servers")
        addSettingRow(page, "addons:settings", getString(R.string.addon_settings_title), "Layout, appearance, catalogues, streaming and Debrid", action = SettingsHubClickAction(this, 4))
        addSettingRow(page, "addons:manager", "Manage add-ons", "Install, remove, enable/disable and reorder add-ons", action = SettingsHubClickAction(this, 5))
        val debridStore = DebridStore(this)
        // The debrid row shows DebridStore's own status line, so it reflects stored keys and the
        // enabled flag without this page reading them.
        val debridStatus = debridStore.statusSummary()
        addSettingRow(page, "addons:debrid", "Direct Debrid Integration", debridStatus, action = SettingsHubClickAction(this, 6))
        addSettingRow(page, "addons:servers", "Manage media servers", "Connect Jellyfin, Plex and Emby servers", action = SettingsHubClickAction(this, 7))

        addSectionHeader(page, "Scrobbling & Tracking")
        addSettingRow(page, "addons:tracking", "Trakt, Simkl & MDBList (${this.profileManager.getActiveProfile()})", this.trackingStatusSummary(), action = SettingsHubClickAction(this, 8))

        addTextRow(page, getString(R.string.addon_settings_footer), null)
        focusRow(focusKey ?: "addons:launch")
    }

    /** Remote key mapper hub. Detail pages handle per-button action selection. */
    fun showRemoteSettings(focusKey: String?) {
        currentSection = "remote"
        showPage(SettingsTab.REMOTE, "Remote control")
        val page = createPageLayout()

        // --- TV Guide buttons ---
        addSectionHeader(page, "TV guide")
        // For free users this row shows [PRO], and clicking it opens the upsell instead of the
        // guide mapper. The same applies to every row here with pro = !hasPremium().
        addSettingRow(page, "remote:guide", "TV guide", "Assign short and long-press buttons in the TV guide", pro = !hasPremium(), action = SettingsHubAction4(this, 22))
        // Read straight from the remote mapper's preferences; it is on by default.
        addToggleRow(page, "remote:back_current_progs", "Use Back to return to current programmes", this.remoteKeyMapper.prefs.getBoolean("use_back_current_progs", true), !hasPremium(), SettingsHubHandler(this, 2))

        // --- Player buttons ---
        addSectionHeader(page, "Player")
        addSettingRow(page, "remote:player", "Player", "Assign short and long-press buttons while watching", pro = !hasPremium(), action = SettingsHubAction4(this, 23))
        addToggleRow(page, "remote:seeking", "Use Left/Right for seeking while watching catch-up", this.remoteKeyMapper.isSeekWithLeftRight(), false, SettingsHubHandler(this, 3))
        addToggleRow(page, "remote:left_rewind_live_catchup", "Use Left to rewind live catch-up channels", this.remoteKeyMapper.prefs.getBoolean("rewind_live_catchup_left", false), false, SettingsHubHandler(this, 4))

        val playerSteps = "Skip step (catch-up / live)"
        // Uses the same stored seek step as the playback page's skip step row. Only the label
        // function differs, so changing it on either page changes both.
        addDurationRow(page, "remote:skip_steps", playerSteps, SelectorFunctions.clickStepLabel)

        val rwFfCatchup = this.remoteKeyMapper.prefs.getBoolean("use_rw_ff_pause_catchup", true)
        addToggleRow(page, "remote:rw_ff_catchup", "Use RW/FF/Pause for seeking/pause while watching catch-up", rwFfCatchup, !hasPremium(), SettingsHubHandler(this, 5))
        // Rewind/fast-forward mode 0 reads as media keys, and any other stored mode as D-pad
        // left/right.
        val rwFfLabel = if (this.remoteKeyMapper.getRewindFfMode() == 0) "Media keys" else "D-pad left/right"
        addSettingRow(page, "remote:rewind_ff", "Rewind / fast-forward buttons", rwFfLabel, pro = !hasPremium(), action = SettingsHubAction4(this, 24))

        // --- Subtitle options ---
        addSubtitleSettings(page)

        // --- Phone & Tablet Remote Control (LAN pairing) ---
        // Only shown on TVs.
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val pm = packageManager
        // A device counts as a TV when any of three checks holds: the UI mode is television, the
        // leanback feature exists, or the television hardware feature exists. Phone pairing rows
        // are built only then.
        val isTv = (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                   pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                   pm.hasSystemFeature("android.hardware.type.television")
        if (isTv) {
            addSectionHeader(page, "Phone & Tablet Remote")
            val ctrl = RemoteControlController(this, 4)
            // The controller's second value is read as SharedPreferences. The phone remote stays
            // allowed unless "enabled" was stored as false.
            val enabled = (ctrl.second as SharedPreferences).getBoolean("enabled", true)
            addToggleRow(page, "remote:phone_enabled", "Allow phone remote control", enabled, !hasPremium(), SettingsHubHandler(this, 7))
            val pairedCount = ctrl.loadPairedClients().size
            val ip = PairingController.findLocalIp()
            // Port of the running server if it has one, else the saved port
            val port = PairingController.activeServer?.boundPort?.takeIf { it > 0 } ?: ctrl.getPreferredPort()
            // The subtitle reads like "2 paired phone(s)  •  <ip>:<port>". The address part is
            // left out when no local IP is found or it is blank.
            val subtitle_parts = buildString {
                append(if (pairedCount == 0) "No phones paired" else "$pairedCount paired phone(s)")
                if (ip != null && !ip.isBlank()) append("  •  " + ip + ":" + port)
            }
            addSettingRow(page, "remote:phone_pair", "Pair phone / tablet", subtitle_parts, pro = !hasPremium(), action = SettingsHubAction4(this, 19))
            if (pairedCount > 0) {
                // The unpair row only exists while at least one phone is paired, and its subtitle
                // states how many devices lose access.
                addSettingRow(page, "remote:phone_unpair", "Unpair all phones", "Revoke LAN remote access for $pairedCount device(s)", action = DispatchAction(ctrl, 14, this))
            }
        }

        // --- Customisation ---
        addSectionHeader(page, "Customisation")
        addSettingRow(page, "remote:add_custom", "Add custom button", "Press any button on your remote to add it to the mapping list", pro = !hasPremium(), action = SettingsHubAction4(this, 20))
        addSettingRow(page, "remote:reset_defaults", "Restore to defaults", "Reset all remote control button customisations", pro = !hasPremium(), action = SettingsHubAction4(this, 21))

        focusRow(focusKey)
    }

    /** Builds the app update page; without a result it starts a check against the server. */
    fun showAppUpdate(result: UpdateCheckResult?, initialStatus: String?, focusKey: String?) {
        // The back action is set before showPage. That is safe because showPage does not touch
        // pendingCallback.
        pendingCallback = SettingsHubClickAction(this, 9)
        showPage(SettingsTab.MESSAGE, "App Update")
        val page = createPageLayout()
        val installed = AppUpdateManager.getCurrentVersion(this)
        val installedVersionName = installed.first
        // The build code is widened to Long before it is handed to the update check task.
        val installedVersionCode = installed.second.toLong()

        addSectionHeader(page, "Version Status")
        addTextRow(page, "Installed version", "v$installedVersionName (Build $installedVersionCode)")

        // A given initialStatus wins over any result. Without a result the page says a check is
        // running. A result whose APK is not available reports the server version with no file
        // yet. Otherwise it reports an update or up to date.
        val statusText = if (initialStatus != null) {
            initialStatus
        } else if (result == null) {
            "Checking nimbus-app.example for updates..."
        } else if (!result.available) {
            "Server manifest v${result.serverVersionName} (Build ${result.serverVersionCode}) • APK file not uploaded yet (/downloads/nimbus-latest.apk)"
        } else if (result.isUpdateAvailable) {
            "Update available: v${result.serverVersionName} (Build ${result.serverVersionCode})"
        } else {
            "Up to date: v${result.serverVersionName} (Build ${result.serverVersionCode}) is live on server"
        }

        // Kept so the two download actions can write their progress into this row's subtitle line.
        val statusRow = addTextRow(page, "Server APK status", statusText)
        if (result != null) {
            val notes = result.releaseNotes
            if (!notes.isBlank()) {
                // Release notes are only shown when the result has non-blank text, and they are
                // faded like the other informational rows.
                addTextRow(page, "Release notes", notes, true)
            }
        }

        addSectionHeader(page, "Actions")
        addToggleRow(page, "upd:banner_enabled", "Startup update notification banner", AppUpdater.isBannerEnabled(this), false, SettingsToggleCallback(this, 7))

        // When there is no result, the fixed latest-APK path on the update server is used. Both
        // download rows use this same URL.
        val downloadUrl = result?.apkUrl ?: ("https://nimbus-app.example".trimEnd('/') + "/downloads/nimbus-latest.apk")

        val downloadTitle = if (result != null && result.isUpdateAvailable) {
            "Download & Install Update (v${result.serverVersionName})"
        } else {
            "Download & Install Latest APK"
        }
        val downloadSubtitle = if (result != null && result.isUpdateAvailable) {
            "Newer version detected on nimbus-app.example — tap to download and install"
        } else if (result != null && result.available) {
            "v${result.serverVersionName} is already installed (use Force Update below to reinstall)"
        } else {
            "Checks and downloads from /downloads/nimbus-latest.apk"
        }

        // The install row passes the result along, while the force row below passes null, so the
        // download task can tell a normal update from a forced reinstall.
        addSettingRow(
            page,
            "upd:install",
            downloadTitle,
            downloadSubtitle,
            action = { forceDownloadApk(this, downloadUrl, statusRow, result) }
        )

        addSettingRow(
            page,
            "upd:force",
            "Force Download & Reinstall Latest APK",
            "Bypasses version check and cache — downloads /downloads/nimbus-latest.apk even if version number is unchanged",
            action = { forceDownloadApk(this, downloadUrl, statusRow, null) }
        )

        addSettingRow(page, "upd:recheck", "Check server again", "Query https://nimbus-app.example/api/app-update now", action = SettingsHubClickAction(this, 10))

        if (!AppUpdateManager.canRequestPackageInstalls(this)) {
            addSettingRow(page, "upd:unknown_sources", "Allow 'Install unknown apps' permission", "Required by Android to install APK updates directly from Nimbus", action = SettingsHubClickAction(this, 11))
        }

        // Focus lands on the install row only when a newer build was reported; otherwise it lands
        // on the force reinstall row.
        focusRow(focusKey ?: (if (result != null && result.isUpdateAvailable) "upd:install" else "upd:force"))

        // A missing result starts the server check in lifecycleScope with the installed name, code
        // and download URL. The check is skipped while isVisible is set, and it ends if the
        // activity is destroyed.
        if (result == null && !isVisible) {
            lifecycleScope.launch(block = CheckForUpdateTask(this, installedVersionName, installedVersionCode, downloadUrl))
        }
    }

    /** Asks for the current PIN first when one is set, then offers to change or set it. */
    fun showParentalPinSettings(focusKey: String?) {
        // With a PIN set and no focus key, the current PIN is asked first. A non-null focusKey
        // goes straight to the set/change form, so callers that already verified the PIN pass a
        // key to skip this step.
        if (this.parentalPrefs.hasPin() && focusKey == null) {
            showPinDialog("Current PIN", "Four digit PIN", "", "Continue", SettingsHubHandler(this, 8), SettingsHubAction4(this, 29))
            return
        }
        // The title follows whether a PIN exists. Backing out returns to the parental page on the
        // PIN row.
        showPinDialog(
            if (this.parentalPrefs.hasPin()) "Change PIN" else "Set PIN",
            "Four digit PIN",
            "",
            "Save",
            DispatchLambda(25, this, focusKey),
            { showParentalSettings("parental:set_pin") }
        )
    }

    /**
     * Appearance page, built top to bottom in titled sections. Most rows are PRO-locked for free
     * users. Their actions go to the chooser and change helpers further down, which run shared
     * case actions.
     */
    fun showAppearanceSettings(focusKey: String?) {
        currentSection = "appearance"
        showPage(SettingsTab.APPEARANCE, "Appearance")
        val layout = createPageLayout()

        // ── Theme & Styling ─────────────────────────────────────────────────────
        val currentConfig = AppearanceHelper.loadAppearance(this)
        // locked is true for premium users, so pro = !locked tags these three rows only for free
        // users.
        val locked = hasPremium()
        addSettingRow(layout, "appearance:theme", "Theme", currentConfig.theme.label, pro = !locked) {
            showThemeChooser(currentConfig)
        }
        addSettingRow(layout, "appearance:design_style", "Design", currentConfig.style.label, pro = !locked) {
            showDesignStyleChooser(currentConfig)
        }
        addSettingRow(layout, "appearance:logo_background", "Channel logo background", currentConfig.logos.label, pro = !locked) {
            showLogoBackgroundChooser(currentConfig)
        }

        // ── Logos ───────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Logos")

        // External logo sources are stored as one JSON array string. A missing, blank, unparsable
        // or non-array value leaves the list empty instead of failing the page.
        val rawJson = applicationContext.getSharedPreferences("external_logo_sources", MODE_PRIVATE)
            .getString("sources_json", null) ?: ""

        var externalSources: List<ExternalLogoSource> = emptyList()
        if (!rawJson.isBlank()) {
            val element = runCatching { JsonParser.parseString(rawJson) }.getOrNull()
            if (element != null && element.isJsonArray) {
                externalSources = IptvSettings.parseExternalLogoSources(element.asJsonArray)
            }
        }

        // No sources shows the add hint, one source shows its name, and three shows "3 sources
        // configured".
        val sourceLogoValue = when (externalSources.size) {
            0 -> "Add GitHub repos, JSON manifests, or logo URLs"
            1 -> "1 source (${externalSources[0].name})"
            else -> "${externalSources.size} sources configured"
        }
        addSettingRow(layout, "appearance:external_logo_sources", "External logo sources", sourceLogoValue, pro = !hasPremium()) {
            showExternalLogoSources(null)
        }

        val locationTreeUri = getSharedPreferences("local_logos", MODE_PRIVATE).getString("logo_folder_tree_uri", "") ?: ""
        // An empty stored folder URI shows "Not selected"; otherwise the raw tree URI is shown as
        // the subtitle.
        addSettingRow(layout, "appearance:logos_folder", "Logos folder", if (locationTreeUri.isBlank()) "Not selected" else locationTreeUri, pro = !hasPremium()) {
            chooseLogosFolder(locationTreeUri)
        }
        addToggleRow(layout, "appearance:logos_inexact", "Inexact logo-file matching", getSharedPreferences("local_logos", MODE_PRIVATE).getBoolean("logo_inexact_matching", false), !hasPremium()) {
            updateLogoMatchingMode(it)
        }
        addSettingRow(layout, "appearance:logos_clear", "Clear logos cache", "Frees cached channel-logo images", pro = !hasPremium()) { clearLogosCache() }
        addToggleRow(layout, "appearance:disable_guide_logos", "Disable guide logos", appearanceSettings.preferences.getBoolean("disable_guide_logos", false), !hasPremium()) { changeLogoMode(it) }

        // ── Navigation & sidebar ────────────────────────────────────────────────
        addSectionHeader(layout, "Navigation & sidebar")
        val visibleSections = mutableListOf<String>()
        if (appearanceSettings.isLiveTvSectionShown()) visibleSections.add("Live TV")
        if (appearanceSettings.isVodSectionShown()) visibleSections.add("VOD")
        if (appearanceSettings.isAddonsSectionShown()) visibleSections.add("Add-ons")
        if (appearanceSettings.isServersSectionShown()) visibleSections.add("Servers")
        if (appearanceSettings.isSportsSectionShown()) visibleSections.add("Sports")
        if (appearanceSettings.isRecordingsSectionShown()) visibleSections.add("Recordings")
        // Six flags are checked, so six visible sections read "All sections shown". Otherwise the
        // visible names are joined, e.g. "Live TV, VOD", which is empty when all are hidden.
        addSettingRow(layout, "appearance:sidebar_sections", "Sidebar sections", if (visibleSections.size >= 6) "All sections shown" else visibleSections.joinToString(", ")) { showSidebarSectionChooser() }

        // ── Groups ──────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Groups")
        // Group sort value 1 is by name; any other value reads as playlist order.
        addSettingRow(layout, "appearance:group_sort", "Groups sorting", if (appearanceSettings.getGroupsSort() == 1) "By name" else "By order in playlist", pro = !hasPremium()) { showGroupSortChooser() }
        addToggleRow(layout, "appearance:show_all_playlists", "Show all playlists category", appearanceSettings.preferences.getBoolean("show_all_playlists", true), !hasPremium()) { changeGroupVisibility("show_all_playlists", it) }
        addToggleRow(layout, "appearance:show_favourites", "Show favourites category", appearanceSettings.preferences.getBoolean("show_favourites", true), !hasPremium()) { changeGroupVisibility("show_favourites", it) }
        addToggleRow(layout, "appearance:show_recent", "Show recent category", appearanceSettings.preferences.getBoolean("show_recent", true), !hasPremium()) { changeGroupVisibility("show_recent", it) }
        addToggleRow(layout, "appearance:show_all_channels", "Show all channels category", appearanceSettings.preferences.getBoolean("show_all_channels", false), false) { changeGroupVisibility("show_all_channels", it) }
        addToggleRow(layout, "appearance:highlight_group", "Highlight current group", appearanceSettings.preferences.getBoolean("highlight_current_group", false), !hasPremium()) { changeGroupHighlight(it) }

        // ── TV guide ────────────────────────────────────────────────────────────
        addSectionHeader(layout, "TV guide")
        // Channel sort 1 reads "By name"; anything else, including the default 0, reads "Playlist
        // order".
        addSettingRow(layout, "appearance:channel_sort", "Channels sorting", if (appearanceSettings.preferences.getInt("channels_sort", 0) == 1) "By name" else "Playlist order", pro = !hasPremium()) { showChannelSortChooser() }
        addToggleRow(layout, "appearance:favourites_first", "Show favourite channels first", appearanceSettings.isFavouritesFirst(), !hasPremium()) { changeFavouritesOrder(it) }
        // De-duplication is one of the few appearance rows with no PRO lock.
        addSettingRow(layout, "appearance:channel_dedup", "Channel de-duplication", deduplicationScopeLabel()) { showDedupChooser() }
        addSettingRow(layout, "appearance:reset_watch_time", "Reset watch time", "Clears the Recent-channels history", pro = !hasPremium()) { resetWatchTime() }
        addToggleRow(layout, "appearance:preview_autoplay", "Autoplay channels", appearanceSettings.preferences.getBoolean("autoplay_channels", true), !hasPremium()) { changeAutoplayState(it) }

        // ── Channel names ───────────────────────────────────────────────────────
        addSectionHeader(layout, "Channel names")
        addSettingRow(layout, "appearance:prefixes", "Prefixes to remove", describeRuleCount(appearanceSettings.getChannelNamePrefixes()), pro = !hasPremium()) { chooseChannelNamePrefixes() }
        addSettingRow(layout, "appearance:suffixes", "Suffixes to remove", describeRuleCount(appearanceSettings.getChannelNameSuffixes()), pro = !hasPremium()) { chooseChannelNameSuffixes() }
        addToggleRow(layout, "appearance:channel_numbers", "Show channel numbers", appearanceSettings.preferences.getBoolean("show_channel_numbers", true), !hasPremium()) { changeChannelNumbersVisibility(it) }
        addToggleRow(layout, "appearance:channel_names", "Show channel names", appearanceSettings.preferences.getBoolean("show_channel_names", true), !hasPremium()) { changeChannelNamesVisibility(it) }

        // The scroll speed row is only enabled while channel names are shown
        val showChannelNames = appearanceSettings.preferences.getBoolean("show_channel_names", true)
        // While channel names are hidden, the row's label says why and the row is built disabled.
        // Disabled rows are not focusable, so D-pad navigation skips it.
        val scrollSpeedLabel = if (showChannelNames) appearanceSettings.getChannelScrollSpeedLabel()
            else appearanceSettings.getChannelScrollSpeedLabel() + " · Show channel names is off"
        addSettingRow(layout, "appearance:channel_name_scroll_speed", "Channel name scroll speed", scrollSpeedLabel, showChannelNames, false) {
            adjustChannelNameScrollSpeed()
        }

        addToggleRow(layout, "appearance:catchup_icon", "Show catch-up icon", appearanceSettings.preferences.getBoolean("show_catchup_icon", true), !hasPremium()) { changeCatchupIconVisibility(it) }
        addToggleRow(layout, "appearance:highlight_channel", "Highlight current channel", appearanceSettings.preferences.getBoolean("highlight_current_channel", false), !hasPremium()) { changeChannelHighlight(it) }
        addToggleRow(layout, "appearance:animated_channels", "Animated channel scrolling", appearanceSettings.isAnimatedChannelScrolling(), !hasPremium()) { changeChannelAnimations(it) }

        // ── Player ──────────────────────────────────────────────────────────────
        addSectionHeader(layout, "Player")
        addToggleRow(layout, "appearance:player_history", "History / recent channels", appearanceSettings.preferences.getBoolean("show_recent_in_player", true), !hasPremium()) { changeRecentInPlayer(it) }
        addSettingRow(layout, "appearance:player_clock", "Clock", getClockModeLabel(), pro = !hasPremium()) { showClockModeChooser() }
        addToggleRow(layout, "appearance:player_always_clock", "Always show clock in player", appearanceSettings.isClockAlwaysShownInPlayer(), false) { changeClockInPlayer(it) }
        addSettingRow(layout, "appearance:player_panels_timeout", "Panels timeout", formatDelayLabel(), pro = !hasPremium()) { showPanelTimeoutChooser() }
        addToggleRow(layout, "appearance:player_black_switch", "Show black screen when switching channels", playbackSettings.preferences.getBoolean("show_black_on_switch", false), !hasPremium()) { changeShowBlackOnSwitch(it) }
        addToggleRow(layout, "appearance:player_channel_zap_popup", "Show channel name pop-up when zapping", appearanceSettings.preferences.getBoolean("show_channel_zap_popup", true), false) { changeChannelZapPopup(it) }

        // The overlay option only applies on TV devices
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The same TV test as on the remote page: television UI mode, or the leanback or
        // television feature. The overlay controls option is only built on such devices.
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
        ) {
            addToggleRow(layout, "appearance:player_transport_first_overlay", "Player controls first in fullscreen overlay", appearanceSettings.preferences.getBoolean("default_overlay_transport_controls", false), false) { changeOverlayTransportDefault(it) }
            addTextRow(layout, "When enabled, OK opens the timeline and player controls (with the Live TV button); press Down for Guide, History, Settings and Recent channels.", null)
        }

        // ── Interface ───────────────────────────────────────────────────────────
        addSectionHeader(layout, "Interface")

        val addonPrefs = AddonLayoutStore(this)

        // Language choices as label and code pairs. "system" is the code stored for the System
        // default entry.
        val appLanguages = listOf(
            "System default" to "system",
            "English" to "en",
            "Spanish" to "es",
            "French" to "fr",
            "German" to "de",
            "Italian" to "it",
            "Portuguese" to "pt",
            "Russian" to "ru",
            "Arabic" to "ar",
            "Hindi" to "hi",
            "Chinese" to "zh",
            "Japanese" to "ja",
            "Korean" to "ko",
            "Dutch" to "nl",
            "Turkish" to "tr",
            "Polish" to "pl",
            "Swedish" to "sv",
            "Norwegian" to "no",
            "Danish" to "da",
            "Finnish" to "fi"
        )

        // getLanguageLabel falls back to "System default" when the stored language matches none of
        // these codes.
        addSettingRow(layout, "appearance:language", "Language", getLanguageLabel(appLanguages, addonPrefs)) {
            showLanguageChooser(appLanguages, addonPrefs)
        }

        // Unknown or missing guide size values read as Medium.
        val sizeSummary = when (appearanceSettings.preferences.getString("guide_font_size", "medium") ?: "medium") {
            "small" -> "Small"
            "large" -> "Large"
            "extra_large" -> "Extra large"
            else -> "Medium"
        }

        // A section counts as customised when its font mode is not "auto" or its bold setting differs from the default
        val sectionStates = listOf(
            appearanceSettings.getGroupsFontMode() != "auto" || appearanceSettings.preferences.getBoolean("groups_font_bold", false),
            appearanceSettings.getChannelsFontMode() != "auto" || !appearanceSettings.preferences.getBoolean("channels_font_bold", true),
            appearanceSettings.getEpgFontMode() != "auto" || appearanceSettings.isEpgFontBold(),
            appearanceSettings.preferences.getBoolean("apply_fonts_to_settings", false)
        )
        // Counts the areas that differ from their defaults. Channels count when bold is turned
        // off, since their default is bold. For example, groups set to large plus Settings
        // included in font changes gives 2.
        val customizedType = sectionStates.count { it }

        // The plural "s" is added unless exactly one area is customised, e.g. "Global: Medium • 2
        // custom sections".
        val customSizeSuffix = if (customizedType == 0) {
            "Global: $sizeSummary (Default section styles)"
        } else {
            "Global: $sizeSummary • $customizedType custom section" + if (customizedType != 1) "s" else ""
        }

        addSettingRow(layout, "appearance:font_size", "Fonts & text", customSizeSuffix, pro = !hasPremium()) { showFontAndSizingChooser() }
        addSettingRow(layout, "appearance:transparency", "User-interface transparency", getTransparencyLabel(), pro = !hasPremium()) { showTransparencyChooser() }

        focusRow(focusKey)
    }

    /**
     * Adds a non-focusable text block. text is the main line and title the optional smaller line
     * below it; fade switches both to dimmer colours. The block never enters focusableRows, so
     * D-pad navigation passes over it.
     */
    fun addTextRow(
        container: LinearLayout,
        text: String,
        title: String?,
        fade: Boolean = false
    ): TextView {
        // Font scale and bold are read from the appearance preferences once per row, so a font
        // change shows after the page is rebuilt.
        val fontScale = settingsFontScale
        val boldEnabled = isBoldFontEnabled

        val rowWrapper = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            isFocusable = false
            isClickable = false
            setPadding(dpToPx(10), dpToPx(10), dpToPx(10), dpToPx(10))
        }

        val titleView = TextView(this).apply {
            // Both lines pass through AppUiTranslator before display, so callers pass the
            // untranslated text.
            this.text = AppUiTranslator.translateText(this@SettingsHubActivity, text)
            setTextColor(if (fade) Color.parseColor("#8A94A6") else Color.parseColor("#B0BCCB"))
            textSize = 13.5f * fontScale
            if (boldEnabled) {
                typeface = Typeface.DEFAULT_BOLD
            }
        }
        rowWrapper.addView(titleView)

        if (title != null) {
            rowWrapper.addView(TextView(this).apply {
                this.text = AppUiTranslator.translateText(this@SettingsHubActivity, title)
                setTextColor(if (fade) Color.parseColor("#6E7A8C") else Color.parseColor("#8A94A6"))
                textSize = fontScale * 11.5f
                setPadding(0, dpToPx(3), 0, 0)
            })
        }

        container.addView(rowWrapper, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // The main line is returned so callers can rewrite it later, e.g. epgStatusView,
        // footerLabel and the various status rows.
        return titleView
    }

    /**
     * Startup group chooser that first lists playlists. selected is a playlist position in list,
     * or null to derive one from the stored startup group.
     */
    fun showGroupPicker(list: List<StartupPlaylist>, selected: Int?) {
        val currentGroupId = prefsManager.getStartupLiveGroup()
        val playlistIndex = list.indexOfFirst { playlist ->
            playlist.groups.any { it.id == currentGroupId }
        }

        // The two fixed entries come before the playlists
        val currentPlaylistIndex = when {
            // An explicit playlist position is shifted past the two fixed entries, so selected 0
            // becomes row 2.
            selected != null -> selected + 2
            // Otherwise the playlist owning the stored group is preselected. A stored "first"
            // selects the second fixed entry, and anything else selects Default.
            playlistIndex >= 0 -> playlistIndex + 2
            currentGroupId == "first" -> 1
            else -> 0
        }

        val headers = listOf("Default", "First available Live TV group")
        val choices = headers + list.map { it.label }

        // Back rebuilds the General page on the startup row. A pick goes to selectGroup with the
        // raw dialog index, fixed entries included.
        showChoiceDialog("Choose a playlist", choices, currentPlaylistIndex, { showStartupSettings() }) { index ->
            selectGroup(list, index)
        }
    }

    /**
     * Adds a setting row with a title and an optional subtitle. Rows that are neither enabled nor PRO
     * are greyed out; PRO rows stay focusable and get their own click handler instead of [action].
     */
    fun addSettingRow(
        layout: LinearLayout,
        key: String,
        title: String,
        subtitle: String?,
        enabled: Boolean = true,
        pro: Boolean = false,
        action: (() -> Any?)?,
    ): LinearLayout {
        val fontScale = settingsFontScale
        val boldEnabled = isBoldFontEnabled
        var titleText = AppUiTranslator.translateText(this, title)
        // The [PRO] tag is added after translation, so it always appears untranslated.
        if (pro) titleText = "$titleText  [PRO]"
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER_VERTICAL
        // A disabled non-PRO row is neither focusable nor clickable. A row with no action can take
        // focus but not clicks. A PRO row is both, regardless of enabled.
        container.isFocusable = enabled || pro
        container.isClickable = enabled && action != null || pro
        container.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        container.minimumHeight = dpToPx(54)
        container.setBackground(getDrawable(R.drawable.rounded_bg))
        // Alpha is 0.65 for PRO rows, 1.0 for enabled rows and 0.8 for disabled rows.
        container.alpha = if (pro) 0.65f else if (enabled) 1.0f else 0.8f
        val isGreyedOut = (!enabled && !pro)

        val titleTextView = TextView(this)
        titleTextView.setText(titleText)
        titleTextView.textSize = 14.0f * fontScale
        if (boldEnabled) titleTextView.typeface = Typeface.DEFAULT_BOLD
        titleTextView.setTextColor(if (isGreyedOut) Color.parseColor("#6B7280") else Color.WHITE)
        container.addView(titleTextView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        if (subtitle != null) {
            val descriptionView = TextView(this)
            descriptionView.setText(AppUiTranslator.translateText(this, subtitle))
            descriptionView.textSize = fontScale * 11.0f
            descriptionView.setTextColor(Color.parseColor(if (isGreyedOut) "#525B69" else "#9CA3AF"))
            descriptionView.setPadding(0, dpToPx(3), 0, 0)
            // Keeps a handle on the subtitle view under the row value tag so it can be reached
            // from the row later; rows built without a subtitle carry no such tag.
            container.setTag(R.fraction.row_value_tag, descriptionView)
            container.addView(descriptionView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.topMargin = dpToPx(3)
        layout.addView(container, params)
        // Only rows that can take focus are registered, so focusRow on a disabled row's key finds
        // no view and falls back to the first focusable row.
        if (enabled || pro) {
            focusableRows.add(container)
            navViewsByKey.put(key, container)
            // On focus, the row's key is stored under the page being shown. Later page builds and
            // goBack read it to restore focus.
            container.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) defaultSectionKeys[currentPage] = key }
            if (pro) {
                // PRO rows return here with the upsell as their only click handler, so the given
                // action never runs for a free user.
                container.setOnClickListener { DialogHelper.showPremiumUpsell(this, title) }
                return container
            }
            if (action != null) {
                // The action is wrapped in ClickDispatcher (case 14) rather than invoked directly.
                container.setOnClickListener(ClickDispatcher(this, 14, action))
            }
        }
        return container
    }

    /**
     * Tracking page for the active profile, with shared Trakt, manual Trakt, Simkl and MDBList
     * sections. Edit actions are built with the profile, the integrations snapshot loaded here,
     * the store and allowEdit. The save helpers rebuild this page afterwards, so every build
     * starts from freshly loaded values.
     */
    fun buildTrackingSection(focusKey: String?, allowEdit: Boolean) {
        val activeProfile = profileManager.activeProfile
        val trackingStore = IntegrationsStore(this)
        val integrations = trackingStore.loadIntegrations(activeProfile)
        // The back action is built with allowEdit, so leaving the page keeps the same edit mode
        // that opened it.
        pendingCallback = SettingsHubActionLambda(7, this, allowEdit)

        showPage(SettingsTab.MESSAGE, "Tracking (${activeProfile})")
        val content = createPageLayout()

        addTextRow(
            content,
            "Direct device-to-service tracking",
            "Shared Trakt sends playback updates through Mitalin. Manual connections send updates directly to each service.",
            true,
        )

        addSectionHeader(content, "Trakt")
        // The shared Trakt link comes from SimklClient.traktAuthFor. Null means no shared link,
        // shown as the connect prompt.
        val sharedPlaylist = SimklClient.traktAuthFor(this, activeProfile)
        addSettingRow(
            content,
            "track:trakt:connect",
            "Trakt across devices",
            when {
                // Connected but disabled reads as paused, connected and enabled names the profile,
                // and anything else, including null, asks to connect.
                sharedPlaylist != null && sharedPlaylist.connected && !sharedPlaylist.enabled -> "Connected (paused)"
                sharedPlaylist != null && sharedPlaylist.connected -> "Connected across all devices for $activeProfile"
                else -> "Connect once for this profile"
            },
            action = { showTrakt(this, activeProfile, SettingsHubActionLambda(this, allowEdit, 8)) },
        )

        addSectionHeader(content, "Manual Trakt connection")
        val traktStatus = trackingStore.readStatus(activeProfile, "trakt")
        val traktDetails = StringBuilder()
        val traktConfig = integrations.trakt
        // Manual Trakt state, in order: configured with a username, configured, a token without
        // full configuration (paused), or nothing.
        val traktStateLabel = when {
            traktConfig.isConfigured && !traktConfig.username.isBlank() -> "Connected as @${traktConfig.username}"
            traktConfig.isConfigured -> "Connected"
            !traktConfig.accessToken.isBlank() -> "Paused"
            else -> "Not connected"
        }
        traktDetails.append(traktStateLabel)
        // A stored error wins over the last success message; at most one of them is appended after
        // " • ".
        if (!traktStatus.lastError.isNullOrBlank()) traktDetails.append(" • Error: " + traktStatus.lastError)
        else if (!traktStatus.lastSuccessMessage.isNullOrBlank()) traktDetails.append(" • " + traktStatus.lastSuccessMessage)
        // The status text is faded while Trakt is not configured.
        addTextRow(content, "Trakt status", traktDetails.toString(), !traktConfig.isConfigured)
        if (traktConfig.isConfigured) {
            val syncLog = TraktSyncCache.getStats(this, activeProfile)
            val syncStatus = describeSyncStatus(this, syncLog)
            val onSyncAction: () -> Any? = {
                // The account's Trakt sync runs in the background; the row shows its result when
                // the page is built again.
                traktSyncCoordinator.onTraktConnected(activeProfile)
                Toast.makeText(this, "Trakt sync started", Toast.LENGTH_SHORT).show()
            }
            // The sync row is kept so the background updater below can write into it.
            val traktSyncRow = addSettingRow(
                content,
                "track:trakt:sync_now",
                "Sync Trakt now",
                syncStatus,
                action = onSyncAction,
            )
            // The background update starts only when the cached last sync time is 0; it runs in
            // lifecycleScope, so it stops when the activity is destroyed.
            if (TraktSyncCache.loadState(this, activeProfile).lastSyncedAtMs == 0L) {
                lifecycleScope.launch { ProfileStatsUpdater(content, this@SettingsHubActivity, activeProfile, traktSyncRow).invoke() }
            }
        }
        // The three Trakt switches use TrackerToggleAction cases 9 to 11 over the same snapshot,
        // store, profile and allowEdit. Each stored change therefore rebuilds from that profile's
        // data.
        addToggleRow(content, "track:trakt:enabled", "Enable Trakt for $activeProfile", traktConfig.enabled, false, TrackerToggleAction(9, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:trakt:scrobble", "Trakt live playback scrobbling (start/pause/stop)", traktConfig.scrobbleEnabled, false, TrackerToggleAction(10, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:trakt:history", "Sync completed Movies/Episodes to Trakt history", traktConfig.historySyncEnabled, false, TrackerToggleAction(11, integrations, trackingStore, activeProfile, this, allowEdit))
        addSettingRow(
            content,
            "track:trakt:client",
            "Trakt Client ID",
            if (traktConfig.clientId.isBlank()) "Tap to set your Trakt API app Client ID" else traktConfig.clientId,
            action = ApiKeyDialogAction(3, integrations, trackingStore, activeProfile, this, allowEdit),
        )
        addSettingRow(
            content,
            "track:trakt:token",
            "Trakt Access Token",
            if (traktConfig.accessToken.isBlank()) "Tap to paste Trakt OAuth access token or connect on Web" else "Configured (tap to replace)",
            action = ApiKeyDialogAction(4, integrations, trackingStore, activeProfile, this, allowEdit),
        )
        // Disconnect is offered whenever a token is stored, even when Trakt is only paused.
        if (!traktConfig.accessToken.isBlank()) {
            addSettingRow(content, "track:trakt:disconnect", "Disconnect Trakt", "Remove Trakt tokens for $activeProfile",
                action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 0))
        }

        addSectionHeader(content, "Simkl (Live scrobble + Watch history)")
        val simklGrant = trackingStore.loadSimklGrant(activeProfile)
        val simklStoredConfig = integrations.simkl
        // withSimklGrant merges the device pairing into the stored profile config. Connected state
        // and the status label read from that merged config.
        val simklEffectiveConfig = trackingStore.withSimklGrant(activeProfile, simklStoredConfig)
        addSettingRow(content, "track:simkl:pair", if (simklGrant == null) "Connect Simkl" else "Reconnect Simkl", "Pair this device with a code",
            action = TrackerConnectAction(this, activeProfile, trackingStore, allowEdit))
        val simklStatus = trackingStore.readStatus(activeProfile, "simkl")
        val simklDetails = StringBuilder()
        val simklStateLabel = if (simklEffectiveConfig.isConnected) {
            val user = simklEffectiveConfig.username
            "Connected" + if (!user.isBlank()) " as " + user else ""
        } else if (simklEffectiveConfig.accessToken.isBlank()) "Not connected" else "Paused"
        simklDetails.append(simklStateLabel)
        if (!simklStatus.lastError.isNullOrBlank()) simklDetails.append(" • Error: " + simklStatus.lastError)
        else if (!simklStatus.lastSuccessMessage.isNullOrBlank()) simklDetails.append(" • " + simklStatus.lastSuccessMessage)
        addTextRow(content, "Simkl status", simklDetails.toString(), !simklEffectiveConfig.isConnected)
        val simklToken = simklStoredConfig.accessToken
        // A device grant switches the section to per-device toggles and a pairing removal. Without
        // one, the stored profile config is edited directly with its client id and token rows.
        if (simklGrant != null) {
            addToggleRow(content, "track:simkl:enabled", "Enable Simkl on this device", simklGrant.enabled, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 0))
            addToggleRow(content, "track:simkl:scrobble", "Simkl live playback scrobbling", simklGrant.scrobble, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 1))
            addToggleRow(content, "track:simkl:history", "Sync completed Movies/Episodes to Simkl history", simklGrant.history, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 2))
            // When a profile token also exists, removing the pairing leaves that connection in
            // place, which is what the subtitle tells the user.
            addSettingRow(content, "track:simkl:disconnect", "Remove device pairing", if (!simklToken.isBlank()) "Return to your existing SIMKL connection" else "Disconnect Simkl on this device",
                action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 2))
        } else {
            addToggleRow(content, "track:simkl:enabled", "Enable Simkl for $activeProfile", simklStoredConfig.enabled, false, TrackerToggleAction(0, integrations, trackingStore, activeProfile, this, allowEdit))
            addToggleRow(content, "track:simkl:scrobble", "Simkl live playback scrobbling", simklStoredConfig.scrobbleEnabled, false, TrackerToggleAction(1, integrations, trackingStore, activeProfile, this, allowEdit))
            addToggleRow(content, "track:simkl:history", "Sync completed Movies/Episodes to Simkl history", simklStoredConfig.historySyncEnabled, false, TrackerToggleAction(2, integrations, trackingStore, activeProfile, this, allowEdit))
            addSettingRow(content, "track:simkl:client", "Simkl Client ID", if (simklStoredConfig.clientId.isBlank()) "Tap to set your Simkl API Client ID" else simklStoredConfig.clientId,
                action = ApiKeyDialogAction(0, integrations, trackingStore, activeProfile, this, allowEdit))
            addSettingRow(content, "track:simkl:token", "Simkl Access Token", if (!simklToken.isBlank()) "Configured (tap to replace)" else "Tap to paste Simkl access token or connect on Web",
                action = ApiKeyDialogAction(1, integrations, trackingStore, activeProfile, this, allowEdit))
            if (!simklToken.isBlank()) {
                addSettingRow(content, "track:simkl:disconnect", "Disconnect Simkl", "Remove Simkl tokens for $activeProfile",
                    action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 3))
            }
        }

        addSectionHeader(content, "MDBList (Ratings enrichment + Watched history)")
        addTextRow(content, "MDBList capability note", "MDBList provides personal API keys for IMDb/Metacritic/RottenTomatoes rating enrichment and watched history updates. Unlike Trakt and Simkl, MDBList does not offer real-time start/pause playback scrobble endpoints.", true)
        val mdblistStatus = trackingStore.readStatus(activeProfile, "mdblist")
        val mdblistDetails = StringBuilder()
        val mdblistConfig = integrations.mdblist
        // MDBList counts as connected only when configured; a key that is not yet configured shows
        // "Not connected".
        mdblistDetails.append(if (mdblistConfig.isConfigured) "API Key configured" else "Not connected")
        if (!mdblistStatus.lastError.isNullOrBlank()) mdblistDetails.append(" • Error: " + mdblistStatus.lastError)
        else if (!mdblistStatus.lastSuccessMessage.isNullOrBlank()) mdblistDetails.append(" • " + mdblistStatus.lastSuccessMessage)
        addTextRow(content, "MDBList status", mdblistDetails.toString(), !mdblistConfig.isConfigured)
        addToggleRow(content, "track:mdb:enabled", "Enable MDBList for $activeProfile", mdblistConfig.enabled, false, TrackerToggleAction(5, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:mdb:ratings", "Enrich title details with MDBList ratings", mdblistConfig.ratingsEnabled, false, TrackerToggleAction(6, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:mdb:history", "Sync watched Movies/Episodes to MDBList", mdblistConfig.historySyncEnabled, false, TrackerToggleAction(7, integrations, trackingStore, activeProfile, this, allowEdit))
        addSettingRow(content, "track:mdb:key", "MDBList API Key", if (mdblistConfig.apiKey.isBlank()) "Tap to enter your personal MDBList API key" else "Configured (tap to replace)",
            action = ApiKeyDialogAction(2, integrations, trackingStore, activeProfile, this, allowEdit))
        // Disconnect appears only for a configured MDBList.
        if (mdblistConfig.isConfigured) {
            addSettingRow(content, "track:mdb:disconnect", "Disconnect MDBList", "Remove MDBList API key for $activeProfile",
                action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 4))
        }

        focusRow(focusKey ?: "track:trakt:connect")
    }

    /**
     * Backup export page built from exportOptions: scope, an optional profile list, secrets
     * handling and destinations. Options changed here are copied back into exportOptions and the
     * page is rebuilt. exportOptions therefore holds the final choices before a destination action
     * reads it.
     */
    fun buildBackupSection(focusKey: String?) {
        pendingCallback = SettingsHubClickAction(this, 28)

        showPage(SettingsTab.MESSAGE, "Create Backup")
        val content = createPageLayout()
        val options = exportOptions

        val scopeLabel = when (options.scope) {
            BackupScope.FULL_ACCOUNT -> "Full account (all profiles, add-ons, playlists, servers & settings)"
            BackupScope.SELECTED_PROFILES -> {
                // An empty profile selection stands for the active profile only, both here and in
                // the profile row below.
                val selected = options.selectedProfiles.ifEmpty { setOf(profileManager.activeProfile) }
                "Selected profiles (${selected.joinToString(", ")})"
            }
            BackupScope.DEVICE_SETTINGS_ONLY -> "Device settings only (appearance, playback, EPG & remote bindings)"
        }

        // Secrets off reads as redacted, secrets on with a passphrase as encrypted, and secrets on
        // without a passphrase as waiting for one.
        val credentialLabel = if (!options.includeSecrets) "Redacted (Safe default — passwords, API keys & tokens stripped)"
        else if (!options.passphrase.isNullOrBlank()) "Encrypted with AES-256-GCM passphrase"
        else "Requires passphrase to include secrets"

        addSectionHeader(content, "1. Backup Scope & Security")

        addSettingRow(content, "bk:scope", "Backup scope", scopeLabel,
            action = ExportOptionsPicker(this, options, 0))

        if (options.scope == BackupScope.SELECTED_PROFILES) {
            val allProfiles = profileManager.getProfiles()
            val activeList = options.selectedProfiles.ifEmpty { setOf(profileManager.activeProfile) }
            val selectedSet = activeList.toSet()
            // The profile picker edits a local copy of the selection. Each toggle changes only
            // that copy. When the multi-choice page is left, exportOptions is replaced with the
            // chosen set and the page is rebuilt on this row.
            addSettingRow(content, "bk:profiles", "Profiles to include", selectedSet.joinToString(", "),
                action = {
                    val chosen = selectedSet.toMutableSet()
                    showMultiChoice(
                        this,
                        "Profiles to include",
                        allProfiles,
                        BooleanArray(allProfiles.size) { allProfiles[it] in chosen },
                        { index, on -> if (on) chosen.add(allProfiles[index]) else chosen.remove(allProfiles[index]) },
                    ) {
                        exportOptions = exportOptions.copy(selectedProfiles = chosen)
                        buildBackupSection("bk:profiles")
                    }
                })
        }

        addSettingRow(content, "bk:secrets", "Credentials & API tokens", credentialLabel,
            action = ExportOptionsPicker(this, options, 1))

        addSectionHeader(content, "2. Choose Destination")

        // The system file picker is only offered outside of TV mode and on devices without TV features.
        val uModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uModeManager == null || uModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            val pm = packageManager
            if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) && !pm.hasSystemFeature("android.hardware.type.television")) {
                addSettingRow(content, "bk:export_saf", "Save to device file picker", "Choose a folder on your phone or tablet",
                    action = SettingsActionHandler(this, 3))
            }
        }

        // The local folder row shows the absolute path of the backup directory so the user knows
        // where the file lands.
        addSettingRow(content, "bk:export_local", "Save to local Mitalin backups folder (TV & Phone safe)",
            "Saves directly to ${backupManager.backupDirectory.absolutePath}", action = SettingsActionHandler(this, 5))

        // The Drive row's subtitle is the same status text the General page shows, read from the
        // stored Drive account state.
        val cloudDriveStatus = getGoogleDriveStatus()
        addSettingRow(content, "bk:export_drive", "Upload directly to Google Drive", cloudDriveStatus,
            action = SettingsActionHandler(this, 8))

        addSectionHeader(content, "What is & isn't transferred")
        // Static notes from BackupManager list what a backup does not carry over.
        for (note in BackupManager.NON_PORTABLE_NOTES) {
            addTextRow(content, "• $note", null)
        }

        focusRow(focusKey ?: "bk:scope")
    }

    fun sortPlaylists(accounts: List<PlaylistEntity>): List<PlaylistEntity> {
        // Mode 0, the default when unset, and any unknown value keep the added order.
        return when (playlistSettings.prefs.getInt("playlist_sort_mode", 0)) {
            // Modes 1 and 2 sort by label ignoring case, A to Z and Z to A; for mode 1, "bbc" and
            // "Alpha" come out as "Alpha", "bbc".
            1 -> accounts.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.label })
            2 -> accounts.sortedWith(compareByDescending(String.CASE_INSENSITIVE_ORDER) { it.label })
            // Sorts by the manual sort order and uses the id only to break ties.
            3 -> accounts.sortedWith(compareBy({ it.sortOrder }, { it.id }))
            else -> accounts.sortedBy { it.id }
        }
    }

    /**
     * Adds a bold, non-focusable header. Pages pass an empty text to leave a gap before their
     * action rows.
     */
    fun addSectionHeader(container: LinearLayout, text: String) {
        val scaleFactor = settingsFontScale
        val headerView = TextView(this)
        headerView.setText(AppUiTranslator.translateText(this, text))
        headerView.setTextColor(Color.parseColor("#9CA3AF"))
        headerView.textSize = scaleFactor * 12.0f
        headerView.typeface = Typeface.DEFAULT_BOLD
        headerView.setPadding(dpToPx(8), dpToPx(14), dpToPx(8), dpToPx(6))
        container.addView(headerView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
    }

    /**
     * Preview of a parsed backup with its restore options. source identifies the backup and is
     * handed, with the summary, to every RestoreFlowAction; the case number picks mode, passphrase
     * or commit.
     */
    fun showRestorePreview(
        source: String,
        summary: BackupSummary,
        focusNavKey: String?
    ) {
        val preview = summary
        pendingCallback = SettingsActionHandler(this, 9)
        showPage(SettingsTab.MESSAGE, "Preview & Restore")
        val layout = createPageLayout()

        addSectionHeader(layout, "Backup Contents")
        addTextRow(
            layout,
            "Scope & Version",
            "Format v" + preview.version + " • Scope: " + preview.scope.label + " • Created: " + preview.createdAtIso.ifBlank { "Unknown" }
        )

        val profileCount = preview.profileNames.size
        // A backup with no profile names reads as "default", with a count of 0.
        val profileNamesStr = preview.profileNames.joinToString(", ").ifBlank {
            "default"
        }
        addTextRow(
            layout,
            "Included items",
            "Profiles: $profileCount ($profileNamesStr)\n" +
                "Playlists: ${preview.playlistCount} • Add-ons: ${preview.addonCount} • Servers: ${preview.serverCount}"
        )

        val isEncrypted = preview.hasEncryptedSecrets

        // Encrypted secrets take precedence, then redaction; otherwise the backup holds plaintext
        // credentials.
        addTextRow(
            layout,
            "Credentials status",
            if (isEncrypted) {
                "Contains AES-256 encrypted credentials/tokens (passphrase optional to unlock)"
            } else if (preview.credentialsRedacted) {
                "Credentials & tokens were redacted in this backup"
            } else {
                "Contains plaintext playlist credentials"
            }
        )

        addSectionHeader(layout, "Restore Options")
        addSettingRow(
            layout,
            "prev:mode",
            "Restore mode",
            if (restoreMode == RestoreMode.MERGE) {
                "Merge (Keep existing data & merge non-deleted items)"
            } else {
                "Replace (Overwrite covered scope with backup contents)"
            },
            action = RestoreFlowAction(this, source, preview, 1)
        )

        // The passphrase row exists only for backups with encrypted secrets. A blank passphrase
        // restores without them, as its subtitle says.
        if (isEncrypted) {
            addSettingRow(
                layout,
                "prev:pass",
                "Decryption passphrase",
                if (passphrase.isNullOrBlank()) {
                    "Tap to enter passphrase (or leave blank to restore without secrets)"
                } else {
                    "Passphrase entered (will restore encrypted secrets)"
                },
                action = RestoreFlowAction(this, source, preview, 3)
            )
        }

        // The commit row is the default focus target when no key is given.
        addSettingRow(
            layout,
            "prev:commit",
            "Apply Restore Now",
            "Validates backup and rolls back automatically on failure",
            action = RestoreFlowAction(this, source, preview, 6)
        )

        if (preview.nonPortableNotes.isNotEmpty()) {
            addSectionHeader(layout, "Portability notes")
            preview.nonPortableNotes.forEach { note: String ->
                addTextRow(layout, "• $note", null)
            }
        }

        focusRow(focusNavKey ?: "prev:commit")
    }

    /**
     * Seek step row over a fixed list of second values. valueLabel formats the current value for
     * the subtitle, and its result is cast to String, so the label function given must return one.
     */
    fun addDurationRow(
        layout: LinearLayout,
        navKey: String,
        title: String,
        valueLabel: (Any?) -> Any?
    ) {
        val durations = listOf(5, 10, 15, 30, 60, 120, 300, 600)
        // Durations are in seconds; whole minutes are shown as minutes.
        val labels = durations.map { value ->
            if (value == 1) {
                "1 second"
            } else if (value < 60) {
                "$value seconds"
            } else if (value % 60 == 0) {
                // e.g. 120 gives "2 minutes" and 60 gives "1 minute"; every value over a minute in
                // this list is a whole number of minutes.
                val minutes = value / 60
                if (minutes == 1) "1 minute" else "$minutes minutes"
            } else {
                "$value seconds"
            }
        }
        // A stored step not in the list opens the picker on 5 seconds, index 0. A pick stores the
        // chosen seconds and marks settings changed.
        addSettingRow(
            layout,
            navKey,
            title,
            valueLabel(playbackSettings.getSeekStepSeconds()) as String,
            pro = false,
            action = {
                val selected = durations.indexOf(playbackSettings.getSeekStepSeconds()).coerceAtLeast(0)
                showChoiceDialog(title, labels, selected) { index ->
                    playbackSettings.setSeekStepSeconds(durations[index])
                    onSettingsChanged()
                }
            }
        )
    }

    /**
     * Restore source page. The argument is only the row to focus; a null value focuses the device
     * file picker row.
     */
    fun showRestoreBackup(focusNavKey: String?) {
        val backupSource = focusNavKey
        pendingCallback = SettingsActionHandler(this, 11)
        showPage(SettingsTab.MESSAGE, "Restore Backup")
        val layout = createPageLayout()

        addSectionHeader(layout, "Choose Backup Source")

        addSettingRow(
            layout,
            "rst:saf",
            "Pick backup file from device storage",
            "Browse Downloads, storage, or USB (.json)",
            action = SettingsActionHandler(this, 13)
        )

        // Local backup files are listed once, when the page is built. The row's action uses this
        // same list, so a file added later needs a rebuild to appear.
        val localFiles = backupManager.listLocalBackupFiles()

        val localSubtitle = if (localFiles.isEmpty()) {
            "No backups in ${backupManager.backupDirectory.name}"
        } else {
            "${localFiles.size} backup file(s) available"
        }

        addSettingRow(
            layout,
            "rst:local",
            "Restore from local Mitalin backups folder",
            localSubtitle,
            action = {
                if (localFiles.isEmpty()) {
                    // With no local files, the row shows a message whose OK returns to this page
                    // on the local row.
                    showMessage("Local backups", "No backups in ${backupManager.backupDirectory.name}", { showRestoreBackup("rst:local") })
                } else {
                    // A picked file is imported through importBackupUriTask with a file URI, in
                    // lifecycleScope. Back from the list returns to the local row.
                    showChoiceDialog("Local backups", localFiles.map { it.name }, 0, { showRestoreBackup("rst:local") }) { index ->
                        lifecycleScope.launch { importBackupUriTask(this@SettingsHubActivity, Uri.fromFile(localFiles[index])) }
                    }
                }
            }
        )

        addSettingRow(
            layout,
            "rst:drive",
            "Restore from Google Drive",
            getGoogleDriveStatus(),
            action = SettingsActionHandler(this, 22)
        )

        focusRow(backupSource ?: "rst:saf")
    }

    /**
     * One-line summary for the tracking rows. Each connected service is named, with " (paused)"
     * when it is disabled. The shared Trakt link is checked before the manual one, so Trakt
     * appears at most once, e.g. "Connected: Trakt, Simkl (paused)".
     */
    fun trackingStatusSummary(): String {
        val activeName = profileManager.getActiveProfile()
        val repository = IntegrationsStore(this)
        val integrations = repository.loadIntegrations(activeName)
        val traktAuth = SimklClient.traktAuthFor(this, activeName)

        val statusLabels = buildList {
            if (traktAuth != null && traktAuth.connected) {
                add("Trakt" + if (traktAuth.enabled) "" else " (paused)")
            } else if (integrations.trakt.isConfigured) {
                add("Trakt" + if (integrations.trakt.enabled) "" else " (paused)")
            }

            val profileSimkl = repository.withSimklGrant(activeName, integrations.simkl)
            if (profileSimkl.isConnected) {
                add("Simkl" + if (profileSimkl.enabled) "" else " (paused)")
            }

            if (integrations.mdblist.isConfigured) {
                add("MDBList" + if (integrations.mdblist.enabled) "" else " (paused)")
            }
        }

        return if (statusLabels.isEmpty()) {
            "Configure Trakt, Simkl or MDBList tracking for $activeName"
        } else {
            "Connected: " + statusLabels.joinToString(", ")
        }
    }

    /**
     * Adds the subtitle style rows from AddonPlaybackStore, but only while the Playback page is
     * current. On any other page it adds nothing.
     */
    fun addSubtitleSettings(layout: LinearLayout) {
        if (currentPage != SettingsTab.PLAYBACK) {
            return
        }

        val s = AddonPlaybackStore(this)
        // Size and vertical position show as percentages, and colour rows show SubtitleStyles
        // names. Each row's action is SubtitleAndBufferOptions with its own case over the same
        // store.
        addSettingRow(
            layout,
            "playback:sub_size",
            "Subtitle size",
            s.subtitleSize.toString() + "%",
            pro = !hasPremium(),
            action = SubtitleAndBufferOptions(0, s, this)
        )
        addSettingRow(
            layout,
            "playback:sub_offset",
            "Subtitle vertical position",
            s.subtitleVerticalOffset.toString() + "%",
            pro = !hasPremium(),
            action = SubtitleAndBufferOptions(1, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_bold",
            "Bold subtitles",
            s.subtitleBold,
            proLocked = !hasPremium(),
            onToggle = SubtitleSettingCallback(0, s, this)
        )

        addSettingRow(
            layout,
            "playback:sub_text_color",
            "Subtitle text colour",
            SubtitleStyles.colorName(s.subtitleTextColor),
            pro = !hasPremium(),
            action = SubtitleAndBufferOptions(2, s, this)
        )
        addSettingRow(
            layout,
            "playback:sub_bg_color",
            "Subtitle background colour",
            SubtitleStyles.colorName(s.subtitleBackgroundColor),
            pro = !hasPremium(),
            action = SubtitleAndBufferOptions(3, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_outline",
            "Subtitle outline",
            s.subtitleOutlineEnabled,
            proLocked = !hasPremium(),
            onToggle = SubtitleSettingCallback(1, s, this)
        )
        addSettingRow(
            layout,
            "playback:sub_outline_color",
            "Subtitle outline colour",
            SubtitleStyles.colorName(s.subtitleOutlineColor),
            pro = !hasPremium(),
            action = SubtitleAndBufferOptions(4, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_embedded",
            "Use embedded subtitle styles",
            s.useEmbeddedSubtitleStyles,
            proLocked = !hasPremium(),
            onToggle = SubtitleSettingCallback(2, s, this)
        )
    }

    /**
     * Full-page single choice shown as SUB_CHOICE. It records where back should return
     * (confirmAction, currentScreen, returnFocusKey) before showPage changes currentPage. It then
     * puts a RecyclerView, with an optional header, straight into pageContainer without
     * createPageLayout.
     */
    fun showChoiceList(
        title: String,
        options: List<String>,
        selectedIndex: Int,
        onChanged: (() -> Any?)?,
        closeOnSelect: Boolean,
        headerView: View?,
        onFocused: ((Int) -> Any?)?,
        centreOnTv: Boolean,
        onPick: (Int) -> Any?
    ) {
        confirmAction = onChanged
        // This must run before showPage, which replaces currentPage with SUB_CHOICE.
        currentScreen = currentPage
        val focusKey = defaultSectionKeys[currentScreen]
        // When the calling page never had a focused row, currentSection is used as the return key
        // instead.
        returnFocusKey = focusKey ?: currentSection
        showPage(SettingsTab.SUB_CHOICE, title)

        val listView = RecyclerView(this)
        // Centre-scrolling list only on TV devices (TV UI mode or leanback/television feature).
        val onTelevision = centreOnTv && run {
            val uiModeManager = getSystemService("uimode") as? UiModeManager
            uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature("android.software.leanback") ||
                packageManager.hasSystemFeature("android.hardware.type.television")
        }
        val layoutManager = if (onTelevision) {
            // TV devices get a centre-scrolling layout manager; other devices get a plain vertical
            // list.
            CentreScrollLinearLayoutManager(this, 0, 0)
        } else {
            LinearLayoutManager(this)
        }
        listView.layoutManager = layoutManager
        // No item animator. Children and padding are not clipped, so rows can draw into the list's
        // padding.
        listView.itemAnimator = null
        listView.clipChildren = false
        listView.clipToPadding = false
        listView.setPadding(0, dpToPx(10), 0, dpToPx(20))
        listView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // With a header, the list sits below it and takes the remaining height through weight 1.
        val pageContent: ViewGroup = if (headerView != null) {
            LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                addView(
                    headerView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                    ).apply {
                        setMargins(dpToPx(12), dpToPx(8), dpToPx(12), 0)
                    }
                )
                addView(
                    listView,
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        0,
                        1f
                    )
                )
            }
        } else {
            listView
        }

        pageContainer.addView(
            pageContent,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        // The adapter is told whether a header is present. Picks go through
        // SettingsChoiceCallback2 with onPick and closeOnSelect.
        val adapter = OptionsAdapter(
            this,
            options,
            selectedIndex,
            onFocused,
            headerView != null,
            SettingsChoiceCallback2(onPick, closeOnSelect, this)
        )
        listView.adapter = adapter

        // The preselection is clamped to the list: 7 in a three-item list becomes 2, -1 becomes 0,
        // and an empty list uses 0.
        val targetPosition = selectedIndex.coerceIn(0, options.lastIndex.coerceAtLeast(0))
        listView.scrollToPosition(targetPosition)

        // Focus is requested in a posted runnable, once the list has laid out its rows.
        listView.post(RecyclerFocusRunnable(listView, targetPosition, 10))
    }

    /**
     * Adds a one-line field with a card background and registers it under navKey. inputType is
     * passed straight to the EditText. Callers that need several lines change the field after it
     * is returned.
     */
    fun addTextInput(
        layout: LinearLayout,
        navKey: String,
        label: String,
        value: String,
        inputType: Int
    ): EditText {
        val input = EditText(this).apply {
            setText(value)
            hint = label
            setInputType(inputType)
            setMaxLines(1)
            setSingleLine(true)
            setTextSize(14f)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#7E8A92"))
            isFocusable = true
            isFocusableInTouchMode = true
            setBackground(createCardBackground(false))
            setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12))
            setOnFocusChangeListener(FocusBackgroundListener(this@SettingsHubActivity, this))
        }

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            dpToPx(52)
        ).apply {
            topMargin = dpToPx(6)
            bottomMargin = dpToPx(2)
        }
        layout.addView(input, lp)
        // Fields always join focus navigation, so D-pad Up and Down reach them like rows.
        focusableRows.add(input)
        navViewsByKey[navKey] = input
        return input
    }

    /**
     * A row with a label and a Switch. The Switch itself neither focuses nor clicks; the whole row
     * handles the click, flips the switch and passes the new state to onToggle. A PRO-locked row
     * only shows the upsell and never changes the switch.
     */
    fun addToggleRow(
        layout: LinearLayout,
        navKey: String,
        title: String,
        checked: Boolean,
        proLocked: Boolean,
        onToggle: (Boolean) -> Any?
    ): LinearLayout {
        val baseTextSize = settingsFontScale * 14f
        val isBold = isBoldFontEnabled
        val translatedLabel = AppUiTranslator.translateText(this, title)
        // The [PRO] tag is added after translation, as in addSettingRow.
        val titleText = if (proLocked) "$translatedLabel  [PRO]" else translatedLabel

        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.isFocusable = true
        row.isClickable = true
        row.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        row.minimumHeight = dpToPx(54)
        // Toggle rows use preference_background, while setting rows use rounded_bg.
        row.setBackground(getDrawable(R.drawable.preference_background))
        row.alpha = if (proLocked) 0.6f else 1f

        val labelView = TextView(this)
        labelView.text = titleText
        labelView.textSize = baseTextSize
        if (isBold) labelView.typeface = Typeface.DEFAULT_BOLD
        labelView.setTextColor(Color.WHITE)
        row.addView(
            labelView,
            LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
        )

        val toggle = Switch(this)
        toggle.isChecked = checked
        toggle.isFocusable = false
        toggle.isClickable = false
        row.addView(
            toggle,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )

        val lp = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = dpToPx(3)
        }
        layout.addView(row, lp)

        // Toggle rows are always registered, so even PRO-locked toggles take focus.
        focusableRows.add(row)
        navViewsByKey[navKey] = row
        row.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) defaultSectionKeys[currentPage] = navKey }
        if (proLocked) {
            row.setOnClickListener { DialogHelper.showPremiumUpsell(this, title) }
            return row
        }
        // The switch is flipped before onToggle runs, so the callback receives the new state, e.g.
        // true when turning on.
        row.setOnClickListener {
            toggle.isChecked = !toggle.isChecked
            onToggle(toggle.isChecked)
        }
        return row
    }

    /**
     * Confirmation page with a confirm row and a Cancel row. onCancel becomes the back action. The
     * confirm row runs onConfirm, and a null onConfirm makes it do nothing.
     */
    fun showConfirmDialog(
        title: String,
        message: String,
        confirmLabel: String,
        onConfirm: (() -> Any?)?,
        onCancel: (() -> Any?)?
    ) {
        pendingCallback = onCancel
        showPage(SettingsTab.CONFIRM, title)
        val layout = createPageLayout()

        addTextRow(layout, message, null)

        // The empty header only spaces the message from the two rows.
        addSectionHeader(layout, "")

        addSettingRow(
            layout,
            "confirm:yes",
            confirmLabel,
            null,
            action = { onConfirm?.invoke() }
        )
        addSettingRow(
            layout,
            "confirm:no",
            "Cancel",
            null,
            action = SettingsActionHandler(this, 23)
        )

        // Focus starts on the confirm row.
        focusRow("confirm:yes")
    }

    /**
     * Tablet and phone layout, skipped on TV. It applies content insets, hides the navigation rail
     * and its divider, stretches the page container, centres an 820dp column on wide screens and
     * turns off touch focus under the content view.
     */
    fun applyTabletLayout() {
        if (!DisplayHelper.isNotTelevision(this)) {
            return
        }

        DisplayHelper.applyContentInsets(this, true)

        // Hide the side rail and its divider.
        val rail: View? = findViewById(R.id.navigation_rail)
        if (rail != null) {
            rail.visibility = View.GONE
        }
        val divider: View? = findViewById(R.id.nav_page_divider)
        if (divider != null) {
            divider.visibility = View.GONE
        }

        val pages: LinearLayout? = findViewById(R.id.page_container)
        if (pages != null) {
            val existing = pages.layoutParams
            if (existing is LinearLayout.LayoutParams) {
                existing.width = LinearLayout.LayoutParams.MATCH_PARENT
                existing.weight = 1f
                pages.layoutParams = existing
            } else {
                pages.layoutParams = pages.layoutParams
            }
        }

        // On wide screens, centre an 820dp column with at least 16dp of side padding.
        val screenWidth = DisplayHelper.getScreenWidth(this)
        // For example, at density 2 on a 1000dp (2000px) screen, the padding is (2000 − 1640) / 2
        // = 180px a side. At 840dp or less there is no side padding.
        val sidePadding = if (DisplayHelper.getScreenWidthDp(this) > 840) {
            ((screenWidth - dpToPx(820)) / 2).coerceAtLeast(dpToPx(16))
        } else {
            0
        }
        if (pages != null) {
            pages.setPadding(sidePadding, dpToPx(16), sidePadding, dpToPx(16))
        }

        // Touch focus is disabled recursively so taps do not leave rows in a focused state.
        DisplayHelper.disableTouchFocusRecursive(findViewById<View>(android.R.id.content))
    }

    /**
     * Custom groups list. Two gates come first: the parental policy gate, then the playlists PIN
     * unless it was already entered this visit.
     */
    fun showCustomGroups(focusNavKey: String?) {
        if (!ParentalControl(this).activePolicy().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.lastWriteMillis) {
            gatePage("parental", SettingsHubArgumentAction(this, focusNavKey, 3), SettingsActionHandler(this, 24), false)
            return
        }
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("playlists") && "playlists" !in changedKeys) {
            gatePage("playlists", SettingsHubArgumentAction(this, focusNavKey, 4), SettingsActionHandler(this, 25), false)
            return
        }
        // While customGroupEditing is set, currentSection is left alone. goBack reads the same
        // flag to choose between the playlists page and the main menu.
        if (!customGroupEditing) {
            currentSection = "custom_groups"
        }
        showPage(SettingsTab.CUSTOM_GROUPS, "Custom groups")
        val layout = createPageLayout()

        // Only active playlists are offered when creating a group; the unfiltered
        // list is used for the group cards and their playlist labels.
        val activePlaylists = sortPlaylists(profileManager.getVisiblePlaylists(playlists).filter { it.isActive })
        // Two lists are built: active playlists for creating a group, and all visible playlists
        // for the cards and their placement labels.
        val sortedPlaylists = sortPlaylists(profileManager.getVisiblePlaylists(playlists))
        val allGroups = GroupSettingsStore(this)

        // With no active playlist there is nowhere to create a group, so the page stops after the
        // hint and focus is not requested.
        if (activePlaylists.isEmpty()) {
            addTextRow(
                layout,
                "No active playlists",
                "Add or enable a playlist first, then create custom groups combining channels from any playlist."
            )
            return
        }

        addSettingRow(
            layout,
            "cg:create",
            "+ Create custom group",
            "Mix channels from any playlist and show under All playlists or specific playlists",
            action = {
                showTextPrompt("Create custom group", "Group name", "", "Create", { name ->
                    // The new group belongs to the first active playlist and shows under All
                    // playlists until playlists are assigned on its page.
                    val owner = activePlaylists.first()
                    // createGroup returns the new group's id. The detail page then opens on it,
                    // focused on the add-channels row.
                    val groupId = allGroups.createGroup(owner.id, name)
                    onSettingsChanged()
                    showCustomGroupDetail(this, owner.id, groupId, "cg:add")
                }, { showCustomGroups("cg:create") })
            }
        )

        // Groups are filtered against every visible playlist, active or not.
        val groups = filterGroupsForPlaylists(sortedPlaylists)
        addSectionHeader(
            layout,
            if (groups.isEmpty()) "Your custom groups" else "Your custom groups (${groups.size})"
        )

        if (groups.isEmpty()) {
            addTextRow(
                layout,
                "No custom groups yet",
                "Create a custom group above, or long-press any channel in Live TV or Search and pick \"Add to group…\"."
            )
        } else {
            groups.forEach { group ->
                val channelCount = GroupSettingsStore.getAllChannelRefs(group.ownerPlaylistId, group.settings).size
                // Counts every channel ref of the group; one gives "1 channel", any other count
                // the plural.
                val countLabel = if (channelCount == 1) "1 channel" else "$channelCount channels"
                val placementLabel = describeGroupPlacement(group, sortedPlaylists)
                addSettingRow(
                    layout,
                    "cg:${group.ownerPlaylistId}:${group.groupId}",
                    group.name,
                    "$countLabel • $placementLabel",
                    action = DispatchAction(this, 8, group)
                )
            }
        }

        focusRow(focusNavKey ?: "cg:create")
    }

    /**
     * Direct debrid page. All values are read from DebridStore, and every action is handed the
     * same store.
     */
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
        addTextRow(layout, "Status", store.statusSummary(), store.hasActiveProvider())

        addSectionHeader(layout, "Options")
        addToggleRow(layout, "debrid:enabled", "Enable Direct Debrid", store.enabled, false, DebridToggleListener(store, this, 0))
        
        val svcEntries = listOf("Automatic (first configured)", "Real-Debrid", "TorBox", "Premiumize", "AllDebrid")
        val svcValues = listOf("auto", "realdebrid", "torbox", "premiumize", "alldebrid")
        // An unknown stored provider selects the automatic entry at index 0.
        val currentIdx = svcValues.indexOf(store.preferredProvider).let { idx -> if (idx < 0) 0 else idx }
        // Labels and values are zipped by position, so both lists must keep the same order and
        // length.
        addSettingRow(layout, "debrid:preferred", "Preferred Debrid service", svcEntries[currentIdx], action = DebridPickerAction(this, svcEntries, currentIdx, store, svcEntries.zip(svcValues)))
        
        addToggleRow(layout, "debrid:cached_only", "Cached streams only", store.cachedOnly, false, DebridToggleListener(store, this, 1))

        addSectionHeader(layout, "API Keys")
        // One key row per provider, followed by a clear row only for configured providers. Both
        // rows carry the key row's nav key so focus can return there.
        for (provider in DebridProvider.entries) {
            val keyAddId = "debrid:key:${provider.id}"
            addSettingRow(
                layout, keyAddId,
                "${provider.displayName} API Key",
                "${store.maskedKeySummary(provider)} \u2022 ${provider.tokenHint}",
                action = DebridKeyLambda(this, provider, store, keyAddId)
            )
            if (store.isProviderConfigured(provider)) {
                addSettingRow(
                    layout, "debrid:clear:${provider.id}",
                    "Clear ${provider.displayName} API Key",
                    "Remove stored ${provider.displayName} key from this device",
                    action = DebridKeyLambda(store, provider, this, keyAddId)
                )
            }
        }

        focusRow(focusKey ?: "debrid:enabled")
    }

    /**
     * EPG page behind the parental gate and the EPG PIN. Editing rows are disabled while the sync
     * worker runs, and the status text is kept in epgStatusView for live updates.
     */
    fun showEpgPage(focusKey: String?) {
        // The gate applies once IptvSettings.lastWriteMillis is not ahead of elapsedRealtime.
        if (!ParentalControl(this).activePolicy().canAccessSettings && IptvSettings.lastWriteMillis <= SystemClock.elapsedRealtime()) {
            gatePage("parental", SettingsHubArgumentAction(this, focusKey, 6), SettingsHubActions(this, 8), false)
            return
        }
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("epg") && "epg" !in changedKeys) {
            gatePage("epg", SettingsHubArgumentAction(this, focusKey, 7), SettingsHubActions(this, 9), false)
            return
        }

        currentSection = "epg"
        showPage(SettingsTab.EPG, "EPG")
        val layout = createPageLayout()
        addSectionHeader(layout, "TV guide")
        epgStatusView = addTextRow(layout, getEpgStatusSummary(), null)
        // Sources, past days and interval are disabled while EpgSyncWorker reports a running
        // update. Disabled rows are skipped by focus until the page is rebuilt.
        addSettingRow(layout, "epg:sources", "EPG sources", "Playlist and XMLTV sources", enabled = !isEpgUpdateRunning(), action = SettingsHubActions(this, 10))
        addSettingRow(
            layout,
            "epg:days",
            "Past days to keep",
            "${epgSettings.prefs.getInt("past_days_to_keep", 7)} days",
            enabled = !isEpgUpdateRunning(),
            action = SettingsHubActions(this, 11),
        )
        addToggleRow(layout, "epg:store", "Store programme descriptions", epgSettings.prefs.getBoolean("store_descriptions", true), false, SettingsSwitchAction(this, 3))
        addSettingRow(
            layout,
            "epg:interval",
            "Update interval",
            "${epgSettings.getUpdateIntervalHours()} hours",
            enabled = !isEpgUpdateRunning(),
            action = SettingsHubActions(
                this,
                12,
            ),
        )
        addToggleRow(layout, "epg:start", "Update on app start", epgSettings.prefs.getBoolean("update_on_app_start", false), false, SettingsSwitchAction(this, 5))
        addToggleRow(layout, "epg:playlist", "Update on playlist change", epgSettings.prefs.getBoolean("update_on_playlist_change", true), false, SettingsSwitchAction(this, 1))
        // The update and cancel rows stay enabled during an update, so a running sync can always
        // be stopped.
        addSettingRow(layout, "epg:update", "Update EPG", "Queue the bulk guide synchronisation", action = SettingsHubActions(this, 3))
        addSettingRow(layout, "epg:cancel", "Cancel EPG update", "Stop the current update and keep the existing guide", action = SettingsHubActions(this, 4))
        addSettingRow(layout, "epg:clear", "Clear TV guide", "Remove locally stored guide data", action = SettingsHubActions(this, 7))
        addTextRow(layout, "Update progress is shown at the top of this page.", null)
        focusRow(focusKey)
    }

    /**
     * Unknown or missing modes read as Off.
     */
    fun deduplicationScopeLabel(): String =
        when (playbackSettings.getChannelDeduplicationMode()) {
            "per_playlist" -> "Per playlist"
            "all_playlists" -> "Across all playlists"
            else -> "Off"
        }

    fun showDefaultEpgPage(focusKey: String?) {
        // With no key, the last focused EPG row is used, or null, which focuses the first row.
        showEpgPage(focusKey ?: defaultSectionKeys[SettingsTab.EPG])
    }

    /**
     * Each call appends a new ScrollView to pageContainer and replaces the scrollView reference.
     */
    fun createPageLayout(): LinearLayout {
        val scr = ScrollView(this).apply {
            isFillViewport = false
            overScrollMode = View.OVER_SCROLL_IF_CONTENT_SCROLLS
            isVerticalScrollBarEnabled = false
        }
        // scrollView always points at the newest page's scroller. showPage saves its offset, and
        // moveFocus uses it for the anchor paging.
        scrollView = scr
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(18), dpToPx(20), dpToPx(18), dpToPx(24))
        }
        scr.addView(content)
        // The scroller fills the container. Nothing else removes it, so showPage must run before
        // this to clear the old page.
        pageContainer.addView(scr, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        return content
    }

    /**
     * Editor for one library source. Listeners keep the status and coverage rows current, and
     * their removal is stored in appSettings. showPage and onDestroy run that, so the listeners
     * live only while this page is open.
     */
    fun showEpgSourceEditor(sourceId: String, focusKey: String) {
        val source = EpgSourceRegistry.get(this).loadState().sources.find { it.id == sourceId }
        // A source that was removed meanwhile sends the user to the library's add row instead.
        if (source == null) {
            showEpgLibrary("epglib:add")
            return
        }
        pendingCallback = SettingsHubArgumentAction(this, sourceId, 8)
        showPage(SettingsTab.MESSAGE, source.name)
        val layout = createPageLayout()
        epgStatusView = addTextRow(layout, getEpgStatusSummary(), null)
        val sourceStatus = addTextRow(layout, epgSourceStatusText(this, sourceId), null)
        val coverage = addTextRow(layout, "Checking stored guide coverage\u2026", null)
        // A shared holder for the running coverage job, so any listener can cancel and restart it.
        val refreshJob = Ref.ObjectRef<Job?>()
        // Listens for the four per-source keys (status, attempt, success, matches) of this source
        // id only.
        val sourceStatusListener = SourceCompletionListener(
            setOf(
                "source_status_$sourceId",
                "source_attempt_$sourceId",
                "source_success_$sourceId",
                "source_matches_$sourceId",
            ),
            { ActionLambda2(sourceStatus, this, sourceId, refreshJob, coverage, 9).invoke() },
            sourceId,
        )
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(sourceStatusListener)
        val sourceStatusRegistration = { epgSettings.prefs.unregisterOnSharedPreferenceChangeListener(sourceStatusListener) }
        val coverageListener = CoverageSummaryListener(coverage, sourceId, refreshJob, this)
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(coverageListener)
        val coverageRegistration = { epgSettings.prefs.unregisterOnSharedPreferenceChangeListener(coverageListener) }
        // Coverage is recomputed when any of these preference files changes.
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
        // Cleanup cancels the coverage job and removes all three listener registrations.
        appSettings = {
            refreshJob.element?.cancel()
            sourceStatusRegistration()
            coverageRegistration()
            preferenceFiles.forEach { it.unregisterOnSharedPreferenceChangeListener(storageListener) }
        }
        // The first coverage load starts at once instead of waiting for a preference change.
        restartJob(coverage, sourceId, refreshJob, this)
        addSettingRow(layout, "epgedit:refresh", "Refresh this EPG", "Download only this source for its assigned playlists", action = SettingsHubArgumentAction(this, sourceId, 9))
        addSettingRow(layout, "epgedit:cancel", "Cancel current update", "Keep existing guide data", action = SettingsHubActions(this, 13))
        // A blank row that the offset save task writes its result into.
        val lastAttempt = addTextRow(layout, "", null)
        addSettingRow(layout, "epgedit:name", "Source name", source.name, action = SettingsHubArgumentAction(this, sourceId, 10))
        addSettingRow(layout, "epgedit:url", "EPG URL", source.url, action = SettingsHubArgumentAction(this, sourceId, 11))
        val offset = source.offset
        // The offset in minutes is shown as h:mm with the sign in front: -90 becomes "-1:30" and 5
        // becomes "0:05".
        addSettingRow(
            layout,
            "epgedit:offset",
            "Time offset, h:mm",
            (if (offset < 0) "-" else "") + Math.abs(offset) / 60 + ":" + (Math.abs(offset) % 60).toString().padStart(2, '0'),
            action = {
                showInputValue(this, "Time offset, h:mm", "For example 1:00 or -0:30", (if (offset < 0) "-" else "") + Math.abs(offset) / 60 + ":" + (Math.abs(offset) % 60).toString().padStart(2, '0'), "Save", { text ->
                    val minutes = IptvSettings.parseUtcOffsetMinutes(text)
                    // Unparsable input shows a message whose OK returns to this row. Valid minutes
                    // are saved with the source's current URL and name.
                    if (minutes == null) {
                        showMessage("Time offset", "Enter the offset as h:mm, for example 1:00 or -0:30.", { showEpgSourceEditor(sourceId, "epgedit:offset") })
                    } else {
                        lifecycleScope.launch { EpgSourceSaver(this@SettingsHubActivity, source.url, minutes, sourceId, "epgedit:offset", lastAttempt, source.name).invoke() }
                    }
                }, { showEpgSourceEditor(sourceId, "epgedit:offset") }, 64)
            },
        )
        // Deleting asks for confirmation first, and cancel returns to the delete row.
        addSettingRow(layout, "epgedit:delete", "Delete source", "Remove from the library and every assigned playlist", action = {
            showConfirmDialog("Delete source", "Delete ${source.name} from the library and every assigned playlist?", "Delete", { lifecycleScope.launch { DeleteSourceJob(this@SettingsHubActivity, sourceId) } }, { showEpgSourceEditor(sourceId, "epgedit:delete") })
        })
        focusRow(focusKey)
    }

    /**
     * Keeps groups tied to the given playlists. With playlists 1 and 2, a group owned by 3 but
     * assigned to 2 is kept, while one owned by 3 holding only channels of 3 is dropped.
     */
    fun filterGroupsForPlaylists(source: List<PlaylistEntity>): ArrayList<CustomGroupEntry> {
        val okIds = source.mapTo(HashSet(), PlaylistEntity::id)
        return GroupSettingsStore(this).getCustomGroups().filterTo(ArrayList<CustomGroupEntry>()) { group ->
            // With no playlists given every group is kept; otherwise a group must be owned by,
            // assigned to, or hold channels of one of them.
            okIds.isEmpty() || group.ownerPlaylistId in okIds || group.effectivePlaylistIds.any { it in okIds } || GroupSettingsStore.getAllChannelRefs(group.ownerPlaylistId, group.settings).any { it.first in okIds }
        }
    }

    /**
     * The result is truncated, e.g. 10dp at density 2.625 gives 26px.
     */
    fun dpToPx(dp: Int): Int = (resources.displayMetrics.density * dp).toInt()

    /**
     * The most specific state is tested first: connected with a refresh token, connected, client
     * id only, then nothing.
     */
    fun getGoogleDriveStatus(): String {
        val store = DriveBackupStore(this)
        val state = store.getAccountState()
        return when {
            state.connected && state.hasRefreshToken -> "Connected to your Google Drive (auto-refresh enabled)"
            state.connected -> "Connected with direct access token"
            !state.clientId.isBlank() -> "Client ID configured \u2022 Not connected"
            else -> "Not connected (uses your own Google Drive directly)"
        }
    }

    /**
     * Library of XMLTV sources, each shown with its URL host. The first build in each activity
     * also starts a check for more sources.
     */
    fun showEpgLibrary(focusKey: String?) {
        pendingCallback = SettingsHubActions(this, 14)
        showPage(SettingsTab.MESSAGE, "EPG sources")
        val layout = createPageLayout()
        epgStatusView = addTextRow(layout, getEpgStatusSummary(), null)
        addSettingRow(layout, "epglib:cancel", "Cancel current update", "Keep the guide already saved", action = SettingsHubActions(this, 15))
        addTextRow(layout, "Your shared XMLTV source library. Assign sources under each playlist's EPG sources.", null)
        addSettingRow(layout, "epglib:add", "Add EPG Source", "Add an XMLTV URL or .xml.gz guide", action = SettingsHubActions(this, 16))
        val registry = EpgSourceRegistry.get(this)
        registry.loadState().sources.forEach { source ->
            val host = runCatching { URI(source.url).host }.getOrNull().orEmpty()
            addSettingRow(layout, "epglib:${source.id}", source.name, host, action = DispatchAction(this, 9, source))
        }
        focusRow(focusKey)
        // additionalSourcesChecked makes the check run once per activity, not on every rebuild of
        // this page.
        if (additionalSourcesChecked) return
        additionalSourcesChecked = true
        val status = addTextRow(layout, "Checking for additional sources...", null)
        val appContext = applicationContext
        // The check runs in the application scope on the main thread, so it is not cancelled with
        // this activity's lifecycle. It receives the page layout and the status row to fill.
        IptvApplication.appScope.launch(Dispatchers.Main) { SavedSourcesFocusTask(this@SettingsHubActivity, layout, focusKey, status, appContext, registry).run() }
    }

    /**
     * Marks settings changed, optionally queues a bulk EPG sync, then pushes to the account when
     * cloud sync and automatic sync are both on and a session exists.
     */
    fun startEpgSync(bulkSync: Boolean) {
        val appContext = applicationContext
        onSettingsChanged()
        if (bulkSync) {
            SyncCoordinator.scheduleEpgBulkSync(2, appContext, false)
        }
        if (!prefsManager.isAccountWebSyncEnabled() || !prefsManager.isSyncAppChangesAutomatically()) return
        AccountSessionStore(appContext).readSession()?.let { session ->
            val token = session.token
            // A previous account push is cancelled first, so only the newest runs.
            dialogHost?.cancel()
            dialogHost = IptvApplication.appScope.launch(Dispatchers.Main) { EpgAccountSyncJob(appContext, token, this@SettingsHubActivity).run() }
        }
    }

    /**
     * Two lines: the newest successful import across all playlists, then the stored attempt
     * status. When both are the same text, only one line is shown. With no playlists, or no
     * imports, the first line says none was recorded.
     */
    fun getEpgStatusSummary(): String {
        val latestImport = PlaylistSettingsStore(this).let { store ->
            playlists.maxOfOrNull { store.getSettings(it.id).lastEpgSyncUnix }
        } ?: 0L
        val importStatus = if (latestImport > 0L) "Last successful EPG import ${formatTimestamp(latestImport)}" else "No successful EPG import recorded"
        val attemptStatus = epgSettings.prefs.getString("last_update_status", "Never updated") ?: "Never updated"
        return if (attemptStatus == importStatus) importStatus else "$importStatus\n$attemptStatus"
    }

    /**
     * Editor for an external logo source. A missing source returns to the list's add row.
     */
    fun showLogoSourceEditor(sourceId: String, focusKey: String) {
        val source = LogoSourceStore(this).findSourceById(sourceId)
        if (source == null) {
            showExternalLogoSources("extlogo:add")
            return
        }
        pendingCallback = SettingsHubArgumentAction(this, sourceId, 15)
        showPage(SettingsTab.MESSAGE, source.name)
        val layout = createPageLayout()
        val details = addTextRow(layout, "${source.url}\n${describeLogoIndex(this, source)}", null)
        // A flag shared with the refresh action, together with the details row it rewrites.
        val refreshToken = Ref.BooleanRef()
        addSettingRow(
            layout, "extlogoedit:refresh", "Refresh index now", "Re-download available logo names and URLs",
            action = ActionLambda2(refreshToken, details, source, this, layout, 10),
        )
        addSettingRow(layout, "extlogoedit:name", "Source name", source.name, action = SettingsHubArgumentAction(this, sourceId, 16))
        addSettingRow(layout, "extlogoedit:url", "Source URL", source.url, action = SettingsHubArgumentAction(this, sourceId, 17))
        addSettingRow(layout, "extlogoedit:delete", "Delete source", "Remove from this profile's logo sources", action = RemoveLogoSourceAction(this, source, sourceId))
        focusRow(focusKey)
    }

    /**
     * A rounded card whose stroke colour changes when selected.
     */
    fun createCardBackground(selected: Boolean): GradientDrawable = GradientDrawable().apply {
        cornerRadius = dpToPx(6).toFloat()
        setColor(Color.parseColor("#0A0D14"))
        setStroke(dpToPx(2), Color.parseColor(if (selected) "#00E5FF" else "#31434E"))
    }

    /**
     * List of external logo sources, read from the same JSON as the Appearance page. Each row
     * shows the URL host and the cached logo count from that source's cache file.
     */
    fun showExternalLogoSources(restoreFocusId: String?) {
        pendingCallback = { showAppearancePage() }
        showPage(SettingsTab.MESSAGE, "External logo sources")
        val layout = createPageLayout()
        addTextRow(layout, "Add GitHub repository/folder URLs (e.g. tv-logo/tv-logos), JSON manifests, or web logo directories. Sources sync across devices when cloud sync is enabled.", null)
        addSettingRow(layout, "extlogo:add", "Add logo source", "Add a GitHub repository, JSON manifest, or directory URL") { promptExternalLogoSource() }
        val json = applicationContext.getSharedPreferences("external_logo_sources", Context.MODE_PRIVATE).getString("sources_json", null) ?: ""
        var sources: Iterable<ExternalLogoSource> = emptyList()
        if (!json.isBlank()) {
            val element = runCatching { JsonParser.parseString(json) }.getOrNull()
            if (element != null && element.isJsonArray) {
                sources = IptvSettings.parseExternalLogoSources(element.asJsonArray)
            }
        }
        for (source in sources) {
            val host = runCatching { URI(source.url).host }.getOrNull() ?: ""
            val cached = LogoSourceLoader.readCacheStamp(LogoSourceLoader.cacheFileFor(this, source.url))
            // e.g. "<host> · 120 logos cached", or just "Not indexed yet" when the host is blank
            // and nothing is cached.
            val subtitle = buildString {
                if (!host.isBlank()) append(host)
                if (cached != null) {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append("${cached.entryCount} logos cached")
                } else {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append("Not indexed yet")
                }
            }
            addSettingRow(layout, "extlogo:${source.id}", source.name, subtitle) { showLogoSourceOptions(source) }
        }
        focusRow(restoreFocusId)
    }

    /**
     * Font settings per area. Each size row stores into appearanceSettings and marks settings
     * changed. The Settings size and bold rows stay disabled until Settings follow font changes.
     */
    fun showFontsPage(restoreFocusId: String?) {
        pendingCallback = { showAppearancePage() }
        showPage(SettingsTab.MULTI_CHOICE, "Fonts & text")
        val layout = createPageLayout()
        addTextRow(layout, "Customize font sizes and bold text independently for each area.",
            "Sections set to Default follow the Global font size.", true)
        addSectionHeader(layout, "Global")
        addFontSizeRow(layout, "fonts:global_size", "Global font size", true, false,
            { appearanceSettings.globalFontSize }) { size -> appearanceSettings.globalFontSize = size; onSettingsChanged() }
        addSectionHeader(layout, "Groups (Categories)")
        addSectionFontSizeRow(layout, "fonts:groups_size", "Groups font size",
            { appearanceSettings.groupsFontSize }) { size -> appearanceSettings.groupsFontSize = size; onSettingsChanged() }
        addToggleRow(layout, "fonts:groups_bold", "Bold group names",
            appearanceSettings.preferences.getBoolean("groups_font_bold", false), false) { bold ->
            appearanceSettings.preferences.edit().putBoolean("groups_font_bold", bold).apply()
            onSettingsChanged()
        }
        addSectionHeader(layout, "Channels")
        addSectionFontSizeRow(layout, "fonts:channels_size", "Channel name font size",
            { appearanceSettings.channelsFontSize }) { size -> appearanceSettings.channelsFontSize = size; onSettingsChanged() }
        addToggleRow(layout, "fonts:channels_bold", "Bold channel names",
            appearanceSettings.preferences.getBoolean("channels_font_bold", true), false) { bold ->
            appearanceSettings.preferences.edit().putBoolean("channels_font_bold", bold).apply()
            onSettingsChanged()
        }
        addSectionHeader(layout, "TV Guide (Programmes & Time Bar)")
        addSectionFontSizeRow(layout, "fonts:guide_size", "Guide font size",
            { appearanceSettings.guideFontSize }) { size -> appearanceSettings.guideFontSize = size; onSettingsChanged() }
        addToggleRow(layout, "fonts:guide_bold", "Bold guide text", appearanceSettings.isGuideFontBold(), false) { bold ->
            appearanceSettings.setGuideFontBold(bold)
            onSettingsChanged()
        }
        addSectionHeader(layout, "Settings")
        addToggleRow(layout, "fonts:settings_include", "Include Settings in font changes",
            appearanceSettings.preferences.getBoolean("apply_fonts_to_settings", false), false) { include ->
            appearanceSettings.preferences.edit().putBoolean("apply_fonts_to_settings", include).apply()
            onSettingsChanged()
            // Toggling the include switch rebuilds the page so the Settings rows switch between
            // live and disabled.
            showFontsPage("fonts:settings_include")
        }
        // The Settings size and bold rows only apply once Settings follow the font changes.
        if (appearanceSettings.preferences.getBoolean("apply_fonts_to_settings", false)) {
            addSectionFontSizeRow(layout, "fonts:settings_size", "Settings font size",
                { appearanceSettings.settingsFontSize }) { size -> appearanceSettings.settingsFontSize = size; onSettingsChanged() }
            addToggleRow(layout, "fonts:settings_bold", "Bold Settings text",
                appearanceSettings.preferences.getBoolean("settings_font_bold", false), false) { bold ->
                appearanceSettings.preferences.edit().putBoolean("settings_font_bold", bold).apply()
                onSettingsChanged()
            }
        } else {
            addSettingRow(layout, "fonts:settings_size", "Settings font size",
                "Enable 'Include Settings in font changes' above", false, action = null)
            addSettingRow(layout, "fonts:settings_bold", "Bold Settings text",
                "Enable 'Include Settings in font changes' above", false, action = null)
        }
        focusRow(restoreFocusId ?: "fonts:global_size")
    }

    /**
     * D-pad handling. Only key-down events are handled here; key-up events and presses with
     * nothing focused get the default handling.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        val focus = currentFocus ?: return super.dispatchKeyEvent(event)
        // Up/Down inside the tagged side menu keep the default focus handling.
        if (
            (event.keyCode == KeyEvent.KEYCODE_DPAD_UP || event.keyCode == KeyEvent.KEYCODE_DPAD_DOWN) &&
            generateSequence(focus) { it.parent as? View }.any { it.tag === EditorialMenuTag }
        ) {
            return super.dispatchKeyEvent(event)
        }
        when (event.keyCode) {
            // Up and Down move through focusableRows. moveFocus returns false on the choice list,
            // so the RecyclerView handles those keys itself there.
            KeyEvent.KEYCODE_DPAD_UP -> return moveFocus(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> return moveFocus(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Centre or Enter clicks the focused row. Focus on a non-clickable view falls
                // through to the default handling.
                if (focus.isClickable) { focus.performClick(); return true }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left goes back from anywhere except a text field, where it moves the cursor.
                if (focus !is EditText) { goBack(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Every page except main, account and about counts as a sub page.
     */
    fun isSubPage(): Boolean {
        val page = currentPage
        return page != SettingsTab.MAIN && page != SettingsTab.ACCOUNT && page != SettingsTab.ABOUT
    }

    fun showGeneralPage(restoreFocusId: String?) {
        // Restricted profiles must pass the parental gate unless a recent unlock is still valid.
        if (!ParentalControl(this).activePolicy().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.settingsUnlockedUntil
        ) {
            gatePage("parental", { showGeneralPage(restoreFocusId) }, { goBack() }, false)
            return
        }
        currentSection = "general"
        showPage(SettingsTab.GENERAL, "General")
        val layout = createPageLayout()
        addSectionHeader(layout, "Startup")
        // The startup group is null (default), "first", or a group key. Only a real key needs its
        // name loaded.
        val startupGroup = prefsManager.getStartupLiveGroup()
        val startupGroupRow = addSettingRow(layout, "general:startup_group", "Open Live TV group on startup",
            when {
                startupGroup == null -> "Default"
                startupGroup == "first" -> "First available Live TV group"
                else -> "Selected Live TV group"
            }) { showStartupGroupPicker() }
        if (startupGroup != null) {
            if (startupGroup != "first") {
                // The row first reads "Selected Live TV group"; the name replaces that subtitle
                // once the playlists have loaded.
                lifecycleScope.launch { showStartupGroupName(startupGroupRow, startupGroup) }
            }
            addToggleRow(layout, "general:startup_group_every_open", "Open startup group on every app open",
                prefsManager.isStartupLiveGroupEveryOpen(), false) { prefsManager.setStartupLiveGroupEveryOpen(it) }
        } else {
            addSettingRow(layout, "general:startup_group_every_open", "Open startup group on every app open",
                "Choose a startup group first") { showStartupGroupPicker() }
        }
        addToggleRow(layout, "general:auto_boot", "Auto-start app on boot",
            prefsManager.prefs.getBoolean("auto_start_on_boot", false), !hasPremium()) { enabled ->
            prefsManager.prefs.edit().putBoolean("auto_start_on_boot", enabled).apply()
            // Toggling auto-start rebuilds the page so the overlay permission row can appear or
            // go.
            showGeneralPage("general:auto_boot")
        }
        addToggleRow(layout, "general:auto_wake", "Auto-start on wake from sleep",
            prefsManager.prefs.getBoolean("auto_start_on_wake", false), !hasPremium()) { enabled ->
            prefsManager.prefs.edit().putBoolean("auto_start_on_wake", enabled).apply()
            showGeneralPage("general:auto_wake")
        }
        // Auto-start needs the overlay permission to bring the app to the front.
        if (prefsManager.prefs.getBoolean("auto_start_on_boot", false) ||
            prefsManager.prefs.getBoolean("auto_start_on_wake", false)
        ) {
            // The permission row is built only while an auto-start option is on and the overlay
            // permission is missing.
            if (!Settings.canDrawOverlays(this)) {
                addSettingRow(layout, "general:overlay_perm", "Allow display over other apps",
                    "Required by Android 10+ so Nimbra can open automatically on device boot or wake") {
                    openOverlayPermissionSettings()
                }
            }
        }
        addToggleRow(layout, "general:confirm_exit", "Confirm exit by second Back press",
            prefsManager.prefs.getBoolean("confirm_exit_by_back", false), false) { enabled ->
            prefsManager.prefs.edit().putBoolean("confirm_exit_by_back", enabled).apply()
        }
        addSectionHeader(layout, "Performance")
        addToggleRow(layout, "general:memory_saver", "Memory saver mode",
            getSharedPreferences("memory_saver", Context.MODE_PRIVATE).getBoolean("memory_saver_enabled", false), false) { enabled ->
            getSharedPreferences("memory_saver", Context.MODE_PRIVATE).edit().putBoolean("memory_saver_enabled", enabled).apply()
        }
        addTextRow(layout, "Recommended for 1\u20132 GB devices with large playlists",
            "Loads channel groups on demand instead of keeping full playlists in RAM, and releases cached catalogues when switching sections or under memory pressure. First-time group opens after a playlist refresh may take a moment longer.",
            true)
        addSectionHeader(layout, "Network and provider compatibility")
        val userAgent = playbackSettings.getDefaultUserAgent()
        addSettingRow(layout, "general:user_agent", "User-Agent",
            if (userAgent.isBlank()) "Default IPTV user-agent (IPTVSmartersPro)" else userAgent, pro = !hasPremium()) {
            editUserAgent()
        }
        val udpProxy = if (playbackSettings.getUdpProxyHost().isBlank()) {
            "Not configured"
        } else {
            "${playbackSettings.getUdpProxyHost()}:${playbackSettings.prefs.getInt("udp_proxy_port", 4022).coerceIn(1, 65535)}"
        }
        addSettingRow(layout, "general:udp_proxy", "UDP proxy", udpProxy, pro = !hasPremium()) { editUdpProxy() }
        addSectionHeader(layout, "Backup & restore")
        addSettingRow(layout, "general:export", "Backup data (Local or Google Drive)",
            "Choose scope (Account, Profiles or Device), secret encryption & destination", pro = !hasPremium()) {
            showBackupExport()
        }
        addSettingRow(layout, "general:import", "Restore data (Local or Google Drive)",
            "Preview backup contents, Merge or Replace, and restore safely", pro = !hasPremium()) {
            showBackupRestore()
        }
        addSettingRow(layout, "general:drive", "Google Drive backup connection", getGoogleDriveStatus(), pro = !hasPremium()) {
            showGoogleDrivePage(null, false)
        }
        addSettingRow(layout, "general:import_tivimate", "Transfer from TiviMate or Sparkle TV",
            "Import playlists and EPG sources from a .tmb or .bak backup file") { pickTiviMateBackup() }
        addTextRow(layout, "Portable & direct backups",
            "Backups are generated directly on this device or uploaded straight to your own Google Drive. Full channel catalogues, XMLTV guide caches and artwork caches are never copied into backups. Credentials and tokens are redacted by default unless protected with an AES-256 encryption passphrase.",
            true)
        focusRow(restoreFocusId)
    }

    /**
     * Reports RESULT_OK when anything changed, and closes without an animation.
     */
    override fun finish() {
        if (dirty) setResult(RESULT_OK)
        super.finish()
        overridePendingTransition(0, 0)
    }

    fun hasPremium(): Boolean = entitlementManager.isEntitlementValid()

    // Appearance choosers and toggles. Each one runs the shared case action that stores the
    // choice and refreshes the row (SettingsHubClickAction, SettingsToggleCallback,
    // SettingsPickerLambda).
    fun showThemeChooser(current: AppearanceSelection) = SettingsPickerLambda(this, current, 0).invoke()

    fun showDesignStyleChooser(current: AppearanceSelection) = SettingsPickerLambda(this, current, 1).invoke()

    fun showLogoBackgroundChooser(current: AppearanceSelection) = SettingsPickerLambda(this, current, 2).invoke()

    fun chooseLogosFolder(currentTreeUri: String) = SettingsHubClickAction(this, 25).invoke()

    fun clearLogosCache() = SettingsHubClickAction(this, 26).invoke()

    fun showSidebarSectionChooser() = SettingsHubClickAction(this, 27).invoke()

    fun showGroupSortChooser() = SettingsHubClickAction(this, 12).invoke()

    fun showChannelSortChooser() = SettingsHubClickAction(this, 13).invoke()

    fun showDedupChooser() = SettingsHubClickAction(this, 15).invoke()

    fun resetWatchTime() = SettingsHubClickAction(this, 16).invoke()

    fun chooseChannelNamePrefixes() = SettingsHubClickAction(this, 17).invoke()

    fun chooseChannelNameSuffixes() = SettingsHubClickAction(this, 18).invoke()

    fun adjustChannelNameScrollSpeed() = SettingsHubClickAction(this, 19).invoke()

    fun showClockModeChooser() = SettingsHubClickAction(this, 20).invoke()

    fun showPanelTimeoutChooser() = SettingsHubClickAction(this, 21).invoke()

    fun showFontAndSizingChooser() = SettingsHubClickAction(this, 22).invoke()

    fun showTransparencyChooser() = SettingsHubClickAction(this, 23).invoke()

    /**
     * Maps each category key to its SettingsToggleCallback case. Any other key, such as
     * show_all_channels, uses case 12.
     */
    fun changeGroupVisibility(key: String, visible: Boolean) {
        val caseIndex = when (key) {
            "show_all_playlists" -> 9
            "show_favourites" -> 10
            "show_recent" -> 11
            else -> 12
        }
        SettingsToggleCallback(this, caseIndex).invoke(visible)
    }

    fun changeGroupHighlight(on: Boolean) = SettingsToggleCallback(this, 13).invoke(on)

    fun changeFavouritesOrder(on: Boolean) = SettingsToggleCallback(this, 15).invoke(on)

    fun changeAutoplayState(on: Boolean) = SettingsToggleCallback(this, 16).invoke(on)

    fun changeChannelNumbersVisibility(on: Boolean) = SettingsToggleCallback(this, 17).invoke(on)

    fun changeChannelNamesVisibility(on: Boolean) = SettingsToggleCallback(this, 18).invoke(on)

    fun changeCatchupIconVisibility(on: Boolean) = SettingsToggleCallback(this, 19).invoke(on)

    fun changeChannelHighlight(on: Boolean) = SettingsToggleCallback(this, 20).invoke(on)

    fun changeChannelAnimations(on: Boolean) = SettingsToggleCallback(this, 21).invoke(on)

    fun changeRecentInPlayer(on: Boolean) = SettingsToggleCallback(this, 22).invoke(on)

    fun changeClockInPlayer(on: Boolean) = SettingsToggleCallback(this, 23).invoke(on)

    fun changeShowBlackOnSwitch(on: Boolean) = SettingsToggleCallback(this, 24).invoke(on)

    fun changeChannelZapPopup(on: Boolean) = SettingsToggleCallback(this, 25).invoke(on)

    fun changeOverlayTransportDefault(on: Boolean) = SettingsToggleCallback(this, 26).invoke(on)

    fun updateLogoMatchingMode(inexact: Boolean) = SettingsToggleCallback(this, 28).invoke(inexact)

    fun changeLogoMode(disabled: Boolean) {
        // Unlike the neighbouring helpers, this one writes the preference itself before marking
        // the change.
        appearanceSettings.preferences.edit { putBoolean("disable_guide_logos", disabled) }
        onSettingsChanged()
    }

    fun getClockModeLabel(): String = clockFormatLabel(this)

    fun getTransparencyLabel(): String = transparencyLabel(this)

    /** The panels timeout as its picker shows it; unlisted values read as the 4 second default. */
    fun formatDelayLabel(): String = when (playbackSettings.getPanelsTimeoutMs()) {
        1000 -> "1 second"
        2000 -> "2 seconds"
        8000 -> "8 seconds"
        15000 -> "15 seconds"
        else -> "4 seconds"
    }

    fun getLanguageLabel(options: List<Pair<String, Any?>>, store: AddonLayoutStore): String = languageLabelFor(options, store)

    fun showLanguageChooser(options: List<Pair<String, String>>, store: AddonLayoutStore) {
        // An unknown stored language preselects the first entry. A pick stores the code and
        // rebuilds Appearance on the language row.
        val current = options.indexOfFirst { it.second == store.appLanguage }
        showChoiceDialog("Language", options.map { it.first }, if (current >= 0) current else 0) { index ->
            store.appLanguage = options[index].second
            onSettingsChanged()
            showAppearanceSettings("appearance:language")
        }
    }

    // Playback pickers, served by SettingsHubCallback2 cases 13 to 24 and SubtitleAndBufferOptions.
    fun showExternalPlayerPicker() = SettingsHubCallback2(this, 13).invoke()

    fun showLiveRewindPicker() = SettingsHubCallback2(this, 14).invoke()

    fun showBufferSizePicker() = SettingsHubCallback2(this, 15).invoke()

    fun showCatchupPreBufferPicker() = SettingsHubCallback2(this, 16).invoke()

    fun showCatchupRewindCachePicker() = SettingsHubCallback2(this, 17).invoke()

    fun showAudioDecoderPicker() = SettingsHubCallback2(this, 18).invoke()

    fun showVideoDecoderPicker() = SettingsHubCallback2(this, 19).invoke()

    fun showAudioBoostPicker() = SettingsHubCallback2(this, 20).invoke()

    fun showAudioLanguagePicker() = SettingsHubCallback2(this, 21).invoke()

    fun showSubtitleLanguagePicker() = SettingsHubCallback2(this, 22).invoke()

    fun showVodSeekStepPicker() = SettingsHubCallback2(this, 23).invoke()

    fun showPingTestDialog() = SettingsHubCallback2(this, 24).invoke()

    fun showVodPreBufferPicker(store: AddonPlaybackStore) = SubtitleAndBufferOptions(5, store, this).invoke()

    fun showVodRewindCachePicker(store: AddonPlaybackStore) = SubtitleAndBufferOptions(6, store, this).invoke()

    fun bufferSizeLabel(ms: Int): String = durationLabel(ms)

    fun languageLabel(code: String): String = languageLabelForCode(code)

    // General page actions.
    fun showStartupGroupPicker() {
        // Loads the startup playlists in lifecycleScope, then opens the picker with no playlist
        // preselected.
        lifecycleScope.launch {
            showGroupPicker(loadStartupPlaylists(this@SettingsHubActivity), null)
        }
    }

    fun showStartupSettings() = showGeneralPage("general:startup_group")

    /** Shows the stored startup group's name on its row once the playlists are loaded. */
    suspend fun showStartupGroupName(row: LinearLayout, groupId: String) {
        // Returns quietly when the group is no longer among the loaded ones. The subtitle view is
        // the one addSettingRow stored under row_value_tag.
        val name = loadStartupPlaylists(this).flatMap { it.groups }.firstOrNull { it.id == groupId }?.name ?: return
        (row.getTag(R.fraction.row_value_tag) as? TextView)?.text = name
    }

    /** index is a position in the startup-group dialog: 0 and 1 are the fixed entries. */
    fun selectGroup(list: List<StartupPlaylist>, index: Int) = SettingsHubCallback(list, this, 20).invoke(index)

    fun editUserAgent() = SettingsActionCallback(this, 2).invoke()

    fun editUdpProxy() = SettingsActionCallback(this, 3).invoke()

    fun showBackupExport() = buildBackupSection(null)

    fun showBackupRestore() = showRestoreBackup(null)

    fun pickTiviMateBackup() = showImportDialog(this)

    fun openOverlayPermissionSettings() = openOverlayPermission()

    fun showAppearancePage() = showAppearanceSettings(null)

    fun editDriveClientId(state: DriveAuthStatus, store: DriveBackupStore, openedFromBackup: Boolean) =
        OAuthClientSetup(this, state, store, openedFromBackup).invoke()

    fun startDriveDeviceFlow(state: DriveAuthStatus, store: DriveBackupStore, openedFromBackup: Boolean) =
        OAuthClientSetup(state, this, store, openedFromBackup).invoke()

    fun pasteDriveAccessToken(store: DriveBackupStore, openedFromBackup: Boolean) =
        GoogleDriveAuthAction(this, store, openedFromBackup).invoke()

    fun disconnectDrive(store: DriveBackupStore, openedFromBackup: Boolean) =
        GoogleDriveAuthAction(store, this, openedFromBackup).invoke()

    fun addFontSizeRow(layout: LinearLayout, key: String, title: String, allowExtra: Boolean, allowAuto: Boolean, current: () -> String, action: (String) -> Unit) =
        showSizePicker(this, layout, key, title, allowExtra, allowAuto, current, action)

    fun addSectionFontSizeRow(layout: LinearLayout, key: String, title: String, current: () -> String, action: (String) -> Unit) =
        showSizePickerWithDefaults(this, layout, key, title, current, action, 0x10)

    // Shared page helpers.
    /**
     * A single-choice list on the SUB_CHOICE page; back returns to the calling page through
     * onBack, and picking a row calls onSelected with its position and closes the list.
     */
    fun showChoiceDialog(
        title: String,
        options: List<String>,
        selectedIndex: Int,
        onBack: (() -> Any?)? = null,
        headerView: View? = null,
        onFocused: ((Int) -> Any?)? = null,
        onSelected: (Int) -> Any?,
    ) = showChoiceList(title, options, selectedIndex, onBack, true, headerView, onFocused, true, onSelected)

    /** A one-field text page with a save row (see showInputValue). */
    fun showTextPrompt(title: String, label: String, value: String, saveLabel: String, onSave: (String) -> Any?, onBack: () -> Any?) =
        showInputValue(this, title, label, value, saveLabel, onSave, onBack, 64)

    /** The same text page with a hidden, secure field, used for PIN entry. */
    fun showPinDialog(title: String, label: String, value: String, saveLabel: String, onSave: (String) -> Any?, onBack: () -> Any?) =
        showInputValue(this, title, label, value, saveLabel, onSave, onBack, 0)

    fun isEpgUpdateRunning(): Boolean = EpgSyncWorker.isRunning()

    /** The recording settings (folder, pre- and post-roll) are kept by the recording store. */
    fun getSettingsRepository(): RecordingStore = recordingStore

    /** Reminder lead time, popup timeout, default action and wake flag live in ReminderPrefs. */
    fun getCatalogRepository(): ReminderPrefs = reminderPrefs

    fun getDatabase(): AppDatabase = database

    /** The page that adds one external logo source (SettingsHubActions case 18). */
    fun promptExternalLogoSource() = SettingsHubActions(this, 18).invoke()

    fun showLogoSourceOptions(source: ExternalLogoSource) = showLogoSourceEditor(source.id, "extlogoedit:refresh")

    /** Stores one switch and reports the change, as the settings toggles do. */
    fun putBooleanPref(prefs: SharedPreferences, key: String, value: Boolean) {
        // The value is written with apply, then the change is reported like every other toggle.
        prefs.edit().putBoolean(key, value).apply()
        onSettingsChanged()
    }

    /**
     * Drive connection page. Back goes to the backup export page when opened from there, else to
     * General on the Drive row.
     */
    fun showGoogleDrivePage(restoreFocusId: String?, openedFromBackup: Boolean) {
        val driveStore = DriveBackupStore(this)
        val state = driveStore.state()
        pendingCallback = { if (openedFromBackup) showBackupExport() else showGeneralPage("general:drive") }
        showPage(SettingsTab.MESSAGE, "Google Drive Connection")
        val layout = createPageLayout()
        addTextRow(layout, "User-owned Google Drive integration",
            "Nimbra connects directly from your device to Google Drive API v3 using your own Google OAuth credentials or access token. Backups never pass through Nimbra servers.",
            true)
        addTextRow(layout, "Status", getGoogleDriveStatus())
        val clientId = state.clientId
        addSettingRow(layout, "gdrive:client_id", "1. Set Google OAuth Client ID (TV & Limited Input)",
            if (clientId.isBlank()) "Tap to enter your Google Cloud OAuth Client ID" else clientId) {
            editDriveClientId(state, driveStore, openedFromBackup)
        }
        addSettingRow(layout, "gdrive:device_flow", "2. Pair via Google Device Code (Recommended for TV)",
            "Displays a code to enter at google.com/device") { startDriveDeviceFlow(state, driveStore, openedFromBackup) }
        addSettingRow(layout, "gdrive:token", "Alternative: Paste Direct OAuth Access Token",
            "For one-off backup or restore with a Bearer token") { pasteDriveAccessToken(driveStore, openedFromBackup) }
        // Disconnect is offered only while connected.
        if (state.connected) {
            addSettingRow(layout, "gdrive:disconnect", "Disconnect Google Drive",
                "Clear stored Google Drive tokens from this device") { disconnectDrive(driveStore, openedFromBackup) }
        }
        focusRow(restoreFocusId ?: "gdrive:client_id")
    }

    /**
     * Records a change: dirty for finish, RESULT_OK while the activity is still alive, and account
     * data marked dirty. A sync is requested only when sync is enabled.
     */
    fun onSettingsChanged() {
        dirty = true
        if (!isFinishing && !isDestroyed) {
            setResult(RESULT_OK)
        }
        AccountSyncManager.markDirty(null)
        if (prefsManager.isSyncEnabled()) {
            AccountSyncManager.requestSync(applicationContext)
        }
    }

    fun showMainSettings(section: String?) {
        // Fallback order is the argument, then the last focused main row, then currentSection.
        val sectionKey = section ?: defaultSectionKeys[SettingsTab.MAIN] ?: currentSection
        currentSection = sectionKey
        // Saved so the next launch reopens on this section.
        getSharedPreferences("settings_overlay_prefs", Context.MODE_PRIVATE).edit().putString("last_main_key", currentSection).apply()
        showPage(SettingsTab.MAIN, "Settings")
        val layout = createPageLayout()
        val policy = ParentalControl(this).activePolicy()
        val hasAccess = policy.canAccessSettings
        if (hasAccess && !hasPremium()) {
            // The premium offer is shown only to users who can open settings.
            addSettingRow(layout, "premium", "Unlock Streamora Premium", "Unlock unlimited playlists, recording, multiview, cloud sync & all settings", action = SettingsActionCallback(this, 16))
        }
        val sessionDevice = CastDiscoveryManager.getInstance(this)
        val activeDevice = sessionDevice.currentDevice
        // The casting remote row appears only during an active cast session with a known device.
        if (sessionDevice.hasActiveSession && activeDevice != null) {
            addSettingRow(layout, "cast_remote", "Casting Remote (${activeDevice.name})", "Control playback, volume and seeking on ${activeDevice.name}", action = SettingsActionCallback(this, 17))
        }
        addSectionHeader(layout, "Settings")
        val lockReason = "Restricted on this profile"
        addSettingRow(layout, "general", "General", if (hasAccess) "Startup, performance and backup" else lockReason, hasAccess, action = SettingsActionCallback(this, 18))
        val activeProfile = profileManager.getActiveProfile()
        val avatar = ProfileAvatars.avatarFor(this, activeProfile)
        addSettingRow(layout, "profiles", "Profiles ($activeProfile)", "Active: $activeProfile (${avatar.label}) • Create, switch and manage profiles", pro = !hasPremium(), action = SettingsActionCallback(this, 19))
        // Restricted profiles get a Sync now row to pull profiles and PIN settings. It is disabled
        // while cloud sync is off.
        if (!hasAccess) {
            val hasSync = prefsManager.isAccountWebSyncEnabled()
            val status = if (hasSync) {
                val stored = prefsManager.getLastAccountSyncStatus()
                if (stored.isBlank()) "Pull latest profiles and PIN settings from the web" else stored
            } else {
                "Disabled while cloud sync is off"
            }
            addSettingRow(layout, "sync", "Sync now", status, hasSync, action = SettingsActionCallback(this, 20))
        }
        val playlistHint = if (hasAccess) "Manage providers and playlist options" else lockReason
        addSettingRow(layout, "playlists", "Playlists", playlistHint, hasAccess, action = SettingsActionCallback(this, 21))
        // Access-disabled and PRO-tagged at once. A PRO row stays focusable even without access,
        // and its click shows the upsell.
        addSettingRow(layout, "custom_groups", "Custom groups", if (hasAccess) "Mix channels from any playlist and choose where they appear" else lockReason, hasAccess, !hasPremium(), SettingsActionCallback(this, 22))
        // A leanback or television feature flag counts as TV too.
        // The channel organiser is hidden on such devices.
        val uiModeManager = getSystemService("uimode") as? UiModeManager
        val isTvDevice = (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) || 
                (packageManager.hasSystemFeature("android.software.leanback") || 
                 packageManager.hasSystemFeature("android.hardware.type.television"))
        if (!isTvDevice) {
            addSettingRow(layout, "organiser", "Channel organiser", "Search, reorder, hide, favourites and guide assignments", hasAccess, !hasPremium(), SettingsActionCallback(this, 23))
        }
        addSettingRow(layout, "epg", "EPG", if (hasAccess) "Guide sources, refresh and storage" else lockReason, hasAccess, action = SettingsActionCallback(this, 24))
        addSettingRow(layout, "appearance", "Appearance", if (hasAccess) "Guide, groups, logos and layout" else lockReason, hasAccess, action = SettingsActionCallback(this, 7))
        addSettingRow(layout, "playback", "Playback", if (hasAccess) "Player, stream, decoder and network" else lockReason, hasAccess, action = SettingsActionCallback(this, 8))
        addSettingRow(layout, "addons", "Addons", if (hasAccess) "Manage community add-ons and VOD player settings" else lockReason, hasAccess, action = SettingsActionCallback(this, 9))
        addSettingRow(layout, "servers", "Media Servers", if (hasAccess) "Connect and manage Jellyfin, Plex and Emby servers" else lockReason, hasAccess, action = SettingsActionCallback(this, 10))
        addSettingRow(layout, "remote", "Remote control", if (hasAccess) "TV guide, player and seeking" else lockReason, hasAccess, action = SettingsActionCallback(this, 11))
        addSettingRow(layout, "parental", "Parental controls", if (hasAccess) "PIN and protected categories" else lockReason, hasAccess, !hasPremium(), SettingsActionCallback(this, 12))
        addSettingRow(layout, "other", "Other", if (hasAccess) "Search, reminders, recordings and VOD" else lockReason, hasAccess, action = SettingsActionCallback(this, 13))
        addSettingRow(layout, "account", "Account", if (hasAccess) "Sync, sign in and sign out" else lockReason, hasAccess, action = SettingsActionCallback(this, 14))
        addSettingRow(layout, "about", "About", "Version, app updates and project information", true, action = SettingsActionCallback(this, 15))
        // Without access, focus goes to the profiles row.
        val defaultKey = if (!hasAccess) "profiles" else currentSection
        focusRow(defaultKey)
    }

    /**
     * Moves focus by direction (-1 up, +1 down) through visible focusable rows. It returns false
     * only on the choice list, and consumes the key everywhere else, even at either end.
     */
    fun moveFocus(direction: Int): Boolean {
        if (currentPage == SettingsTab.SUB_CHOICE) return false
        val focusableViews = focusableRows.filter { it.visibility == View.VISIBLE && it.isShown && it.isFocusable }
        // With nothing focusable, the key is still consumed so focus does not jump elsewhere.
        if (focusableViews.isEmpty()) return true
        val focusedView = currentFocus
        val epgHeader = anchorView
        val scroll = scrollView
        // While anchorView holds focus, Down pages the scroller by the viewport height minus 48dp,
        // and Up does too until the anchor's position is reached. At 1000px height and density 2
        // each step is 904px.
        if (focusedView == epgHeader && epgHeader != null && scroll != null) {
            val headerTop = epgHeader.getTop() + (epgHeader.parent as View).getTop() - scroll.paddingTop
            val targetScroll = if (headerTop < 0) 0 else headerTop
            val step = scroll.height - dpToPx(48)
            val stepSize = if (step < 1) 1 else step
            if (direction > 0 || scroll.scrollY > targetScroll) {
                val max = scroll.getChildAt(0).height - scroll.height
                val maxScroll = if (max < 0) 0 else max
                val cap = if (targetScroll > maxScroll) maxScroll else targetScroll
                val newScroll = scroll.scrollY + direction * stepSize
                scroll.scrollTo(0, newScroll.coerceIn(cap, maxScroll))
                return true
            }
        }
        val currentIndex = focusableViews.indexOfFirst { it == focusedView }
        // Focus outside the list, such as the back button, moves to the first row.
        if (currentIndex < 0) {
            focusableViews.firstOrNull()?.requestFocus()
            return true
        }
        // Clamped at both ends, so Up on the first row keeps focus.
        val clamped = (currentIndex + direction).coerceIn(0, focusableViews.lastIndex)
        if (clamped != currentIndex) {
            val target = focusableViews[clamped]
            target.requestFocus()
            // Moving onto the anchor aligns its top with the scroller instead of centring it.
            if (target == epgHeader && scroll != null) {
                scroll.scrollTo(0, target.getTop() + (target.parent as View).getTop())
                return true
            }
            // Other targets are centred with a smooth scroll.
            scrollToCenter(target, true)
        }
        return true
    }

    /**
     * Back on the message page invokes onDismiss once.
     */
    fun showMessage(title: String, body: String, onDismiss: () -> Any?) {
        pendingCallback = onDismiss
        showPage(SettingsTab.MESSAGE, title)
        val layout = createPageLayout()
        addTextRow(layout, body, null)
        addSectionHeader(layout, "")
        addSettingRow(layout, "message:ok", "OK", null, action = SettingsActionCallback(this, 25))
        focusRow("message:ok")
    }

    /**
     * Other page: search, reminders, recording and VOD rows. Stored values are clamped before
     * display, e.g. a popup timeout of 2 shows "5s" and a default action of 7 shows "Dismiss".
     */
    fun showOtherSettings(focusKey: String?) {
        currentSection = "other"
        showPage(SettingsTab.OTHER, "Other")
        val layout = createPageLayout()
        addSectionHeader(layout, "Search")
        addToggleRow(layout, "other:voice", "Prefer voice search", appearanceSettings.preferences.getBoolean("prefer_voice_search", false), !hasPremium(), SettingsSwitchAction(this, 22))
        addToggleRow(layout, "other:history", "Show search history", appearanceSettings.preferences.getBoolean("show_search_history", true), !hasPremium(), SettingsSwitchAction(this, 23))
        addToggleRow(layout, "other:favourites_first", "Show favourite channels first", appearanceSettings.isFavouritesFirst(), !hasPremium(), SettingsSwitchAction(this, 24))
        addSettingRow(layout, "other:light_search", "Lighter search", describeSearchMode(this), action = SettingsHubCallback2(this, 2))
        addSectionHeader(layout, "Reminders")
        addSettingRow(layout, "other:remind_before", "Remind before programme starts", reminderLeadLabel(), pro = !hasPremium(), action = SettingsHubCallback2(this, 3))
        val reminderTimeout = getCatalogRepository().prefs.getInt("reminder_popup_timeout_seconds", 30).coerceIn(5, 300)
        addSettingRow(layout, "other:reminder_timeout", "Popup timeout", "${reminderTimeout}s", pro = !hasPremium(), action = SettingsHubCallback2(this, 4))
        val defaultAction = getCatalogRepository().prefs.getInt("reminder_default_action", 0).coerceIn(0, 2)
        val actionLabel = when (defaultAction) {
            1 -> "Watch later"
            2 -> "Dismiss"
            else -> "Watch"
        }
        addSettingRow(layout, "other:reminder_action", "Default reminder action", actionLabel, pro = !hasPremium(), action = SettingsHubCallback2(this, 5))
        addToggleRow(layout, "other:reminder_wake", "Wake from sleep for reminders", getCatalogRepository().prefs.getBoolean("reminder_wake_from_sleep", false), !hasPremium(), SettingsSwitchAction(this, 26))
        addSettingRow(layout, "other:reminder_clear", "Clear reminders", "${ReminderStore(this).getReminders().size} active", pro = !hasPremium(), action = SettingsHubCallback2(this, 6))
        addSectionHeader(layout, "Recording")
        // An empty recording folder reads as app storage.
        val folderUri = getSettingsRepository().prefs.getString("recording_folder_tree_uri", "") ?: ""
        val folderLabel = if (folderUri.isBlank()) "App storage (default)" else folderUri
        addSettingRow(layout, "other:recording_folder", "Recording folder", folderLabel, pro = !hasPremium(), action = SettingsHubArgumentAction(this, folderUri, 21))
        // Pre-roll is shown clamped to 0..15 minutes, with a default of 1.
        addSettingRow(layout, "other:recording_pre", "Start recording before programme start", "${getSettingsRepository().prefs.getInt("recording_pre_roll_minutes", 1).coerceIn(0, 15)} min", pro = !hasPremium(), action = SettingsActionCallback(this, 28))
        addSettingRow(layout, "other:recording_post", "Stop recording after programme end", "${getSettingsRepository().getPostRollMinutes()} min", pro = !hasPremium(), action = SettingsActionCallback(this, 29))
        addSettingRow(layout, "other:recordings", "Recordings", "${RecordingStore(this).loadRecordings().size} saved", pro = !hasPremium(), action = SettingsHubCallback2(this, 0))
        addSectionHeader(layout, "Video on demand")
        val streamSettings = AddonPlaybackStore(this)
        addToggleRow(layout, "other:autoplay", "Autoplay next episode", streamSettings.streamAutoPlayNextEpisodeEnabled, !hasPremium(), SubtitleSettingCallback(3, streamSettings, this))
        val trackerLabel = "Trakt, Simkl & MDBList (${profileManager.getActiveProfile()})"
        addSettingRow(layout, "other:tracking", trackerLabel, trackingStatusSummary(), action = SettingsHubCallback2(this, 1))
        focusRow(focusKey)
    }

    /**
     * Navigation is keyed on SettingsTab ordinals, so reordering or inserting SettingsTab constants changes
     * where back leads. Ordinal 0 is the root and closes the activity.
     */
    fun goBack() {
        // Pages are matched by their position in SettingsTab
        val ordinal = currentPage.ordinal
        // Ordinal 0 has no parent page, so back closes the activity.
        if (ordinal == 0) {
            finish()
            return
        }
        val map = defaultSectionKeys
        when (ordinal) {
            // Ordinals 16 and 3 return to the main menu, focusing the last main row or a fixed
            // fallback key.
            16 -> showMainSettings(map[SettingsTab.MAIN] ?: "about")
            3 -> showMainSettings(map[SettingsTab.MAIN] ?: "playlists")
            // Ordinal 4 returns to the playlist list, focusing the playlist in pendingGroupId when
            // set.
            4 -> {
                val input = pendingGroupId
                val lastKey = if (input != null) "playlist:$input" else null
                showPlaylists(lastKey ?: "playlist:add")
            }
            // Ordinal 5 reopens the playlist in pendingGroupId through OpenPlaylistDetail, or the
            // list when none is set.
            5 -> {
                val playlistId = pendingGroupId
                if (playlistId != null) {
                    lifecycleScope.launch { OpenPlaylistDetail(this@SettingsHubActivity, playlistId).openDetail() }
                    return
                }
                showPlaylists(null)
            }
            6 -> showPlaylists("playlist:reorder")
            // Ordinal 7 follows customGroupEditing: the playlists page when editing from there,
            // else the main menu.
            7 -> {
                if (customGroupEditing) {
                    showPlaylists("playlist:custom_groups")
                } else {
                    showMainSettings(map[SettingsTab.MAIN] ?: "custom_groups")
                }
            }
            // Ordinal 8 returns to the custom groups list focused on customGroup's row.
            8 -> {
                val group = customGroup
                showCustomGroups(if (group != null) "cg:${group.first}:${group.second}" else null)
            }
            18 -> showAbout(null)
            // Ordinal 19 first runs a choice list's confirmAction once. Otherwise it rebuilds the
            // page recorded in currentScreen on lastFocusKey.
            19 -> {
                val callback = confirmAction
                if (callback != null) {
                    confirmAction = null
                    callback.invoke()
                    return
                }
                when (currentScreen.ordinal) {
                    1 -> showDefaultEpgPage(lastFocusKey)
                    2 -> showAppearanceSettings(lastFocusKey)
                    3 -> showPlaylists(lastFocusKey)
                    4 -> {
                        val groupId = pendingGroupId
                        if (groupId != null) {
                            lifecycleScope.launch(block = PrimaryPlaylistOpenCoroutine(this, groupId))
                            return
                        }
                        showPlaylists(null)
                    }
                    // With no recorded playlist, this branch builds nothing.
                    5 -> {
                        val detailGroupId = pendingGroupId
                        if (detailGroupId != null) {
                            lifecycleScope.launch { PlaylistByIdLoadCoroutine(this@SettingsHubActivity, detailGroupId).run() }
                        }
                    }
                    6 -> showPlaylistReorder()
                    9 -> showGeneralPage(lastFocusKey)
                    10 -> showRemoteSettings(lastFocusKey)
                    11 -> buildPlaybackSection(lastFocusKey)
                    12 -> showAddonSettings(lastFocusKey)
                    13 -> showAccountSettings(lastFocusKey)
                    14 -> showParentalSettings(lastFocusKey)
                    15 -> showOtherSettings(lastFocusKey)
                    17 -> showProfiles(lastFocusKey)
                    else -> showMainSettings(currentSection)
                }
            }
            // Ordinals 20 to 23 run pendingCallback. Clearing it before the call lets that
            // callback set a new one for the page it opens.
            20, 21, 22, 23 -> {
                val callback = pendingCallback
                pendingCallback = null
                if (callback != null) {
                    (callback as Function0<*>).invoke()
                } else {
                    showMainSettings(currentSection)
                }
            }
            // Ordinal 24 leaves the PIN page. It clears the gate state and dirty, then runs
            // accessGrantedCallback, or closes the activity when none was stored.
            24 -> {
                accessDeniedCallback = null
                searchQuery = ""
                dirty = false
                val callback = accessGrantedCallback
                accessGrantedCallback = null
                if (callback != null) {
                    (callback as Function0<*>).invoke()
                    return
                }
                finish()
            }
            else -> showMainSettings(map[SettingsTab.MAIN] ?: currentSection)
        }
    }

    /**
     * Tries the overlay settings for this package, then the general overlay settings, then shows a
     * toast explaining where the option is.
     */
    fun openOverlayPermission() {
        try {
            startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:${getPackageName()}")))
        } catch (e: Exception) {
            try {
                startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
            } catch (f: Exception) {
                Toast.makeText(this, "Enable 'Display over other apps' for Streamora in Android Settings > Apps > Special app access.", Toast.LENGTH_LONG).show()
            }
        }
    }

    fun showParentalSettings(focusKey: String?) {
        // With a PIN set, the page goes through gatePage unless IptvSettings.lastWriteMillis is
        // still ahead of elapsedRealtime.
        val needsPin = parentalPrefs.hasPin() && SystemClock.elapsedRealtime() >= IptvSettings.lastWriteMillis
        if (needsPin) {
            gatePage("parental", SettingsHubArgumentAction(this, focusKey, 22), SettingsHubCallback2(this, 7), false)
            return
        }
        currentSection = "parental"
        showPage(SettingsTab.PARENTAL, "Parental controls")
        val layout = createPageLayout()
        addSectionHeader(layout, "Profiles")
        for (profile in profileManager.getProfiles()) {
            addSettingRow(layout, "parental:profile:$profile", profile, "Content, sources, age limits and switching", action = SettingsHubArgumentAction(this, profile, 23))
        }
        addSectionHeader(layout, "PIN")
        addSettingRow(layout, "parental:set_pin", if (parentalPrefs.hasPin()) "Change PIN" else "Set PIN", "Four digit PIN", action = SettingsHubCallback2(this, 8))
        // PIN input method 0 is the picker; any other value is the keyboard.
        val pinInputLabel = if (parentalPrefs.lockPrefs.getInt("pin_input_method", 0) == 0) "Picker" else "Keyboard"
        addSettingRow(layout, "parental:pin_method", "PIN input method", pinInputLabel, action = SettingsHubCallback2(this, 9))
        addToggleRow(layout, "parental:pin_unlock", "Do not require PIN after unlocking", parentalPrefs.lockPrefs.getBoolean("unlock_all_session", false), false, SettingsToggleHandler(this, 0))
        addSectionHeader(layout, "Require PIN for")
        addToggleRow(layout, "parental:settings", "Settings", parentalPrefs.lockPrefs.getBoolean("require_pin_settings", false), false, SettingsToggleHandler(this, 1))
        addToggleRow(layout, "parental:playlists", "Playlists", parentalPrefs.lockPrefs.getBoolean("require_pin_playlists", false), false, SettingsToggleHandler(this, 2))
        addToggleRow(layout, "parental:epg", "EPG", parentalPrefs.lockPrefs.getBoolean("require_pin_epg", false), false, SettingsToggleHandler(this, 3))
        addToggleRow(layout, "parental:channels", "Channel options", parentalPrefs.lockPrefs.getBoolean("require_pin_channel_options", false), false, SettingsSwitchAction(this, 27))
        addToggleRow(layout, "parental:groups", "Group options", parentalPrefs.lockPrefs.getBoolean("require_pin_group_options", false), false, SettingsSwitchAction(this, 28))
        addSectionHeader(layout, "Live TV groups")
        // The Live TV group rows are filled later by GroupControlsLoader into this empty
        // container, after focus was already requested.
        val groupsLayout = LinearLayout(this)
                groupsLayout.orientation = LinearLayout.VERTICAL
        layout.addView(groupsLayout, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        focusRow(focusKey)
        lifecycleScope.launch(block = GroupControlsLoader(this, groupsLayout))
    }

    /**
     * The timeout as its picker shows it; unlisted values read as the 4 second default.
     */
    fun timeoutLabel(): String = when (playbackSettings.getTimeoutMs()) {
        1000 -> "1 second"
        2000 -> "2 seconds"
        8000 -> "8 seconds"
        15000 -> "15 seconds"
        else -> "4 seconds"
    }

    /**
     * Playback page; the parameter is only the focus key. Background, swipe and rotation sections
     * appear only on non-TV devices, and rotation only on phones.
     */
    fun buildPlaybackSection(statusFilter: String?) {
        currentSection = "playback"
        showPage(SettingsTab.PLAYBACK, "Playback")
        val layout = createPageLayout()
        addSectionHeader(layout, "Startup and resume")
        addToggleRow(layout, navKey = "playback:resume_on_reopen", title = "Resume last channel on reopen", checked = prefsManager.isResumeLastChannelOnOpen(), proLocked = false, onToggle = SettingsToggleHandler(this, 10))
        addToggleRow(layout, navKey = "playback:fullscreen_on_open", title = "Open fullscreen player on reopen", checked = prefsManager.isOpenFullscreenOnAppOpen(), proLocked = false) { on -> prefsManager.setOpenFullscreenOnAppOpen(on) }
        addSectionHeader(layout, "Picture-in-Picture & Background")
        addToggleRow(layout, navKey = "playback:pip", title = "Picture-in-Picture", checked = prefsManager.prefs.getBoolean("playback_pip_on_home", true), proLocked = !hasPremium()) { on -> prefsManager.prefs.edit { putBoolean("playback_pip_on_home", on) } }
        addToggleRow(layout, navKey = "playback:pip_preview", title = "Picture-in-Picture from preview player", checked = prefsManager.prefs.getBoolean("playback_pip_from_preview", false), proLocked = !hasPremium()) { on -> prefsManager.prefs.edit { putBoolean("playback_pip_from_preview", on) } }
        if (DisplayHelper.isNotTelevision(this)) {
            addToggleRow(layout, navKey = "playback:background_mobile", title = "Background playback", checked = prefsManager.prefs.getBoolean("playback_background_mobile", false), proLocked = !hasPremium()) { on -> prefsManager.prefs.edit { putBoolean("playback_background_mobile", on) } }
            addToggleRow(layout, navKey = "playback:continue_search", title = "Continue playback in Search", checked = prefsManager.prefs.getBoolean("playback_continue_in_search", false), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_continue_in_search", on) } }
        }
        if (DisplayHelper.isNotTelevision(this)) {
            addSectionHeader(layout, "Swipe controls")
            addToggleRow(layout, navKey = "playback:swipes", title = "Enable swipe controls", checked = prefsManager.prefs.getBoolean("playback_swipe_controls", true), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_controls", on) } }
            addToggleRow(layout, navKey = "playback:swipe_channels", title = "Swipe to change channel", checked = prefsManager.prefs.getBoolean("playback_swipe_channels", false), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_channels", on) } }
            addToggleRow(layout, navKey = "playback:swipe_brightness_volume", title = "Swipe to change brightness and volume", checked = prefsManager.prefs.getBoolean("playback_swipe_brightness_volume", true), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("playback_swipe_brightness_volume", on) } }
            if (!DisplayHelper.isTablet(this)) {
                addSectionHeader(layout, "Screen rotation")
                addToggleRow(layout, navKey = "playback:auto_rotate_preview", title = "Auto-rotate preview to fullscreen", checked = prefsManager.prefs.getBoolean("mobile_auto_rotate_preview", true), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("mobile_auto_rotate_preview", on) } }
                addToggleRow(layout, navKey = "playback:auto_rotate_exit_portrait", title = "Auto-rotate back to portrait", checked = prefsManager.prefs.getBoolean("mobile_auto_rotate_exit_to_portrait", false), proLocked = false) { on -> prefsManager.prefs.edit { putBoolean("mobile_auto_rotate_exit_to_portrait", on) } }
                addTextRow(layout,
                    "When system auto-rotate is enabled on your phone, turning horizontal while a Live TV preview is open enters fullscreen automatically. Optionally turn back upright to return to preview.", null, true)
            }
        }
        addSectionHeader(layout, "Player")
        val extMode = playbackSettings.getExternalPlayerMode()
        // External player mode 1 is Yes, 2 is VOD only, anything else is No.
        val extLabel = when (extMode) {
            1 -> "Yes"
            2 -> "VOD only"
            else -> "No"
        }
        addSettingRow(layout, "playback:external_player", "Use external player", extLabel, pro = !hasPremium()) { showExternalPlayerPicker() }
        addToggleRow(layout, "playback:diagnostics", "Show stream diagnostics", playbackSettings.isShowDiagnosticsOverlay(), proLocked = false) { on -> playbackSettings.setShowDiagnosticsOverlay(on) }
        addToggleRow(layout, "playback:always_clock", "Always show clock in player", appearanceSettings.isClockAlwaysShownInPlayer(), proLocked = false) { on -> appearanceSettings.setClockAlwaysShownInPlayer(on) }
        addSectionHeader(layout, "Buffer")
        val rewindSecs = playbackSettings.getLiveRewindSeconds()
        // 0 seconds reads as Off.
        val rewindLabel = if (rewindSecs == 0) "Off" else "$rewindSecs seconds"
        addSettingRow(layout, "playback:rewind", "Recent live rewind", rewindLabel, pro = !hasPremium()) { showLiveRewindPicker() }
        addTextRow(layout,
            "Rewind keeps compressed live data in memory, with a device-aware size limit. " +
            "High-bitrate feeds may have a shorter window. It clears on channel changes and app closure; no recording is saved.", null, true)
        val bufLabel = bufferSizeLabel(playbackSettings.getBufferSizeMs())
        addSettingRow(layout, "playback:buffer", "Buffer size", bufLabel, pro = !hasPremium()) { showBufferSizePicker() }
        addTextRow(layout, "Restart Nuvexa to apply a new Live TV buffer size.", null, true)

        val vodStore = AddonPlaybackStore(this)
        val vodLookaheadSecs = vodStore.vodLookaheadSeconds
        val vodLookaheadLabel = formatIntervalWithNinetyOptionDefault(vodLookaheadSecs)
        addSettingRow(layout, "playback:vod_lookahead", "VOD / Addon lookahead buffer",
            vodLookaheadLabel, pro = !hasPremium()) { showVodPreBufferPicker(vodStore) }

        val vodRewindCacheSecs = vodStore.vodRewindCacheSeconds
        val vodRewindCacheLabel = formatIntervalOrOff(vodRewindCacheSecs)
        addSettingRow(layout, "playback:vod_rewind_cache", "VOD / Addon rewind memory cache",
            vodRewindCacheLabel, pro = !hasPremium()) { showVodRewindCachePicker(vodStore) }

        addTextRow(layout,
            "VOD / Addon lookahead buffer controls how far ahead movies, series, addons, " +
            "and server streams are downloaded. Rewind memory cache keeps 15–30s (or a " +
            "custom amount) in memory for instant rewinding.", null, true)

        val catchupBufSecs = playbackSettings.getCatchupLookaheadSeconds()
        val catchupBufLabel = formatIntervalWithNinetyDefault(catchupBufSecs)
        addSettingRow(layout, "playback:catchup_lookahead", "Catch-up lookahead buffer (post-buffer)",
            catchupBufLabel, pro = !hasPremium()) { showCatchupPreBufferPicker() }

        // The catch-up rewind cache defaults to 30 and is clamped to 0..120, so 200 shows as 120
        // seconds.
        val catchupRewindCacheSecs = playbackSettings.prefs.getInt("catchup_rewind_cache_seconds", 30).coerceIn(0, 120)
        val catchupRewindCacheLabel = formatIntervalWithThirtyDefault(catchupRewindCacheSecs)
        addSettingRow(layout, "playback:catchup_rewind_cache", "Catch-up rewind memory cache (pre-buffer)",
            catchupRewindCacheLabel, pro = !hasPremium()) { showCatchupRewindCachePicker() }

        addTextRow(layout,
            "Catch-up lookahead (post-buffer) controls how far ahead catch-up / timeshift TV programmes " +
            "are buffered. Catch-up rewind cache (pre-buffer) keeps recently watched seconds in " +
            "memory for instant backward seeking.", null, true)

        addToggleRow(layout, "playback:format", "Prefer HLS over MPEG-TS", playbackSettings.isPreferHlsStreamFormat(), proLocked = !hasPremium()) { on -> playbackSettings.setPreferHlsStreamFormat(on) }
        addSectionHeader(layout, "Decoders")
        addSettingRow(layout, "playback:audio_decoder", "Audio decoder", if (playbackSettings.isPreferSoftwareAudioDecoder()) "Software" else "Hardware", pro = !hasPremium()) { showAudioDecoderPicker() }
        addSettingRow(layout, "playback:video_decoder", "Video decoder", if (playbackSettings.prefs.getBoolean("prefer_software_video_decoder", false)) "Software" else "Hardware", pro = !hasPremium()) { showVideoDecoderPicker() }
        addToggleRow(layout, "playback:hevc", "Prefer hardware HEVC decoding", playbackSettings.prefs.getBoolean("prefer_hardware_hevc", true), proLocked = !hasPremium()) { on -> playbackSettings.prefs.edit { putBoolean("prefer_hardware_hevc", on) } }
        addSectionHeader(layout, "Frame rate and display")
        addToggleRow(layout, "playback:afr_vod", "Auto frame rate for VOD", playbackSettings.prefs.getBoolean("afr_enabled", false), proLocked = false) { on -> playbackSettings.prefs.edit { putBoolean("afr_enabled", on) } }
        addToggleRow(layout, "playback:afr_tv", "Auto frame rate for TV", playbackSettings.prefs.getBoolean("afr_enabled_live", false), proLocked = false) { on -> playbackSettings.prefs.edit { putBoolean("afr_enabled_live", on) } }
        addSectionHeader(layout, "Audio")
        addToggleRow(layout, "playback:surround", "Select surround audio track by default", playbackSettings.isPreferSurroundAudio(), proLocked = !hasPremium()) { on -> playbackSettings.setPreferSurroundAudio(on) }
        addToggleRow(layout, "playback:passthrough", "Audio passthrough", playbackSettings.isAudioPassthrough(), proLocked = !hasPremium()) { on -> playbackSettings.setAudioPassthrough(on) }
        val boostLevels = VolumeAudioProcessor.presetLevels
        // With passthrough on, the boost label adds that only PCM audio is boosted.
        val boostLabel = "${AppHelpers.formatGainLabel(playbackSettings.getAudioBoostDb())}${if (playbackSettings.isAudioPassthrough()) " • PCM only (disable Passthrough for surround)" else ""}"
        addSettingRow(layout, "playback:audio_boost", "Audio boost", boostLabel, pro = !hasPremium()) { showAudioBoostPicker() }
        addSettingRow(layout, "playback:audio_preferences", "Audio track language", languageLabel(playbackSettings.prefs.getString("preferred_audio_language", "").orEmpty()), pro = !hasPremium()) { showAudioLanguagePicker() }
        addSectionHeader(layout, "Subtitles")
        addSettingRow(layout, "playback:subtitles", "Subtitle language", languageLabel(playbackSettings.getPreferredSubtitleLanguage()), pro = !hasPremium()) { showSubtitleLanguagePicker() }
        addToggleRow(layout, "playback:subtitles_default", "Show subtitles automatically", playbackSettings.isShowSubtitlesByDefault(), proLocked = !hasPremium()) { on -> playbackSettings.setShowSubtitlesByDefault(on) }

        // currentPage is PLAYBACK here, so the subtitle style rows are added.
        addSubtitleSettings(layout)

        addSectionHeader(layout, "Seeking")
        addDurationRow(layout, "playback:skip_steps", "Skip steps", SelectorFunctions.seekStepLabel)
        addSettingRow(layout, "playback:vod_skip_steps", "VOD seek step", "${playbackSettings.getVodSeekStepSeconds()}s", pro = !hasPremium()) { showVodSeekStepPicker() }
        addSectionHeader(layout, "Network")
        addSettingRow(layout, "playback:ping", "Network ping test", "Test connectivity to a host", pro = !hasPremium()) { showPingTestDialog() }
        focusRow(statusFilter)
    }

    /** Apply current theme's background colours to the root elements. */
    fun applyThemeColors() {
        // Non-TV devices paint the root and the content view's first child with the mobile card
        // colour; TV paints only the root. Each colour falls back to a fixed value when the theme
        // attribute is unresolved.
        val isTelevision = (getSystemService(UI_MODE_SERVICE) as? UiModeManager)
            ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } == true
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        if (!isTelevision) {
            val bg = AppearanceHelper.resolveThemeColor(this, R.attr.colorMobileCardBg, 0xFF0B0E11.toInt())
            findViewById<View>(R.id.settingsRoot).setBackgroundColor(bg)
            (findViewById<ViewGroup>(android.R.id.content)).getChildAt(0).setBackgroundColor(bg)
        } else {
            val tvBg = AppearanceHelper.resolveThemeColor(this, R.attr.colorAppBg, 0xF2090D16.toInt())
            findViewById<View>(R.id.settingsRoot).setBackgroundColor(tvBg)
        }

        findViewById<View>(R.id.headerBar).setBackgroundColor(AppearanceHelper.resolveThemeColor(this, R.attr.colorCardFocus, 0xFF090D16.toInt()))
        val backView: View = findViewById(R.id.settingsBackButton)
        AppearanceHelper.setViewBackgroundRes(backView, R.drawable.bg_settings_back_button)
    }

    /**
     * Order matters: the theme is set before super.onCreate and the layout, views are looked up
     * after setContentView, and stores exist before any page is built. It then registers
     * observers, listeners and the refresh receiver, and opens the first page.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        // A transparent, undimmed window and no opening animation.
        window.setBackgroundDrawableResource(android.R.color.transparent)
        window.setDimAmount(0f)
        overridePendingTransition(0, 0)
        setContentView(R.layout.activity_binge_settings_hub)
        applyThemeColors()
        applyTabletLayout()
        headerTitle = findViewById(R.id.settingsHeaderTitle)
        backButton = findViewById(R.id.settingsBackButton)
        // On phones and tablets the back button takes D-pad focus but not touch focus.
        if (DisplayHelper.isNotTelevision(this)) {
            backButton.isFocusable = true
            backButton.isFocusableInTouchMode = false
        }
        pageContainer = findViewById(R.id.settingsPageContainer)
        profileManager = ProfileRepository(this)
        backupManager = BackupManager(this)
        appearanceSettings = AppearanceSettings(this)
        epgSettings = EpgSettingsStore(this)
        val workLive = WorkManager.getInstance(this)
            .getWorkInfosByTagLiveData(EpgSyncWorker::class.java.name)
        // Changes in the EPG work status are passed to SettingsToggleCallback case 3.
        workLive.observe(this, FunctionObserverAdapter(1) { SettingsToggleCallback(this, 3).invoke(it) })
        val epgRefreshPrefsListener = PrefsChangeListener { SettingsHubAction3(this, 9).invoke() }
        epgSettings.prefs.registerOnSharedPreferenceChangeListener(epgRefreshPrefsListener)
        epgCancelObserver = DispatchAction(epgSettings, 25, epgRefreshPrefsListener)
        cancelObserver = epgCancelObserver
        playbackSettings = PlaybackSettingsStore(this)
        parentalPrefs = ParentalPinStore(this)
        prefsManager = AccountPrefs(this)
        playlistSettings = PlaylistSettingsStore(this)
        // The account page's status row listens on this file.
        getSharedPreferences("iptv_player_prefs", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onPageSelected)

        // The section left last time is opened again ("general" the first time).
        currentSection = getSharedPreferences("settings_overlay_prefs", Context.MODE_PRIVATE).getString("last_main_key", null) ?: "general"
        backButton.setOnClickListener(TargetClickDispatcher(20, this))
        if (DisplayHelper.isNotTelevision(this)) {
            // System back goes through BackPressHandler only on non-TV devices; TV uses
            // onBackPressed and dispatchKeyEvent.
            onBackPressedDispatcher.addCallback(this, BackPressHandler(11, this))
        }
        getDatabase().playlistDao().observeAll().observe(this, FunctionObserverAdapter(1) { SettingsToggleCallback(this, 2).invoke(it) })
        // The receiver is not exported, so only broadcasts from inside the app reach it.
        ContextCompat.registerReceiver(this,
            refreshTask,
            IntentFilter("tv.mitalin.iptv.action.PLAYLIST_REFRESH_COMPLETE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Restricted profiles start on the main page focused on profiles. Intent extras can open
        // Addons or Other directly. Otherwise the last main section opens.
        if (!ParentalControl(this).activePolicy().canAccessSettings) { showMainSettings("profiles"); return }
        val startAddons = intent?.getBooleanExtra("extra_open_addons", false) ?: false
        if (startAddons) { showAddonSettings(null); return }
        val startOther = intent?.getBooleanExtra("extra_open_other", false) ?: false
        if (startOther) { showOtherSettings("other:recording_folder"); return }
        showMainSettings(currentSection)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val isTelevision = (getSystemService(UI_MODE_SERVICE) as? UiModeManager)
            ?.let { it.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION } == true
            || packageManager.hasSystemFeature("android.software.leanback")
            || packageManager.hasSystemFeature("android.hardware.type.television")
        // The tablet layout is re-applied after a rotation or resize on non-TV devices.
        if (!isTelevision) {
            applyTabletLayout()
        }
    }

    override fun onBackPressed() = goBack()

    /**
     * Runs the page cleanup and the EPG listener cleanup, then removes the player preferences
     * listener and the receiver, ignoring failures.
     */
    override fun onDestroy() {
        appSettings?.invoke()
        cancelObserver?.invoke()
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
        // Only the main page is rebuilt, so its subtitles reflect changes made elsewhere; sub
        // pages stay as they are.
        if (currentPage == SettingsTab.MAIN) {
            showMainSettings(currentSection)
        }
    }

    /**
     * Writes the detail page's sync line for pendingGroupId, and returns when either is missing.
     * Order: updating, the web console limit messages, stored per-type attempt lines, failure
     * text, last refresh time, none recorded.
     */
    fun updateLastRefreshText() {
        val view = detailSubtitleView ?: return
        val playlistId = pendingGroupId ?: return
        val settings = playlistSettings.loadSettings(playlistId)
        val prefs = applicationContext.getSharedPreferences("playlist_refresh_attempts", Context.MODE_PRIVATE)
        val prefix = "${playlistId}_"
        val status = settings.lastRefreshStatusText
        view.text = when {
            selectedPlaylistIds.contains(playlistId) || status.startsWith("Updating") -> "Updating playlist..."
            status == "Ready on this device (Web Console limit reached)"
                || status == "Ready on this device (exceeds Web Console limit)" -> status
            // Builds lines like "<headline>" then "Live · <value>" from keys prefixed with the
            // playlist id, skipping types with no value.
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

    /**
     * Summary line on the playlists page across visible playlists.
     */
    fun updatePlaylistStatus() {
        val view = titleView ?: return
        val visiblePlaylists = profileManager.getVisibleOrGlobalPlaylists(playlists)
        // loadSettings re-reads the stored settings, so the latest refresh status is shown.
        val settings = visiblePlaylists.map { playlist ->
            playlistSettings.loadSettings(playlist.id)
        }
        val anyRefreshing = settings.any { it.lastRefreshStatusText.startsWith("Updating") }
        val failedStatus = settings.map { it.lastRefreshStatusText }.firstOrNull {
            it.startsWith("Failed") || it == "Catalogue refresh incomplete" || it.startsWith("Previous playlist refresh")
        }
        // Takes the newest refresh time among the visible playlists. With no visible playlists it is 0,
        // which falls through to the "no refresh recorded" text.
        val latestSync = settings.maxOfOrNull { it.lastRefreshUnix } ?: 0L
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

    /**
     * Returns a human-readable label describing alert lead time for the settings UI.
     */
    fun reminderLeadLabel(): String {
        // Stored minutes are clamped to 0..60. Listed values get fixed texts; others such as 10
        // read "10 minutes before", and 90 reads as 60.
        return when (getCatalogRepository().prefs.getInt("reminder_lead_minutes", 5).coerceIn(0, 60)) {
            0 -> "At start time"
            1 -> "1 minute before"
            5 -> "5 minutes before"
            15 -> "15 minutes before"
            30 -> "30 minutes before"
            else -> "${getCatalogRepository().prefs.getInt("reminder_lead_minutes", 5).coerceIn(0, 60)} minutes before"
        }
    }

    /**
     * Focuses the first focusable row by looking its key back up.
     */
    fun reselectCurrentPage() {
        val selectedView = focusableRows.firstOrNull()
        val selectedKey = if (selectedView != null) navViewsByKey.entries.firstOrNull { it.value === selectedView }?.key else null
        focusRow(selectedKey)
    }

    fun runPlaylistAction(playlist: PlaylistEntity, action: String) {
        // The channels are managed per group: the cached groups of the playlist are offered first,
        // and the chosen group opens its channel page.
        val groups = CatalogueCache(this).getCategories(playlist.id).orEmpty()
        // Without cached groups, a message asks for an update first and returns to the channels
        // row.
        if (groups.isEmpty()) {
            showMessage(playlist.label, "Update the playlist to load its groups first.", { showPlaylistDetail(playlist, "detail:${playlist.id}:channels") })
            return
        }
        val handler = GroupSettingsStore(this)
        val labels = groups.map { handler.getDisplayName(playlist.id, it.categoryId, it.categoryName) }
        // The group's category id is passed as both name and id, and action is passed on as the
        // channel filter.
        showChoiceDialog("Manage channels", labels, 0, { showPlaylistDetail(playlist, "detail:${playlist.id}:channels") }) { index ->
            refreshPlaylist(playlist, groups[index].categoryId, groups[index].categoryId, labels[index], action)
        }
    }

    fun focusRow(selectedKey: String?) {
        val navViews = navViewsByKey
        val focusRows = focusableRows
        // A null key resolves to the first focusable row's key.
        val index = selectedKey ?: focusRows.firstOrNull()?.let { selectedView -> navViews.entries.firstOrNull { it.value === selectedView }?.key }
        val pageIndex = currentPageIndex
        // An unknown key also falls back to the first focusable row.
        val targetView = index?.let { navViews[it] } ?: focusRows.firstOrNull()
        pageContainer.post {
            // A page built after this call has its own focus request, so only the page that made
            // this one takes the focus.
            if (pageIndex == currentPageIndex) targetView?.requestFocus()
        }
    }

    /** The dialog open over the page (the PIN challenge, a custom group editor); null when none. */
    var pinChallengeDialog: Dialog? = null

    /** Starts the account's Trakt sync once Trakt is linked across devices (the Trakt page). */
    inner class TraktSyncCoordinator {
        fun onTraktConnected(profileId: String) {
            // The sync runs for the signed-in account, which covers this profile.
            val session = AccountSessionStore(this@SettingsHubActivity).readSession() ?: return
            // Returns early without a session; otherwise the sync is started with the session
            // token.
            TraktSync(this@SettingsHubActivity, session.token, false)
        }
    }

    val traktSyncCoordinator = TraktSyncCoordinator()

    /** The scrollable diagnostic log of the About page on TV; null elsewhere. */
    var diagnosticLogView: View? = null

    /** Closes the dialog open over the page, if any. */
    fun dismissDialog() {
        // Clears the reference so a later call does nothing.
        pinChallengeDialog?.dismiss()
        pinChallengeDialog = null
    }

    /** Back from a custom group's dialog: reopens the group's page on [focusKey]. */
    fun closeAndReset(playlistId: Long, groupId: String, focusKey: String) {
        showCustomGroupDetail(this, playlistId, groupId, focusKey)
    }

    /**
     * Saves a playlist checked in the add-playlist dialog: stores it, links it to the active
     * profile and queues its first refresh; [onDone] runs once that refresh has ended.
     */
    fun commitPlaylist(entity: PlaylistEntity, includeLive: Boolean, includeVod: Boolean, parsed: ParseResult?, onDone: () -> Unit) {
        lifecycleScope.launch(block = PlaylistAddCoroutine(this, entity, includeLive, includeVod, parsed, applicationContext, onDone))
    }

    /** Rebuilds the playlists page after a refresh ended, keeping the focused row. */
    fun refreshPlaylists() {
        // Keeps whichever row has focus; with none, showPlaylists' default add row is used.
        showPlaylists(navViewsByKey.entries.firstOrNull { it.value.hasFocus() }?.key)
    }

    /** Rebuilds the parental page after a Live TV group was locked or unlocked. */
    fun refreshParentalCategories() {
        showParentalSettings(null)
    }

    fun showPlaylistDetail(playlist: PlaylistEntity, extras: String?) {
        // pendingGroupId is set first so goBack and the status updater know which playlist is
        // open. extras is the focus key.
        pendingGroupId = playlist.id; showPage(SettingsTab.PLAYLIST_DETAIL, playlist.label)
        val page = createPageLayout()
        val settings = playlistSettings.loadSettings(playlist.id)
        val playlistDao = getDatabase().playlistDao()
        addSectionHeader(page, "Playlist")
        // The enable switch writes a copy of the entity with isActive changed, in lifecycleScope.
        addToggleRow(page, "detail:${playlist.id}:enable", "Enable playlist", playlist.isActive, false,
            { on ->
                lifecycleScope.launch {
                    playlistDao.update(playlist.copy(isActive = on))
                    onSettingsChanged()
                }
            })
        addSettingRow(page, "detail:${playlist.id}:name", "Playlist name", playlist.label,
            action = PlaylistActionHandler(this, playlist, 14))
        // Live/VOD inclusion switches exist only for type 0 playlists.
        if (playlist.type == 0) {
            addToggleRow(page, "detail:${playlist.id}:include_live", "Include Live TV", settings.includeLive, false,
                PlaylistSettingChangeHandler(this, playlist, 1))
            addToggleRow(page, "detail:${playlist.id}:include_vod", "Include VOD (Movies & Series)", settings.includeVod, false,
                PlaylistSettingChangeHandler(this, playlist, 2))
        }
        addSectionHeader(page, "Guide and logos")
        val sourcesKey = "detail:${playlist.id}:sources"
        val epgSettings = playlistSettings.loadSettings(playlist.id)
        val counts = SyncedEpgStore.get(this).getPlan(playlist.id)
        // Without a synced plan, the count is the playlist EPG URL (if not blank) plus the extra
        // URLs: one URL and two extras give 3.
        val extraCount = counts?.feeds?.size ?: ((if (playlist.epgUrl?.isBlank() == false) 1 else 0) + epgSettings.additionalEpgUrls.size)
        // Type 3 playlists describe their sources relative to the portal EPG.
        val epgSummary = if (playlist.type == 3) {
            val registry = EpgSourceRegistry.get(this)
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
        addSettingRow(page, sourcesKey, "EPG sources", epgSummary, pro = !hasPremium(),
            action = PlaylistActionHandler(this, playlist, 15))
        addSettingRow(page, "detail:${playlist.id}:logos", "Logos priority",
            if (settings.logosPriority == 1) "Prefer EPG logos" else "Prefer playlist logos", pro = !hasPremium(),
            action = PlaylistSettingsDialogs(settings, this, playlist, 1))
        addSettingRow(page, "detail:${playlist.id}:catchup", "Catch-up",
            if (settings.catchupMode == 1) "Hidden" else "Provider default", pro = !hasPremium(),
            action = PlaylistSettingsDialogs(settings, this, playlist, 2))
        val dupValue = when (settings.deduplicateChannels) {
            1 -> "Enabled for this playlist"
            2 -> "Disabled for this playlist"
            else -> "Use global setting (${deduplicationScopeLabel()})"
        }
        addSettingRow(page, "detail:${playlist.id}:dedup", "Channel de-duplication", dupValue,
            action = PlaylistSettingsDialogs(settings, this, playlist, 3))
        addSectionHeader(page, "Connection")
        addSettingRow(page, "detail:${playlist.id}:agent", "User-Agent",
            if (settings.userAgent == "IPTVSmartersPro") "Default IPTV user-agent" else settings.userAgent, pro = !hasPremium(),
            action = PlaylistSettingsDialogs(settings, this, playlist, 4))
        addSettingRow(page, "detail:${playlist.id}:xtream",
            if (playlist.type == 3) "Stalker Portal parameters" else "Xtream Codes parameters",
            if (playlist.type == 3) "Portal URL, MAC address, serial number and backup hosts" else "Server, credentials, backup hosts and stream format", action = PlaylistActionHandler(this, playlist, 3))
        addSectionHeader(page, "Groups & Channels")
        addSettingRow(page, "detail:${playlist.id}:groups", "Manage groups", "Hide or unhide provider categories", pro = !hasPremium(), action = PlaylistActionHandler(this, playlist, 4))
        addSettingRow(page, "detail:${playlist.id}:channels", "Manage channels", "Hide or unhide channels by group or all at once", pro = !hasPremium(), action = PlaylistActionHandler(this, playlist, 5))
        addSectionHeader(page, "Hidden and blocked")
        // The store reuses its cached copy while the stored set is still the same instance.
        val channelState = ChannelStateStore(this)
        val hiddenAll = channelState.getHiddenStreamIds()
        val blockedAll = channelState.getBlockedStreamIds()
        // Hidden and blocked ids are "<playlistId>-<streamId>". The dash keeps playlist 1 from
        // counting ids of playlist 12.
        val hiddenCount = hiddenAll.count { it.startsWith("${playlist.id}-") }
        val blockedCount = blockedAll.count { it.startsWith("${playlist.id}-") }
        addSettingRow(page, "detail:${playlist.id}:hidden_groups", "Hidden groups",
            playlistSettings.getHiddenGroupIds(playlist.id).size.toString(), pro = !hasPremium(),
            action = PlaylistActionHandler(this, playlist, 6))
        addSettingRow(page, "detail:${playlist.id}:blocked_groups", "Blocked groups",
            playlistSettings.getBlockedGroupIds(playlist.id).size.toString(), pro = !hasPremium(),
            action = PlaylistActionHandler(this, playlist, 7))
        addSettingRow(page, "detail:${playlist.id}:hidden_channels", "Hidden channels", hiddenCount.toString(), pro = !hasPremium(), action = PlaylistActionHandler(this, playlist, 8))
        addSettingRow(page, "detail:${playlist.id}:blocked_channels", "Blocked channels", blockedCount.toString(), pro = !hasPremium(), action = PlaylistActionHandler(this, playlist, 9))
        addSectionHeader(page, "Update options")
        addSettingRow(page, "detail:${playlist.id}:interval", "Update interval", "${settings.updateIntervalHours} hours", pro = !hasPremium(), action = PlaylistSettingsDialogs(settings, this, playlist, 0))
        addToggleRow(page, "detail:${playlist.id}:startup", "Update on app start", settings.updateOnAppStart, !hasPremium(),
            PlaylistSettingChangeHandler(this, playlist, 0))
        addSettingRow(page, "detail:${playlist.id}:update", "Update playlist", "Queue catalogue and EPG refresh now", action = PlaylistActionHandler(this, playlist, 10))
        val validationStatus = addTextRow(page, "", null)
        // The check writes progress into the text row above, then lets showPlaylistLabel fill in
        // the result.
        addSettingRow(page, "detail:${playlist.id}:check", "Check playlist", "Check the saved source without starting playback", action = {
            validationStatus.text = "Checking playlist\u2026"
            lifecycleScope.launch { showPlaylistLabel(validationStatus, this@SettingsHubActivity, playlist) }
        })
        if (playlist.type == 2) {
            addSettingRow(page, "detail:${playlist.id}:relink", "Choose local playlist file", "Replace the saved file reference", action = PlaylistActionHandler(this, playlist, 11))
        }
        // Retry is disabled for inactive playlists.
        addSettingRow(page, "detail:${playlist.id}:retry", "Retry catalogue refresh", "Use the saved playlist settings",
            playlist.isActive, action = PlaylistActionHandler(this, playlist, 12))
        addSettingRow(page, "detail:${playlist.id}:delete", "Delete playlist", "Remove the playlist and its settings", action = PlaylistActionHandler(this, playlist, 13))
        addSectionHeader(page, "Sync status")
        // The sync line is filled at once, then kept current by PlaylistRefreshJob.
        detailSubtitleView = addTextRow(page, "", null)
        updateLastRefreshText()
        detailRefreshJob = lifecycleScope.launch { PlaylistRefreshJob(this@SettingsHubActivity, playlist).run() }
        focusRow(extras)
    }

    /**
     * Decides whether a page needs a PIN. onAccessDenied is what runs when the page may open;
     * onAccessGranted is stored for the PIN page's back. Without a PIN, the first action runs at
     * once.
     */
    fun gatePage(
        pageKey: String,
        onAccessDenied: () -> Any?,
        onAccessGranted: () -> Any?,
        requirePin: Boolean,
    ) {
        // With a signed-in, web-synced account the PIN can be demanded even when the page is unlocked.
        val forcePin = requirePin && parentalPrefs.hasPin() && AccountSessionStore(this).readSession() != null &&
            prefsManager.isAccountWebSyncEnabled() && IptvSettings.lastErrorMessage.isNullOrBlank()
        if (parentalPrefs.hasPin()) {
            if (!forcePin) {
                // Unless forced, pages without a PIN requirement, a parental gate within its
                // unlock time, and pages unlocked earlier this visit open directly.
                if (pageKey != "parental" && !parentalPrefs.requiresPin(pageKey)) {
                    onAccessDenied.invoke()
                    return
                }
                if (pageKey == "parental" && SystemClock.elapsedRealtime() < IptvSettings.unlockedUntil ||
                    pageKey != "parental" && changedKeys.contains(pageKey)
                ) {
                    onAccessDenied.invoke()
                    return
                }
            }
            // Gate state for goBack on the PIN page: the page key, both actions and whether the
            // PIN was forced.
            searchQuery = pageKey
            accessDeniedCallback = onAccessDenied
            accessGrantedCallback = onAccessGranted
            backPressed = requirePin
            // Input method 0 uses the PIN dialog instead of the PIN page.
            if (parentalPrefs.lockPrefs.getInt("pin_input_method", 0) == 0) {
                ParentalGate.showPinDialog(this, {
                    // A page key other than "parental" stays unlocked for this session.
                    if (pageKey != "parental") changedKeys.add(pageKey)
                    onAccessDenied.invoke()
                }, { onAccessGranted.invoke() }, requirePin)
                return
            }
            showPage(SettingsTab.PIN_GATE, "Enter PIN")
            val pageView = createPageLayout()
            addTextRow(pageView, "This area is protected by parental controls.", null)
            // The PIN field is registered as "pingate:pin"; the unlock row hands it to
            // DispatchAction case 12.
            val pinInput: EditText = addTextInput(pageView, "pingate:pin", "Four digit PIN", "", 18)
            addSectionHeader(pageView, "")
            addSettingRow(
                pageView,
                "pingate:unlock",
                "Unlock",
                null,
                action = DispatchAction(pinInput, 12, this),
            )
            focusRow("pingate:pin")
            return
        }
        onAccessDenied.invoke()
    }

    fun checkParentalAccess(onAccessDenied: () -> Any?, pageKey: String): Boolean {
        // forcePin needs a PIN, a session and cloud sync, plus either an expired unlock or no last
        // error message.
        val forcePin = parentalPrefs.hasPin() && AccountSessionStore(this).readSession() != null &&
            prefsManager.isAccountWebSyncEnabled() &&
            (
                SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil ||
                    IptvSettings.lastErrorMessage.isNullOrBlank()
                )

        if (!ParentalControl(this).activePolicy().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil ||
            forcePin
        ) {
            gatePage(
                "parental",
                onAccessDenied,
                SettingsHubArgumentAction(this, pageKey, 0),
                forcePin,
            )
            // Returning false tells the caller to stop; the gate now owns the screen.
            return false
        }
        return true
    }

    fun refreshPlaylist(
        entity: PlaylistEntity,
        groupName: String,
        groupId: String,
        groupTitle: String,
        channelFilter: String,
    ) {
        val groupSettings = GroupSettingsStore(this)
        val dispatcher = ChannelStateStore(this)
        val resolver = ChannelNameStore(this)

        // The stores are created on the calling thread, then the channel page is built in
        // lifecycleScope.
        lifecycleScope.launch {
            showGroupChannels(
                groupSettings,
                entity,
                groupName,
                groupId,
                channelFilter,
                dispatcher,
                resolver,
                groupTitle,
            )
        }
    }

    fun reloadPlaylist(entity: PlaylistEntity, focusKey: String?) {
        val groupSettings = GroupSettingsStore(this)
        val groupOrders = GroupOrderStore(this)
        lifecycleScope.launch(
            block = { ManageGroupsAction(this@SettingsHubActivity, entity, focusKey, groupSettings, groupOrders).invoke() },
        )
    }

    /**
     * Switches to an empty page: runs the old page's cleanup, cancels its jobs, saves its scroll,
     * drops page-bound views, sets title and back button, clears container and focus lists, and
     * bumps currentPageIndex. Builders call it before createPageLayout.
     */
    fun showPage(tab: SettingsTab, title: String) {
        appSettings?.invoke()
        appSettings = null
        detailJob?.cancel(null)
        pendingJobB?.cancel(null)
        subtitleView = null
        // Saved under the page being left, since currentPage changes just below.
        scrollView?.let { cachedStatuses[currentPage] = it.scrollY }
        epgStatusView = null
        footerLabel = null
        pageSubtitle = null
        currentPage = tab
        pageTitle.text = AppUiTranslator.translateText(this, title)
        // On MAIN the back button is hidden on TV-type devices: a UI mode of television, or
        // the leanback or television system feature. Every other page always shows it.
        backButton.visibility = if (tab == SettingsTab.MAIN) {
            val manager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
            if (manager == null || manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
                val packages = packageManager
                if (!packages.hasSystemFeature("android.software.leanback") &&
                    !packages.hasSystemFeature("android.hardware.type.television")
                ) {
                    View.VISIBLE
                } else {
                    View.GONE
                }
            } else {
                View.GONE
            }
        } else {
            View.VISIBLE
        }
        pageContainer.removeAllViews()
        focusableRows.clear()
        navViewsByKey.clear()
        currentPageIndex++
    }

    fun showProfilePolicy(profileName: String, focusKey: String?) {
        // Profile restrictions need a family PIN; without one a message is shown instead.
        if (!parentalPrefs.hasPin()) {
            showMessage(
                "Family PIN needed",
                "Set a family PIN before enabling profile restrictions.",
                SettingsHubAction4(this, 9),
            )
            return
        }
        pendingCallback = ProfileActionLambda(this, profileName, 5)
        showPage(SettingsTab.MESSAGE, profileName)
        val pageView: LinearLayout = createPageLayout()
        val profileData = ParentalControl(this)
        val policy: ParentalPolicy = profileData.loadPolicy(profileName)
        addSectionHeader(pageView, "Allow content")
        addToggleRow(
            pageView,
            "policy:live",
            "Live TV",
            policy.live,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 2),
        )
        addToggleRow(
            pageView,
            "policy:vod",
            "Movies",
            policy.vod,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 3),
        )
        addToggleRow(
            pageView,
            "policy:series",
            "Series",
            policy.series,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 4),
        )
        addToggleRow(
            pageView,
            "policy:addons",
            "Add-ons",
            policy.addons,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 5),
        )
        addToggleRow(
            pageView,
            "policy:servers",
            "Servers",
            policy.servers,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 6),
        )

        val allValues = listOf("all", "selected", "none")
        val allLabels = listOf("All sources", "Selected sources only", "No sources")
        // Modes not in the list show as "All sources". The "selected" mode adds a row for choosing
        // them.
        val playlistModeIndex = allValues.indexOf(policy.playlistMode)
        addSettingRow(
            pageView,
            "policy:playlists",
            "Playlist access",
            allLabels[if (playlistModeIndex < 0) 0 else playlistModeIndex],
            action = PolicyOptionsLambda(
                this,
                allLabels,
                allValues,
                policy,
                profileName,
                profileData,
                3,
            ),
        )
        if (policy.playlistMode == "selected") {
            addSettingRow(
                pageView,
                "policy:select_playlists",
                "Selected playlists",
                "Choose the sources this profile may use",
                action = ProfileActionLambda(this, profileName, 8),
            )
        }

        val addonModeIndex = allValues.indexOf(policy.addonMode)
        addSettingRow(
            pageView,
            "policy:addon_sources",
            "Add-on access",
            allLabels[if (addonModeIndex < 0) 0 else addonModeIndex],
            action = PolicyOptionsLambda(this, allLabels, allValues, policy, profileName, profileData, 0),
        )
        if (policy.addonMode == "selected") {
            addSettingRow(
                pageView,
                "policy:select_addons",
                "Selected add-ons",
                "Choose the add-ons this profile may use",
                action = SettingsHubArgumentAction(this, profileName, 28),
            )
        }

        val serverModeIndex = allValues.indexOf(policy.serverMode)
        addSettingRow(
            pageView,
            "policy:server_sources",
            "Server access",
            allLabels[if (serverModeIndex < 0) 0 else serverModeIndex],
            action = PolicyOptionsLambda(this, allLabels, allValues, policy, profileName, profileData, 1),
        )
        if (policy.serverMode == "selected") {
            addSettingRow(
                pageView,
                "policy:select_servers",
                "Selected servers",
                "Choose the media servers this profile may use",
                action = ProfileActionLambda(this, profileName, 1),
            )
        }

        // null means no age limit; an unknown stored age shows "No limit".
        val maxAgeValues = listOf<Int?>(null, 0, 7, 8, 13, 15, 18)
        val maxAgeLabels =
            listOf("No limit", "General audiences", "7+ and below", "8+ and below", "13+ and below", "15+ and below", "18+ and below")
        val maxAgeIndex = maxAgeValues.indexOf(policy.maxAge)
        addSettingRow(
            pageView,
            "policy:age",
            "Maximum age classification",
            maxAgeLabels[if (maxAgeIndex < 0) 0 else maxAgeIndex],
            action = PolicyOptionsLambda(this, maxAgeLabels, maxAgeValues, policy, profileName, profileData, 2),
        )
        val unratedValues = listOf("allow", "pin", "block")
        val unratedLabels = listOf("Allow", "Require PIN", "Block")
        val unratedIndex = unratedValues.indexOf(policy.unrated)
        addSettingRow(
            pageView,
            "policy:unrated",
            "Unclassified content",
            unratedLabels[if (unratedIndex < 0) 0 else unratedIndex],
            action = { showChoiceDialog("Unclassified content", unratedLabels, if (unratedIndex < 0) 0 else unratedIndex) { index -> ParentalPolicyCallback(policy, unratedValues, profileData, profileName, this, 3).invoke(index) } },
        )
        addTextRow(
            pageView,
            "Age classifications depend on provider metadata. IMDb scores are not age ratings. Block unclassified content for the strictest restriction.",
            null,
        )

        addToggleRow(
            pageView,
            "policy:enter",
            "Require PIN to enter profile",
            policy.pinEnter,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 0),
        )
        addToggleRow(
            pageView,
            "policy:exit",
            "Require PIN to leave profile",
            policy.pinExit,
            false,
            ParentalToggleListener(policy, profileData, profileName, this, 1),
        )
        addSettingRow(
            pageView,
            "policy:groups",
            "Blocked live TV categories",
            "${policy.blockedGroups.size} categories",
            action = { lifecycleScope.launch { CategoryFilterLoader(this@SettingsHubActivity, "Blocked live TV categories", profileData, profileName, "live").run() } },
        )
        for (categoryGroup in listOf(Pair("vod", "Blocked movie categories"), Pair("series", "Blocked series categories"))) {
            val categoryKey = categoryGroup.first
            val categoryTitle = categoryGroup.second
            addSettingRow(
                pageView,
                "policy:$categoryKey:categories",
                categoryTitle,
                "Choose categories in the cached provider catalogue",
                action = { lifecycleScope.launch { CategoryFilterLoader(this@SettingsHubActivity, categoryTitle, profileData, profileName, categoryKey).run() } },
            )
        }
        focusRow(if (focusKey == null) "policy:live" else focusKey)
    }

    fun showPlaylistParameters(entity: PlaylistEntity, focusKey: String?) {
        val playlistParams: PlaylistSettings = playlistSettings.getSettings(entity.id)
        // For type 3 playlists the stored password holds the MAC and serial, split by
        // ChannelHelper. Other playlists show username and decrypted password.
        val isPortal = entity.type == 3
        showPage(
            SettingsTab.PLAYLIST_PARAMETERS,
            if (isPortal) {
                "Stalker Portal parameters"
            } else {
                "Xtream Codes parameters"
            },
        )
        val containerView: LinearLayout = createPageLayout()
        val decryptedPassword: String = SecureStringStore.decrypt(this, entity.password)
        val macSerial =
            if (isPortal) {
                ChannelHelper.parseMacAndSerial(decryptedPassword)
            } else {
                Pair("", "")
            }
        val macAddr: String = macSerial.first
        val serialValue: String = macSerial.second

        val serverUrlInput: EditText = addTextInput(
            containerView,
            "params:server",
            if (isPortal) {
                "Portal URL"
            } else {
                "Server / playlist URL"
            },
            entity.serverUrl,
            17,
        )
        val usernameInput: EditText =
            addTextInput(
                containerView,
                "params:user",
                if (isPortal) {
                    "Registered MAC address"
                } else {
                    "Username"
                },
                if (isPortal) macAddr else entity.username,
                1,
            )
        val passwordInput: EditText =
            addTextInput(
                containerView,
                "params:pass",
                if (isPortal) {
                    "Serial number (optional)"
                } else {
                    "Password"
                },
                if (isPortal) serialValue else decryptedPassword,
                if (isPortal) 1 else 145,
            )
        val backupHostsInput: EditText =
            addTextInput(
                containerView,
                "params:backup",
                "Backup hosts, one per line",
                playlistParams.backupHosts.joinToString("\n"),
                131073,
            )
        // The backup hosts field is reshaped into a taller multi-line box; hosts are joined one
        // per line.
        backupHostsInput.minLines = 3
        backupHostsInput.maxLines = 3
        backupHostsInput.setSingleLine(false)
        backupHostsInput.gravity = 48
        backupHostsInput.layoutParams =
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(96)).also {
                it.topMargin = dpToPx(6)
                it.bottomMargin = dpToPx(2)
            }

        val formatLabels = listOf("Use global preference", "Prefer HLS (.m3u8)", "Prefer MPEG-TS (.ts)")
        addSectionHeader(containerView, "Stream format")
        // The format index is clamped to 0..2, so a stored 5 shows the last label.
        addSettingRow(
            containerView,
            "params:format",
            formatLabels[
                playlistSettings.getSettings(entity.id).streamFormat.coerceIn(0, 2),
            ],
            "Tap to change",
            action = PlaylistGroupAction(this, formatLabels, entity),
        )
        addSectionHeader(containerView, "")
        // Save reads all four fields and the portal flag.
        addSettingRow(
            containerView,
            "params:save",
            "Save",
            "Apply and refresh the playlist",
            action = app.addon.ui.SettingsActionCallback(backupHostsInput, serverUrlInput, usernameInput, passwordInput, isPortal, this, entity),
        )
        focusRow(focusKey ?: "params:server")
    }

    fun showPlaylistReorder() {
        currentSection = "playlists"
        showPage(SettingsTab.PLAYLIST_REORDER, "Reorder playlists")
        val pageView = createPageLayout()
        addTextRow(pageView, "Reorder playlists", "Set the manual order used by the Manual order sort.")
        lifecycleScope.launch { PlaylistReorderLoader(this@SettingsHubActivity, pageView).invoke() }
    }

    fun showPlaylists(focusKey: String?) {
        // The playlists page sits behind the parental gate and the playlists PIN, like the custom
        // groups page.
        if (!ParentalControl(this).activePolicy().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil
        ) {
            gatePage("parental", SettingsHubArgumentAction(this, focusKey, 24), SettingsHubAction4(this, 1), false)
            return
        }
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("playlists") && !changedKeys.contains("playlists")) {
            gatePage("playlists", SettingsHubArgumentAction(this, focusKey, 25), SettingsHubAction4(this, 2), false)
            return
        }
        currentSection = "playlists"
        showPage(SettingsTab.PLAYLISTS, "Playlists")
        val pageView = createPageLayout()
        val visiblePlaylists = profileManager.getVisiblePlaylists(playlists)
        // Adding or importing is PRO-locked only once a free user already has a playlist, so the
        // first one is always allowed.
        addSettingRow(
            pageView,
            "playlist:add",
            "Add playlist",
            "Xtream Codes, M3U URL, local M3U or Stalker Portal",
            pro = !hasPremium() && !playlists.isEmpty(),
            action = SettingsHubAction4(this, 3),
        )
        addSettingRow(
            pageView,
            "playlist:import_tivimate",
            "Transfer from TiviMate or Sparkle TV",
            "Import playlists and EPG sources from a .tmb or .bak backup file",
            pro = !hasPremium() && !playlists.isEmpty(),
            action = SettingsHubAction4(this, 4),
        )
        addSettingRow(
            pageView,
            "playlist:update_all",
            "Update all playlists",
            "Queue catalogue and EPG refreshes",
            action = SettingsHubAction4(this, 5),
        )

        val sortName =
            when (playlistSettings.prefs.getInt("playlist_sort_mode", 0)) {
                1 -> "Name A-Z"
                2 -> "Name Z-A"
                3 -> "Manual order"
                else -> "Added order"
            }
        addSettingRow(
            pageView,
            "playlist:sort",
            "Playlist sorting",
            sortName,
            pro = !hasPremium(),
            action = SettingsHubAction4(this, 6),
        )
        addSettingRow(
            pageView,
            "playlist:reorder",
            "Reorder playlists",
            "Set the manual order used when sorting is set to Manual order",
            pro = !hasPremium(),
            action = SettingsHubAction4(this, 7),
        )
        val dedupLabel = deduplicationScopeLabel()
        addSettingRow(
            pageView,
            "playlist:dedup",
            "Channel de-duplication",
            dedupLabel,
            action = SettingsHubCallback2(this, 29),
        )
        val customCount = filterGroupsForPlaylists(visiblePlaylists).size
        addSettingRow(
            pageView,
            "playlist:custom_groups",
            "Custom groups",
            if (customCount == 0) {
                "Mix channels from any playlist and show under All playlists or specific playlists"
            } else {
                "$customCount " + (if (customCount == 1) "custom group" else "custom groups") + " • Mix channels from any playlist"
            },
            pro = !hasPremium(),
            action = SettingsHubAction4(this, 0),
        )
        addSectionHeader(pageView, "Current playlists")
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pageView.addView(listContainer, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        if (visiblePlaylists.isEmpty()) {
            addTextRow(listContainer, "No playlists", "Add a provider above to get started.")
        } else {
            // Rows read like "Enabled • M3U URL • Update 24h"; types other than 0, 1 and 3 read as
            // Local M3U.
            sortPlaylists(visiblePlaylists).forEach { entity ->
                val status = playlistSettings.getSettings(entity.id)
                val statusText = buildString {
                    append(if (entity.isActive) "Enabled" else "Disabled")
                    append(" • ")
                    append(
                        when (entity.type) {
                            0 -> "Xtream Codes"
                            1 -> "M3U URL"
                            3 -> "Stalker Portal"
                            else -> "Local M3U"
                        },
                    )
                    append(" • ")
                    append("Update " + status.updateIntervalHours + "h")
                }
                addSettingRow(
                    listContainer,
                    "playlist:" + entity.id,
                    entity.label,
                    statusText,
                    action = PlaylistActionHandler(this, entity, 0),
                )
            }
        }
        addSectionHeader(pageView, "Sync status")
        // titleView is rewritten by updatePlaylistStatus.
        titleView = addTextRow(pageView, "", null)
        updatePlaylistStatus()
        focusRow(focusKey ?: "playlist:add")
    }


    companion object {
        /** The tag a side menu carries so Up and Down keep their default handling inside it. */
        @JvmField
        val EditorialMenuTag = Any()

        /** Where a custom group shows: under All playlists and/or the names of its playlists. */
        @JvmStatic
        fun describeGroupPlacement(group: CustomGroupEntry, playlists: List<PlaylistEntity>): String {
            val ids = group.effectivePlaylistIds
            val names = playlists.filter { it.id in ids }.map { it.label }
            val parts = buildList {
                if (group.settings.showInAllPlaylists) add("All playlists")
                addAll(names)
            }
            // Shown under All playlists and assigned to "Sports" gives "All playlists, Sports";
            // assigned ids missing from the list are left out.
            return if (parts.isEmpty()) "Hidden until assigned" else parts.joinToString(", ")
        }

        const val DEFAULT_REQUEST_CODE = 0

        /**
         * Shared Trakt page. With no client for the profile, it shows the sign-in hint and stops;
         * otherwise it shows a checking line and lets TraktStatusCoroutine fill the page.
         */
        @JvmStatic
        fun showTrakt(activity: SettingsHubActivity, profileId: String, callback: () -> Any?) {
            val trakt = SimklClient.forProfile(activity, profileId)
            activity.showPage(SettingsTab.MESSAGE, "Trakt across devices")
            activity.pendingCallback = callback
            val body = activity.createPageLayout()
            if (trakt == null) {
                activity.addTextRow(body, "Trakt", "Sign in to Mitalin and sync this profile before connecting Trakt.", true)
                return
            }
            activity.addTextRow(body, "Trakt", "Checking connection…", true)
            activity.lifecycleScope.launch { TraktStatusCoroutine.showTraktStatus(activity, trakt, body, profileId, callback) }
        }

        /**
         * Saves a profile's integrations, marks settings changed, pushes an account change when
         * automatic cloud sync is on, and rebuilds the tracking page.
         */
        @JvmStatic
        fun saveIntegrationAndRefresh(
            w: IntegrationsStore,
            profileId: String,
            activity: SettingsHubActivity,
            fromSettings: Boolean,
            c: ProfileIntegrationsConfig,
            profileName: String
        ) {
            w.saveIntegrations(profileId, c)
            activity.onSettingsChanged()
            if (activity.prefsManager.isAccountWebSyncEnabled() && activity.prefsManager.isSyncAppChangesAutomatically()) {
                AccountSyncManager.saveAccountChange(activity.applicationContext)
            }
            activity.buildTrackingSection(profileName, fromSettings)
        }

        /**
         * Applies transform to the stored Simkl grant under a lock on the store's prefs, so two
         * updates do not interleave. Without a grant nothing is saved; the page is rebuilt either
         * way.
         */
        @JvmStatic
        fun updateSimklGrant(
            w: IntegrationsStore,
            profileId: String,
            activity: SettingsHubActivity,
            fromSettings: Boolean,
            profileName: String,
            transform: (Grant) -> Grant
        ) {
            synchronized(w.prefs) {
                w.loadSimklGrant(profileId)?.let { grant ->
                    w.saveSimklGrant(profileId, transform(grant))
                }
            }
            activity.buildTrackingSection(profileName, fromSettings)
        }

        /**
         * Startup group choices: one entry per visible active playlist with its allowed live
         * categories, then custom playlists. A policy without live TV gives an empty list.
         */
        @JvmStatic
        suspend fun loadStartupPlaylists(activity: SettingsHubActivity): List<StartupPlaylist> {
            val policy = ParentalControl(activity).activePolicy()
            if (!policy.live) {
                return emptyList()
            }
            val profiles = ProfileRepository(activity)
            val categoryCache = CatalogueCache(activity)
            val groupSettings = GroupSettingsStore(activity)
            val groupOrder = GroupOrderStore(activity)
            val visibility = PlaylistSettingsStore(activity)
            val groupMode = activity.appearanceSettings.getGroupsSort() == 1
            val hiddenByPlaylist = activity.parentalPrefs.getLockedCategories()
            val active = activity.getDatabase().playlistDao().getActivePlaylists()
            val iptvPlaylists = profiles.getVisiblePlaylists(active).map { source ->
                val hidden = visibility.getHiddenGroupIds(source.id) + visibility.getBlockedGroupIds(source.id)
                val categories = groupSettings.mergeCategories(source.id, categoryCache.getCategories(source.id).orEmpty())
                    .filter { !hidden.contains(it.categoryId) && isEntryAllowed(hiddenByPlaylist, policy, source.id, it.categoryId, "PL_CAT_${source.id}_${it.categoryId}") }
                    .let { categories ->
                        val saved = groupOrder.getLiveOrder(source.id)
                        when {
                            // A saved order wins, and categories missing from it go last; saved
                            // [b, a] sorts a, b, c as b, a, c.
                            saved.isNotEmpty() -> categories.sortedBy { category -> saved.indexOf(category.categoryId).let { if (it < 0) Int.MAX_VALUE else it } }
                            groupMode -> categories.sortedBy { it.categoryName.lowercase() }
                            else -> categories
                        }
                    }
                // Ids take the form "PL_CAT_<playlistId>_<categoryId>", the same key
                // isEntryAllowed checks and setStartupGroup stores.
                StartupPlaylist(source.label, categories.map { StartupGroup("PL_CAT_${source.id}_${it.categoryId}", groupSettings.getDisplayName(source.id, it.categoryId, it.categoryName)) })
            }
            val customPlaylists = CustomPlaylistStore.getActivePlaylists(activity).map { source ->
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
            return iptvPlaylists + customPlaylists
        }

        /**
         * Starts an APK download unless one is running, or the install permission is missing (then
         * it opens that setting). The flag blocks a second start while it stays set.
         */
        @JvmStatic
        fun forceDownloadApk(
            activity: SettingsHubActivity,
            source: String,
            statusView: TextView,
            result: UpdateCheckResult?
        ) {
            if (activity.downloadInProgress) {
                Toast.makeText(activity, "Download already in progress...", Toast.LENGTH_SHORT).show()
                return
            }

            if (!AppUpdateManager.canRequestPackageInstalls(activity)) {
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

        /**
         * Keeps groups that contain every whitespace-separated word, ignoring case: "bbc uk"
         * matches "UK: BBC One" but not "BBC World". A pick stores the group through
         * setStartupGroup.
         */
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
            val words = input.trim().split("\\s+".toRegex()).filter { it.isNotEmpty() }
            val all = playlist.groups
            val filtered = all.filter { group -> words.all { group.name.contains(it, true) } }
            emptyView.visibility = if (filtered.isEmpty()) View.VISIBLE else View.GONE
            emptyView.text = if (all.isEmpty()) "No available groups in this playlist" else "No matching groups"
            // The stored startup group is marked when it survives the filter; otherwise -1.
            val selectedIndex = filtered.indexOfFirst { it.id == activity.prefsManager.getStartupLiveGroup() }
            recycler.adapter = OptionsAdapter(
                activity,
                filtered.map { it.name },
                selectedIndex,
                null,
                false,
                { index -> setStartupGroup(activity, filtered[index].id) }
            )
            if (scrollToSelected && selectedIndex >= 0) recycler.scrollToPosition(selectedIndex)
        }

        @JvmStatic
        fun languageLabelFor(list: List<Pair<String, Any?>>, store: AddonLayoutStore): String {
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
            if (mode == "24h") {
                return "24-hour"
            }
            if (mode == "12h") {
                return "12-hour"
            }
            return "System default"
        }

        /**
         * Saves a profile's edited tracking settings ([updated]) and rebuilds the tracking page on
         * [focusKey]; [allowEdit] is handed back to the page as it was.
         */
        @JvmStatic
        fun saveIntegrations(store: IntegrationsStore, profileName: String, activity: SettingsHubActivity, allowEdit: Boolean, updated: ProfileIntegrationsConfig, focusKey: String) {
            store.saveIntegrations(profileName, updated)
            activity.onSettingsChanged()
            activity.buildTrackingSection(focusKey, allowEdit)
        }

        /**
         * Generic text entry page. Mask 64 (showTextPrompt) gives a plain field and mask 0
         * (showPinDialog) a secure one; neither sets bit 128, so their text is saved untrimmed.
         */
        @JvmStatic
        fun showInputValue(
            activity: SettingsHubActivity,
            title: String,
            label: String,
            value: String,
            saveLabel: String,
            onSave: (String) -> Any?,
            onBack: () -> Any?,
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
            activity.addSettingRow(body, "input:save", saveLabel, null, true, action = {
                // Keys typed for option menus (allowOptionsKeys) stay in the text as entered.
                onSave(if (allowOptionsKeys) etApiKey.text.toString() else etApiKey.text.toString().trim())
            })
            activity.focusRow("input:value")
        }

        /**
         * 0 or less reads as opaque.
         */
        @JvmStatic
        fun transparencyLabel(activity: SettingsHubActivity): String {
            if (activity.appearanceSettings.getUiTransparency() <= 0) {
                return "0% (Opaque)"
            }
            return "${activity.appearanceSettings.getUiTransparency()}%"
        }

        /**
         * Blocked when the locked set holds the raw group id or the full key, or the policy blocks
         * "<sourceId>:<groupId>".
         */
        @JvmStatic
        fun isEntryAllowed(lockedKeys: Set<String>, policy: ParentalPolicy, sourceId: Long, groupId: String, key: String): Boolean {
            return !lockedKeys.contains(groupId) && !lockedKeys.contains(key) && !policy.blocks("$sourceId:$groupId")
        }

        /**
         * Unknown codes, like the empty code, read "Any language".
         */
        @JvmStatic
        fun languageLabelForCode(code: String): String {
            val match = languageOptions().find { it.second == code }
            val label = match?.first
            if (label != null) {
                return label
            }
            return "Any language"
        }

        /**
         * 30000 gives "Custom (30s)"; 1500 gives "Custom (1s)" since the division truncates.
         */
        @JvmStatic
        fun durationLabel(i: Int): String {
            return when (i) {
                5000 -> "Small (5s)"
                10000 -> "Medium (10s)"
                20000 -> "Large (20s)"
                60000 -> "Very large (60s)"
                else -> "Custom (${i / 1000}s)"
            }
        }

        /**
         * Builds the per-source status block from the four keys the editor listens to. A match
         * count of -1 means no completed import, and that line is left out.
         */
        @JvmStatic
        fun epgSourceStatusText(activity: SettingsHubActivity, s: String): String {
            val b = StringBuilder()
            b.append(activity.epgSettings.prefs.getString("source_status_$s", "Not refreshed yet") ?: "Not refreshed yet")
            val attemptKey = "source_attempt_$s"
            val lastAttempt = activity.epgSettings.prefs.getLong(attemptKey, 0L)
            val successKey = "source_success_$s"
            val lastSuccess = activity.epgSettings.prefs.getLong(successKey, 0L)
            val matchesKey = "source_matches_$s"
            val matches = activity.epgSettings.prefs.getInt(matchesKey, -1)
            b.append("\nLatest attempt · ${if (lastAttempt > 0L) formatTimestamp(lastAttempt) else "Never recorded"}")
            b.append("\nLast successful import · ${if (lastSuccess > 0L) formatTimestamp(lastSuccess) else "Never recorded"}")
            if (matches >= 0) b.append("\nMatched channels at last completed import · $matches")
            return b.toString()
        }

        /**
         * Unknown codes map to index 0, "Any language".
         */
        fun indexOfLanguage(activity: SettingsHubActivity, code: String): Int {
            val idx = languageOptions().indexOfFirst { it.second == code }
            return if (idx >= 0) idx else 0
        }

        /**
         * Unknown values read as Medium, or as following global when includeDefault is set.
         */
        fun sizeLabel(value: String, includeDefault: Boolean): String = when (value) {
            "small" -> "Small"
            "large" -> "Large"
            "extra_large" -> "Extra large"
            "medium" -> "Medium"
            else -> if (includeDefault) "Default (Follow global)" else "Medium"
        }

        // Cancels the previous load for this row and starts a new one
        fun restartJob(view: TextView, key: String, job: Ref.ObjectRef<Job?>, activity: SettingsHubActivity) {
            job.element?.cancel(null)
            // The job runs in lifecycleScope, so it also stops when the activity is destroyed.
            job.element = activity.lifecycleScope.launch { GuideCoverageLabelUpdater(view, activity, key).invoke() }
        }

        /**
         * A null group clears the startup group and turns the feature off; the General page is
         * rebuilt on the startup row.
         */
        fun setStartupGroup(activity: SettingsHubActivity, groupName: String?) {
            activity.prefsManager.prefs.edit().putString("startup_live_group", groupName).apply()
            if (groupName == null) {
                activity.prefsManager.setStartupGroupEnabled(false)
            }
            activity.showGeneralPage("general:startup_group")
        }

        fun describeLogoIndex(activity: SettingsHubActivity, source: ExternalLogoSource): String {
            val info = LogoSourceLoader.readCacheStamp(LogoSourceLoader.cacheFileFor(activity, source.url))
            if (info != null) {
                // fetchedAtMs is divided by 1000 because formatTimestamp takes seconds and
                // multiplies back, so 1_700_000_000_123 becomes 1_700_000_000 and the milliseconds
                // are dropped.
                val updated = formatTimestamp(info.fetchedAtMs / 1000L)
                return info.entryCount.toString() + " logos indexed \u00b7 Updated " + updated
            }
            return "Not indexed locally yet (indexes on first browse or Refresh)"
        }

        // Formatting helpers
        fun formatTimestamp(epochSeconds: Long): String {
            if (epochSeconds <= 0L) return "Never"
            return try {
                val date = java.util.Date(epochSeconds * 1000L)
                val format = SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault())
                format.format(date)
            } catch (_: Exception) {
                "Unknown"
            }
        }

        /**
         * 90 minutes gives "1h ago" and 3000 minutes "2d ago". The stored status is appended
         * unless it starts with "Synced:".
         */
        fun describeSyncStatus(activity: SettingsHubActivity, stats: TraktSyncSummary): String {
            val profileId = activity.profileManager.getActiveProfileId()
            // The error comes first, else the success message.
            val status = IntegrationsStore(activity).readStatus(profileId, "trakt").let { it.lastError ?: it.lastSuccessMessage }
            val lastSync = stats.lastSyncedAtMs
            var minutes = 0L
            if (lastSync <= 0L) {
                return status ?: "Not synced yet"
            }
            // A lastSyncedAtMs ahead of the device clock gives a negative elapsed value, so minutes
            // stays 0 and the row reads "just now" instead of a negative age.
            val elapsed = (System.currentTimeMillis() - lastSync) / 60000L
            if (elapsed >= 0L) {
                minutes = elapsed
            }
            val ago: String
            if (minutes < 1L) {
                ago = "just now"
            } else {
                val unit: String
                if (minutes < 60L) {
                    unit = "m ago"
                } else if (minutes < 1440L) {
                    minutes /= 60L
                    unit = "h ago"
                } else {
                    minutes /= 1440L
                    unit = "d ago"
                }
                ago = "$minutes$unit"
            }
            val summary = "${stats.movies} movies \u00b7 ${stats.shows} shows \u00b7 ${stats.episodes} episodes \u00b7 ${stats.paused} paused (" +
                ago + ")"
            if (status != null && !status.isBlank() && !status.startsWith("Synced:")) {
                return "$summary \u2022 $status"
            }
            return summary
        }

        /**
         * Mode 0 (auto) reports whether this is a low-RAM device.
         */
        fun describeSearchMode(context: SettingsHubActivity): String {
            val prefs = context.getSharedPreferences("search_performance", android.content.Context.MODE_PRIVATE)
            val mode = prefs.getInt("light_search_mode", 0).coerceIn(0, 2)
            val autoOn = (context.getSystemService(android.content.Context.ACTIVITY_SERVICE) as android.app.ActivityManager).isLowRamDevice
            return when (mode) {
                1 -> "On \u2022 300 ms typing delay, EPG search from 3+ characters"
                2 -> "Off \u2022 Search EPG from first character"
                else -> "Auto (" + (if (autoOn) "On" else "Off") + " on this device)"
            }
        }

        fun addEpgLibrary(activity: SettingsHubActivity) {
            activity.showEpgLibrary("epglib:add")
        }

        fun addExternalLogo(activity: SettingsHubActivity) {
            activity.showExternalLogoSources("extlogo:add")
        }

        // Bit 0 of the mask forces the flag off
        fun refreshLayoutWithDefaults(activity: SettingsHubActivity, force: Boolean, mask: Int) {
            // Opens the Drive page with no focus key.
            val flags = (mask and 1) == 1
            val showStatus = if (flags) false else force
            activity.showGoogleDrivePage(null, showStatus)
        }

        /**
         * An unknown mode selects Off. A pick stores the mode, marks the change and runs
         * onChanged.
         */
        fun showDuplicateModeDialog(activity: SettingsHubActivity, onChanged: () -> Any?) {
            val labels = listOf("Off", "Per playlist (merge duplicates within each playlist)", "Across all playlists (merge duplicates across providers)")
            val values = listOf("off", "per_playlist", "all_playlists")
            val current = values.indexOf(activity.playbackSettings.getChannelDeduplicationMode()).coerceAtLeast(0)
            activity.showChoiceDialog("Channel de-duplication", labels, current) { index ->
                activity.playbackSettings.setChannelDeduplicationMode(values[index])
                activity.onSettingsChanged()
                onChanged()
            }
        }

        /**
         * A translucent dialog that waits for one key press; KeyBindingListener gets the dialog,
         * activity and callback.
         */
        fun showRemoteKeyCapture(activity: SettingsHubActivity, callback: (String) -> Unit) {
            val dialog = Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar)
            val layout = LinearLayout(activity)
            layout.orientation = LinearLayout.VERTICAL
            layout.gravity = Gravity.CENTER
            val padding = activity.dpToPx(28)
            layout.setPadding(padding, activity.dpToPx(24), padding, activity.dpToPx(24))
            val bg = GradientDrawable()
            bg.shape = GradientDrawable.RECTANGLE
            bg.cornerRadius = activity.dpToPx(14).toFloat()
            bg.setColor(0xF5121722.toInt())
            bg.setStroke(activity.dpToPx(1), 0x3300E5FF)
            layout.background = bg
            val head = TextView(activity)
            head.text = "Press a button on your remote"
            head.textSize = 17f
            head.setTextColor(Color.WHITE)
            head.setTypeface(null, Typeface.BOLD)
            head.gravity = Gravity.CENTER
            layout.addView(head)
            val sub = TextView(activity)
            sub.text = "Press any remote button you want to customise, or press Back to cancel."
            sub.textSize = 13.5f
            sub.setTextColor(0xFF9CA3AF.toInt())
            sub.gravity = Gravity.CENTER
            sub.setPadding(0, activity.dpToPx(10), 0, 0)
            layout.addView(sub)
            dialog.setContentView(layout)
            dialog.window?.let { win ->
                win.setLayout(activity.dpToPx(420), LinearLayout.LayoutParams.WRAP_CONTENT)
                win.setGravity(Gravity.CENTER)
                win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                win.setDimAmount(0.65f)
            }
            dialog.setOnKeyListener(KeyBindingListener(dialog, activity, callback))
            dialog.show()
        }

        fun showAutoStartPermission(activity: SettingsHubActivity) {
            // Asks only while the overlay permission is missing.
            if (Settings.canDrawOverlays(activity)) return
            android.app.AlertDialog.Builder(activity)
                .setTitle("Allow Auto-Start Permission")
                .setMessage("Android 10+ requires 'Display over other apps' permission for Lumora to launch automatically when your device boots or wakes from standby.")
                .setPositiveButton("Open Settings", SettingsDialogClickListener(activity, 0))
                .setNegativeButton("Later", null)
                .show()
        }

        // Bit 0x10 of the mask adds the extra-large option
        fun showSizePickerWithDefaults(
            activity: SettingsHubActivity,
            layout: LinearLayout,
            key: String,
            title: String,
            current: () -> String,
            action: (String) -> Unit,
            flags: Int
        ) {
            // The auto option is always on here; only extra-large depends on the flag.
            val flags2 = (flags and 0x10) == 0x10
            showSizePicker(activity, layout, key, title, flags2, true, current, action)
        }

        // Language choices as (label, code) pairs; an empty code means any language
        fun languageOptions(): List<Pair<String, String>> = listOf(
            Pair("Any language", ""),
            Pair("English", "en"),
            Pair("Spanish", "es"),
            Pair("French", "fr"),
            Pair("German", "de"),
            Pair("Italian", "it"),
            Pair("Portuguese", "pt"),
            Pair("Russian", "ru"),
            Pair("Arabic", "ar"),
            Pair("Hindi", "hi"),
            Pair("Chinese", "zh"),
            Pair("Japanese", "ja"),
            Pair("Korean", "ko"),
            Pair("Dutch", "nl"),
            Pair("Turkish", "tr"),
            Pair("Polish", "pl"),
            Pair("Swedish", "sv"),
            Pair("Norwegian", "no"),
            Pair("Danish", "da"),
            Pair("Finnish", "fi"),
            Pair("Greek", "el"),
            Pair("Czech", "cs"),
            Pair("Hungarian", "hu"),
            Pair("Romanian", "ro"),
            Pair("Ukrainian", "uk"),
            Pair("Bulgarian", "bg"),
            Pair("Hebrew", "he"),
            Pair("Thai", "th"),
            Pair("Vietnamese", "vi"),
            Pair("Indonesian", "id")
        )

        /**
         * File picker limited to these extensions; the chosen URI goes through FolderPickCallback
         * case 2, like openPlaylistLauncher.
         */
        fun showImportDialog(activity: SettingsHubActivity) {
            val imports = arrayOf("tmb", "bak", "db", "zip")
            DialogHelper.showFilePicker(activity, "Import TiviMate (.tmb) or Sparkle TV (.bak) Backup", imports.toSet(), SettingsHubAction3(activity, 7)) { uri -> FolderPickCallback<Uri?>(activity, 2).onActivityResult(uri) }
        }

        /**
         * 0 gives "None", 1 "1 rule", 3 "3 rules".
         */
        fun describeRuleCount(list: ArrayList<*>): String {
            if (list.isEmpty()) return "None"
            return list.size.toString() + " rule" + if (list.size == 1) "" else "s"
        }

        /**
         * Options: "auto" first when allowed, then small, medium, large, then extra_large when
         * allowed. A current value not listed opens the list on the first entry.
         */
        fun showSizePicker(
            activity: SettingsHubActivity,
            layout: LinearLayout,
            key: String,
            title: String,
            allowExtra: Boolean,
            allowAuto: Boolean,
            current: () -> String,
            action: (String) -> Unit
        ) {
            val options = buildList {
                if (allowAuto) add("auto")
                addAll(listOf("small", "medium", "large"))
                if (allowExtra) add("extra_large")
            }
            val optionLabels = options.map { sizeLabel(it, allowAuto) }
            activity.addSettingRow(layout, key, title, sizeLabel(current(), allowAuto), action = {
                val selected = options.indexOf(current()).coerceAtLeast(0)
                activity.showChoiceDialog(title, optionLabels, selected, { activity.showFontsPage(key) }) { index ->
                    action(options[index])
                }
            })
        }

        /**
         * Checks parental access and caps profiles at 50, then asks for a name; the save label is
         * "Next" when other profiles exist.
         */
        fun showAddProfileDialog(activity: SettingsHubActivity) {
            if (!activity.checkParentalAccess(SettingsHubAction3(activity, 26), "profiles:add")) return
            val profiles = activity.profileManager.getProfiles()
            if (profiles.size >= 50) {
                activity.showMessage("Profile limit reached", "You can have up to 50 profiles on an account.", SettingsHubAction3(activity, 27))
                return
            }
            val hasProfiles = profiles.isNotEmpty()
            activity.showTextPrompt("Add profile", "Profile name", "", if (hasProfiles) "Next" else "Save", SettingsHubCallback(activity, profiles, 0), SettingsHubClickAction(activity, 2))
        }

        /**
         * Per-playlist source page with an offset field, a primary action or note, save and
         * remove. The offset comes from the synced plan, defaulting to 0.
         */
        fun showEpgSourceDetail(
            activity: SettingsHubActivity,
            sourceId: String,
            source: PlaylistEntity,
            parentKey: String,
            primary: Boolean
        ) {
            activity.pendingCallback = { openEpgSourcePicker(source, activity) }
            activity.showPage(SettingsTab.TEXT_INPUT, parentKey)
            val layout = activity.createPageLayout()
            val currentOffset = SyncedEpgStore.get(activity).getPlan(source.id)?.feeds?.firstOrNull { it.id == sourceId }?.offset ?: 0
            val offset = activity.addTextInput(layout, "epgsource:offset", "Clock offset in minutes", currentOffset.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
            val rangeHint = activity.addTextRow(layout, "Offset range: -1440 to 1440 minutes.", null)
            if (!primary) activity.addSettingRow(layout, "epgsource:primary", "Set as primary EPG source", "Use this source first for ${source.label}", action = {
                // The chosen source moves to the front of the playlist's selection; the others keep
                // their order behind it.
                val registry = EpgSourceRegistry.get(activity)
                val others = registry.getSourcesForPlaylist(source.id).map { it.id }.filter { it != sourceId }
                registry.setPlaylistSelections(source.id, listOf(sourceId) + others, true, true)
                activity.startEpgSync(false)
                showEpgSourceDetail(activity, sourceId, source, parentKey, true)
            })
            else activity.addTextRow(layout, "Primary EPG source for ${source.label}", null)
            activity.addSettingRow(layout, "epgsource:save", "Save offset", "Apply and sync this source's clock offset", action = ActionLambda2(offset, rangeHint, activity, source, sourceId))
            activity.addSettingRow(layout, "epgsource:remove", "Remove source", "Remove from ${source.label}; keep it in the library", action = RemoveEpgSourceAction(activity, parentKey, source, sourceId, primary))
            activity.focusRow("epgsource:offset")
        }

        /**
         * Edits a library source's name or URL; the other field and the offset are kept on save.
         */
        fun showEpgSourceEditor(sourceId: String, activity: SettingsHubActivity, editUrl: Boolean) {
            val source = EpgSourceRegistry.get(activity).loadState().sources.firstOrNull { it.id == sourceId } ?: run { activity.showEpgLibrary("epglib:add"); return }
            val backTag = if (editUrl) "epgedit:url" else "epgedit:name"
            activity.pendingCallback = { activity.showEpgSourceEditor(sourceId, backTag) }
            activity.showPage(SettingsTab.TEXT_INPUT, if (editUrl) "EPG URL" else "Source name")
            val layout = activity.createPageLayout()
            val value = if (editUrl) source.url else source.name
            val field = activity.addTextInput(layout, "epgfield:value", if (editUrl) "XMLTV URL" else "Source name", value, InputType.TYPE_CLASS_TEXT)
            val status = activity.addTextRow(layout, "", null)
            activity.addSettingRow(layout, "epgfield:save", "Save", null, action = {
                val value = field.text.toString().trim()
                val url = if (editUrl) value else source.url
                val name = if (editUrl) source.name else value
                activity.lifecycleScope.launch { EpgSourceSaver(activity, url, source.offset, sourceId, backTag, status, name).invoke() }
            })
            activity.focusRow("epgfield:value")
        }

        fun showCustomGroupDetail(activity: SettingsHubActivity, playlistId: Long, groupName: String, focusKey: String?) {
            val manager = GroupSettingsStore(activity)
            val settings = manager.getSettings(groupName, playlistId)
            // Non-custom groups send the user back to the list.
            if (!settings.isCustomGroup) { activity.showCustomGroups(null); return }
            activity.customGroup = Pair(playlistId, groupName)
            val title = manager.getDisplayName(playlistId, groupName, "Custom Group")
            activity.showPage(SettingsTab.CUSTOM_GROUP_DETAIL, title)
            val layout = activity.createPageLayout()
            val activePlaylists = activity.sortPlaylists(activity.profileManager.filterPlaylists(activity.playlists).filter { it.isActive })
            val profilePlaylists = activity.sortPlaylists(activity.profileManager.filterPlaylists(activity.playlists))
            val size = GroupSettingsStore.getAllChannelRefs(playlistId, settings).size
            val unit = if (size == 1) "channel" else "channels"
            activity.addSectionHeader(layout, "Channels")
            activity.addSettingRow(layout, "cg:channels", "Manage channels ($size)", if (size == 0) "No channels yet \u2022 Add channels below" else "$size $unit \u2022 View, reorder or remove", action = {
                // The group's channels are listed on the group channels page of its owner playlist.
                val owner = activity.playlists.firstOrNull { it.id == playlistId }
                if (owner != null) activity.refreshPlaylist(owner, groupName, groupName, title, "")
            })
            activity.addSettingRow(layout, "cg:add", "Add channels from any playlist", "Browse groups or search across all active playlists", action = { activity.showMessage("Add channels", "Long-press any channel in Live TV or Search and pick \"Add to group\u2026\", then choose $title.", { showCustomGroupDetail(activity, playlistId, groupName, "cg:add") }) })
            activity.addSectionHeader(layout, "Where this group appears")
            activity.addToggleRow(layout, "cg:show_all", "Show under All playlists", settings.showInAllPlaylists, false, CustomGroupEditor(manager, playlistId, groupName, activity, 0))
            // With no stored assignment, the owner playlist counts as assigned.
            val assigned = settings.assignedPlaylistIds ?: listOf(playlistId)
            val labelsById = profilePlaylists.associateBy({ it.id }, { it.label })
            val names = assigned.mapNotNull { labelsById[it] }
            val assignedLabel = if (names.isEmpty()) {
                if (settings.showInAllPlaylists) "None (All playlists only)" else "None (hidden until assigned)"
            } else {
                names.joinToString(", ")
            }
            activity.addSettingRow(layout, "cg:assigned", "Assigned playlists", assignedLabel, action = {
                val chosen = assigned.toMutableSet()
                showMultiChoice(
                    activity,
                    "Assigned playlists",
                    activePlaylists.map { it.label },
                    BooleanArray(activePlaylists.size) { activePlaylists[it].id in chosen },
                    { index, on ->
                        if (on) chosen.add(activePlaylists[index].id) else chosen.remove(activePlaylists[index].id)
                        // Active playlists are saved in list order, then assigned ids not among
                        // them are kept, so inactive assignments survive editing.
                        manager.setAssignedPlaylistIds(playlistId, groupName, activePlaylists.map { it.id }.filter { it in chosen } + chosen.filter { id -> activePlaylists.none { it.id == id } })
                        activity.onSettingsChanged()
                    },
                ) { showCustomGroupDetail(activity, playlistId, groupName, "cg:assigned") }
            })
            activity.addSectionHeader(layout, "Group actions")
            activity.addSettingRow(layout, "cg:rename", "Rename group", title, action = CustomGroupActionDialog(activity, title, manager, playlistId, groupName, 0))
            activity.addSettingRow(layout, "cg:delete", "Delete custom group", "Remove this custom group from all playlists", action = CustomGroupActionDialog(activity, title, manager, playlistId, groupName, 1))
            activity.focusRow(focusKey ?: "cg:channels")
        }

        @JvmStatic
        fun editExtLogoSource(sourceId: String, host: SettingsHubActivity, isUrl: Boolean) {
            val store = LogoSourceStore(host)
            val source = store.findSourceById(sourceId)
            if (source == null) {
                host.showExternalLogoSources("extlogo:add")
                return
            }
            // The field key is also the editor row to refocus on back.
            val field = if (isUrl) "extlogoedit:url" else "extlogoedit:name"
            host.pendingCallback = SettingsActionRunner(host, sourceId, field, 1)
            host.showPage(SettingsTab.TEXT_INPUT, if (isUrl) "Source URL" else "Source name")
            val layout = host.createPageLayout()
            val input = host.addTextInput(layout, "extlogofield:value", if (isUrl) "Repository, manifest, or folder URL" else "Source name", if (isUrl) source.url else source.name, if (isUrl) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_CLASS_TEXT)
            val error = host.addTextRow(layout, "", null)
            host.addSettingRow(layout, "extlogofield:save", "Save", null, action = LogoSourceAction(input, error, isUrl, source, store, sourceId, host, field))
            host.focusRow("extlogofield:value")
        }

        @JvmStatic
        fun formatIntervalWithNinetyOptionDefault(seconds: Int) = when {
            seconds == 90 -> "90 seconds (Default)"
            else -> "$seconds seconds"
        }

        /**
         * Lists a playlist's hidden or blocked channels by id prefix. Restoring one rebuilds the
         * list, and restoring all returns to the detail row. Ids whose remainder is not a number
         * are skipped.
         */
        @JvmStatic
        fun openChannelVisibility(host: SettingsHubActivity, playlist: PlaylistEntity, blocked: Boolean) {
            val title = if (blocked) "Blocked channels" else "Hidden channels"
            val target = host.currentPage
            val section = host.defaultSectionKeys[target] ?: host.currentSection
            host.lifecycleScope.launch {
                val store = ChannelStateStore(host)
                val prefix = "${playlist.id}-"
                val ids = (if (blocked) store.getBlockedStreamIds() else store.getHiddenStreamIds()).filter { it.startsWith(prefix) }
                // Items show as "Channel <streamId>".
                val items = ids.map { Pair(it, "Channel " + it.removePrefix(prefix)) }
                val restoreOne: (String) -> Unit = { key ->
                    val streamId = key.removePrefix(prefix).toIntOrNull()
                    if (streamId != null) {
                        if (blocked) store.setBlocked(playlist.id, streamId, false) else store.setHidden(playlist.id, streamId, false)
                    }
                    host.onSettingsChanged()
                    openChannelVisibility(host, playlist, blocked)
                }
                val restoreAll: () -> Any? = {
                    ids.forEach { key -> key.removePrefix(prefix).toIntOrNull()?.let { if (blocked) store.setBlocked(playlist.id, it, false) else store.setHidden(playlist.id, it, false) } }
                    host.onSettingsChanged()
                    host.showPlaylistDetail(playlist, "detail:${playlist.id}:" + if (blocked) "blocked_channels" else "hidden_channels")
                }
                showRestoreChoices(host, playlist, title, items, target, section, if (blocked) "Unblock all channels" else "Unhide all channels", restoreAll, restoreOne)
            }
        }

        @JvmStatic
        fun formatIntervalWithThirtyDefault(seconds: Int) = when {
            seconds <= 0 -> "Off"
            seconds == 30 -> "30 seconds (Default)"
            else -> "$seconds seconds"
        }

        @JvmStatic
        fun openGroupVisibility(host: SettingsHubActivity, playlist: PlaylistEntity, blocked: Boolean) {
            val title = if (blocked) "Blocked groups" else "Hidden groups"
            val target = host.currentPage
            val section = host.defaultSectionKeys[target] ?: host.currentSection
            host.lifecycleScope.launch { GroupVisibilityJob(target, title, section, playlist, host, blocked).run() }
        }

        @JvmStatic
        fun formatIntervalWithNinetyDefault(seconds: Int) = when {
            seconds == 90 -> "90 seconds (Default)"
            else -> "$seconds seconds"
        }

        /**
         * Searchable restore list on SUB_CHOICE. currentScreen and lastFocusKey are set first so
         * goBack returns to the calling row.
         */
        @JvmStatic
        fun showRestoreChoices(host: SettingsHubActivity, playlist: PlaylistEntity, title: String, items: List<Pair<String, String>>, screen: SettingsTab, focusKey: String, clearAllTitle: String, onRestoreAll: () -> Any?, onRestore: (String) -> Unit) {
            host.currentScreen = screen
            host.lastFocusKey = focusKey
            host.showPage(SettingsTab.SUB_CHOICE, title)
            // An empty list shows a note and no actions.
            if (items.isEmpty()) { host.addTextRow(host.createPageLayout(), "Nothing here", "No items to show."); return }
            val actions = buildList<SettingsItem> {
                add(Action("hb:clear_all", clearAllTitle, "Restore all ${items.size} items at once") { onRestoreAll() })
                add(Header("hb:hdr", "Items (${items.size})"))
            }
            val rows = items.mapIndexed { i, (key, label) -> Action("hb:$i", label, "Select to restore") { onRestore(key) } }
            SettingsViewFactory.showSearchableList(host, host.pageContainer, "Search\u2026", actions, rows, "hb:clear_all")
        }

        @JvmStatic
        fun formatIntervalOrOff(seconds: Int) = if (seconds <= 0) "Off" else "$seconds seconds"

        /**
         * Multi-select page of rows "multi:<index>", with onDone as back. A checked array shorter
         * than options treats the missing entries as off.
         */
        @JvmStatic
        fun showMultiChoice(host: SettingsHubActivity, title: String, options: List<String>, checked: BooleanArray, onToggle: (Int, Boolean) -> Any?, onDone: () -> Any?) {
            host.pendingCallback = onDone
            host.showPage(SettingsTab.MULTI_CHOICE, title)
            val page = host.createPageLayout()
            options.forEachIndexed { index, option ->
                host.addToggleRow(page, "multi:$index", option, checked.getOrNull(index) == true, false) { on -> onToggle(index, on) }
            }
            host.focusRow("multi:0")
        }

        @JvmStatic
        fun showAffixEditor(host: SettingsHubActivity, isPrefix: Boolean) {
            val title = if (isPrefix) "Prefixes to remove" else "Suffixes to remove"
            val current = if (isPrefix) {
                host.appearanceSettings.preferences.getString("channel_name_prefixes", "") ?: ""
            } else {
                host.appearanceSettings.preferences.getString("channel_name_suffixes", "") ?: ""
            }
            host.pendingCallback = { host.showAppearanceSettings(if (isPrefix) "appearance:prefixes" else "appearance:suffixes") }
            host.showPage(SettingsTab.TEXT_INPUT, title)
            val page = host.createPageLayout()
            // Explains the rule format to the user; the save action parses the text.
            host.addTextRow(page, "Separate rules with new lines or commas. Matching ignores case at the ${if (isPrefix) "start" else "end"} of the channel name.", null)
            val multiLineInput = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            val editText = host.addTextInput(page, "names:field", "One per line", current, multiLineInput).apply {
                setSingleLine(false); setInputType(multiLineInput); setHorizontallyScrolling(false); minLines = 4; maxLines = 8; gravity = Gravity.TOP
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dpToPx(140)).apply { topMargin = host.dpToPx(6); bottomMargin = host.dpToPx(2) }
            }
            host.addSectionHeader(page, "")
            host.addSettingRow(page, "names:save", "Save", "Apply to channel names", action = DeferredAction(5, isPrefix, editText, host))
            host.focusRow("names:field")
        }

        /**
         * Both calls post focus for the same page index, so the later request, lastFocus, wins.
         */
        @JvmStatic
        fun clearSelectionAndFocus(host: SettingsHubActivity, lastFocus: String) {
            host.showParentalSettings(null)
            host.focusRow(lastFocus)
        }

        /**
         * Sources load on the IO dispatcher. Rows are appended afterwards, so focus is requested
         * again at the end.
         */
        @JvmStatic
        fun openEpgSourcePicker(playlist: PlaylistEntity, host: SettingsHubActivity) {
            host.pendingCallback = PlaylistActionHandler(host, playlist, 19)
            host.showPage(SettingsTab.MESSAGE, "EPG sources: ${playlist.label}")
            val page = host.createPageLayout()
            host.epgStatusView = host.addTextRow(page, host.getEpgStatusSummary(), null)
            val isStalker = playlist.type == 3
            val helperText = if (isStalker) "Stalker Portal EPG is primary by default; additional sources fill in missing channels or can be selected per channel in the TV guide." else "The primary source is pulled first; additional sources fill in missing channels or can be selected per channel in the TV guide."
            host.addTextRow(page, helperText, null)
            host.lifecycleScope.launch {
                val registry = EpgSourceRegistry.get(host)
                val sources = withContext(Dispatchers.IO) { registry.getSourcesForPlaylist(playlist.id) }
                // The first selected source is the primary one.
                sources.forEachIndexed { index, source ->
                    host.addSettingRow(page, "epgsrc:${source.id}", source.name, if (index == 0) "Primary source" else "Additional source") {
                        showEpgSourceDetail(host, source.id, playlist, "epgsrc:${source.id}", index == 0)
                    }
                }
                if (sources.isEmpty()) host.addTextRow(page, if (isStalker) "Only the Stalker Portal EPG is used." else "No EPG sources assigned.", null)
                host.addSettingRow(page, "epgsrc:add", "Add EPG source", "Choose a source from the EPG library", action = PlaylistActionHandler(host, playlist, 20))
                host.focusRow(null)
            }
        }

        @JvmStatic
        fun applyParentalPolicy(parental: ParentalControl, key: String, host: SettingsHubActivity, policy: ParentalPolicy, focusKey: String) {
            // Saves the policy, marks the change and rebuilds the policy page on focusKey.
            parental.savePolicy(key, policy)
            host.onSettingsChanged()
            host.showProfilePolicy(key, focusKey)
        }

        /**
         * 3725 seconds shows "1h 2m", 125 "2m 5s", 45 "45s". Recordings titled "Live" show only
         * the channel name.
         */
        @JvmStatic
        fun showRecordings(host: SettingsHubActivity) {
            host.pendingCallback = SettingsHubAction4(host, 15)
            host.showPage(SettingsTab.MESSAGE, "Recordings")
            val page = host.createPageLayout()
            val recordings = RecordingStore(host).loadRecordings()
            if (recordings.isEmpty()) {
                host.addTextRow(page, "No recordings", "Record a channel from its long-press menu.")
            } else {
                host.addSettingRow(page, "recs:clear", "Clear all recordings", "${recordings.size} saved", action = { host.showConfirmDialog("Clear all recordings", "Remove all ${recordings.size} saved recordings from the list?", "Clear", SettingsHubAction4(host, 16), SettingsHubAction4(host, 17)) })
                host.addSectionHeader(page, "Recordings (press OK to play)")
                for (recording in recordings) {
                    val display = if (recording.title == "Live") recording.channelName else "${recording.title} - ${recording.channelName}"
                    val seconds = recording.durationSeconds
                    val hours = seconds / 3600
                    val minutes = (seconds % 3600) / 60
                    val remSeconds = seconds % 60
                    val duration = when {
                        hours > 0 -> "${hours}h ${minutes}m"
                        minutes > 0 -> "${minutes}m ${remSeconds}s"
                        else -> "${remSeconds}s"
                    }
                    host.addSettingRow(page, "rec:${recording.id}", display, duration, action = DispatchAction(host, 13, recording))
                }
            }
            host.reselectCurrentPage()
        }

        /**
         * Centres the view in its nearest ScrollView, clamped to the scroll range. A 100px row at
         * 1500px with a 1000px viewport gives 1500 + 50 − 500 = 1050.
         */
        @JvmStatic
        fun scrollToCenter(focusedView: View, animate: Boolean) {
            // Nearest enclosing ScrollView
            var parent: ViewParent? = focusedView.parent
            var root: ScrollView? = null
            while (parent != null) {
                if (parent is ScrollView) {
                    root = parent
                    break
                }
                parent = parent.parent
            }
            root ?: return
            val child = root.getChildAt(0) ?: return
            val targetLocation = IntArray(2)
            focusedView.getLocationOnScreen(targetLocation)
            val contentLocation = IntArray(2)
            child.getLocationOnScreen(contentLocation)
            val relativeY = targetLocation[1] - contentLocation[1]
            val viewportHeight = root.height
            val y = (relativeY + focusedView.height / 2 - viewportHeight / 2).coerceIn(0, (child.height - viewportHeight).coerceAtLeast(0))
            if (animate) root.smoothScrollTo(0, y) else root.scrollTo(0, y)
        }

        /**
         * Preselects the active profile; an empty list shows a toast instead.
         */
        @JvmStatic
        fun showRemoveProfilePicker(host: SettingsHubActivity) {
            if (!host.checkParentalAccess(SettingsHubAction4(host, 25), "profiles:remove")) return
            val mgr = host.profileManager
            val profiles = mgr.getProfiles()
            if (profiles.isEmpty()) return Toast.makeText(host, "No profiles available", Toast.LENGTH_SHORT).show()
            val mgr2 = host.profileManager
            val idx = profiles.indexOf(mgr2.getActiveProfile())
            host.showChoiceDialog("Remove profile", profiles, if (idx < 0) 0 else idx, onSelected = SettingsHubCallback(profiles, host, 18))
        }

        /**
         * Same checks as removal, with its own gate action and pick case.
         */
        @JvmStatic
        fun showRenameProfilePicker(host: SettingsHubActivity) {
            if (!host.checkParentalAccess(SettingsHubAction4(host, 26), "profiles:rename")) return
            val mgr = host.profileManager
            val profiles = mgr.getProfiles()
            if (profiles.isEmpty()) return Toast.makeText(host, "No profiles available", Toast.LENGTH_SHORT).show()
            val mgr2 = host.profileManager
            val idx = profiles.indexOf(mgr2.getActiveProfile())
            host.showChoiceDialog("Rename profile", profiles, if (idx < 0) 0 else idx, onSelected = SettingsHubCallback(host, profiles, 19))
        }

    }
}
