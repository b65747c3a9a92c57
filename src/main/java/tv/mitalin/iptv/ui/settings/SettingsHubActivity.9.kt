package tv.mitalin.iptv.ui.settings

import M1.e0_2
import android.os.SystemClock
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import com.google.gson.JsonParser
import java.net.URI
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlinx.coroutines.launch
import settingshub.EditorialMenuTag
import app.settings.SettingsTab
import tv.mitalin.iptv.data.AccountSyncManager2
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.DriveBackupStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.LogoSourceLoader
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.data.ReminderPrefs
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.util.AccountPrefs

class SettingsHubActivity : HostActivity() {
    private var backPressed = false
    private var subtitleView: TextView? = null
    private var runningTask: e0_2? = null
    private var dirty = false
    private var backAction: (() -> Unit)? = null
    private var accessGrantedCallback: (() -> Unit)? = null
    private var accessDeniedCallback: (() -> Unit)? = null
    private var pendingDrive = false
    private lateinit var appearanceSettings: AppearanceSettings
    private var lastBackTimestamp: Long? = null
    private lateinit var playbackSettings: PlaybackSettingsStore
    private lateinit var prefsManager: AccountPrefs
    private val entitlementManager: EntitlementManager by lazy { EntitlementManager.get(this) }
    private val reminderPrefs: ReminderPrefs by lazy { ReminderPrefs(this) }
    private val recordingStore: RecordingStore by lazy { RecordingStore(this) }
    private val remoteKeyMapper: RemoteKeyMapper by lazy { RemoteKeyMapper(this) }
    private val database: AppDatabase by lazy { AppDatabase.getInstance(this) }
    private var currentPage = SettingsTab.MAIN
    private var currentSection = "general"
    private var playlists: List<Any> = emptyList()
    private val expandedPlaylistPanels = LinkedHashSet<String>()
    private val playlistPanelStatuses = LinkedHashMap<String, Any>()
    private var returnPage = SettingsTab.EPG
    private var backupExportOptions = BackupManager.BackupExportOptions()
    /**
     * A null uri means no document was chosen, and then nothing is written. backupExportOptions is
     * read when the result arrives, so it has to be set before the launcher is started.
     */
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        if (uri != null) writeBackup(uri, backupExportOptions)
    }
    private val activityResultLauncher = registerForActivityResult(q_2(1)) { handleActivityResult(it) }
    private val filePickerLauncher = registerForActivityResult(q_2(5)) { handleFilePickerResult(it) }

    private fun showExternalLogoSources(restoreFocusId: String?) {
        backAction = { showAppearancePage() }
        showPage(SettingsTab.MESSAGE, "External logo sources")
        val layout = createPageLayout()
        addInfoText(layout, "Add GitHub repository/folder URLs (e.g. tv-logo/tv-logos), JSON manifests, or web logo directories. Sources sync across devices when cloud sync is enabled.")
        addActionRow(layout, "extlogo:add", "Add logo source", "Add a GitHub repository, JSON manifest, or directory URL") { promptExternalLogoSource() }
        // A missing or blank entry gives an empty list. runCatching and the isJsonArray check also
        // turn malformed JSON or a non-array into an empty list instead of an exception.
        val json = applicationContext.getSharedPreferences("external_logo_sources", 0).getString("sources_json", null) ?: ""
        var sources: Iterable<ExternalLogoSource> = emptyList()
        if (!json.isBlank()) {
            val element = runCatching { JsonParser.parseString(json) }.getOrNull()
            if (element != null && element.isJsonArray) {
                sources = IptvSettings.parseExternalLogoSources(element.asJsonArray)
            }
        }
        for (source in sources) {
            // If the URL doesn't parse or has no host, the host is empty and the subtitle shows
            // only the cache state. For example, a host of "github.com" with 120 cached entries
            // gives "github.com · 120 logos cached", and a source with no host and no cache stamp
            // gives "Not indexed yet".
            val host = runCatching { URI(source.sourceUrl).host }.getOrNull() ?: ""
            val cached = LogoSourceLoader.readCacheStamp(LogoSourceLoader.cacheFileFor(this, source.sourceUrl))
            val subtitle = buildString {
                if (!host.isBlank()) append(host)
                if (cached != null) {
                    // The separator is only added when a host was already written.
                    if (isNotEmpty()) append(" \u00b7 ")
                    append("${cached.entryCount} logos cached")
                } else {
                    if (isNotEmpty()) append(" \u00b7 ")
                    append("Not indexed yet")
                }
            }
            // The row id is built from sourceId, so a restoreFocusId of the same form refocuses
            // this source.
            addActionRow(layout, "extlogo:${source.sourceId}", source.sourceName, subtitle) { showLogoSourceOptions(source) }
        }
        focusRow(restoreFocusId)
    }

    private fun showFontsPage(restoreFocusId: String?) {
        backAction = { showAppearancePage() }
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
        // An unset group bold flag reads as false, while the channel flag below reads as true.
        addToggleRow(layout, "fonts:groups_bold", "Bold group names",
            appearanceSettings.prefs.getBoolean("groups_font_bold", false), false) { bold ->
            appearanceSettings.prefs.edit().putBoolean("groups_font_bold", bold).apply()
            onSettingsChanged()
        }
        addSectionHeader(layout, "Channels")
        addSectionFontSizeRow(layout, "fonts:channels_size", "Channel name font size",
            { appearanceSettings.channelsFontSize }) { size -> appearanceSettings.channelsFontSize = size; onSettingsChanged() }
        addToggleRow(layout, "fonts:channels_bold", "Bold channel names",
            appearanceSettings.prefs.getBoolean("channels_font_bold", true), false) { bold ->
            appearanceSettings.prefs.edit().putBoolean("channels_font_bold", bold).apply()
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
            appearanceSettings.prefs.getBoolean("apply_fonts_to_settings", false), false) { include ->
            appearanceSettings.prefs.edit().putBoolean("apply_fonts_to_settings", include).apply()
            onSettingsChanged()
            // Rebuilds the page so the Settings size and bold rows switch between editable and
            // disabled, with focus kept on this toggle.
            showFontsPage("fonts:settings_include")
        }
        // The Settings size and bold rows only apply once Settings follow the font changes.
        if (appearanceSettings.prefs.getBoolean("apply_fonts_to_settings", false)) {
            addSectionFontSizeRow(layout, "fonts:settings_size", "Settings font size",
                { appearanceSettings.settingsFontSize }) { size -> appearanceSettings.settingsFontSize = size; onSettingsChanged() }
            addToggleRow(layout, "fonts:settings_bold", "Bold Settings text",
                appearanceSettings.prefs.getBoolean("settings_font_bold", false), false) { bold ->
                appearanceSettings.prefs.edit().putBoolean("settings_font_bold", bold).apply()
                onSettingsChanged()
            }
        } else {
            // The disabled placeholders reuse the same row ids as the editable rows, so a focus id
            // restores either way.
            addActionRow(layout, "fonts:settings_size", "Settings font size",
                "Enable 'Include Settings in font changes' above", false)
            addActionRow(layout, "fonts:settings_bold", "Bold Settings text",
                "Enable 'Include Settings in font changes' above", false)
        }
        // With no focus to restore, focus starts on the global font size row.
        focusRow(restoreFocusId ?: "fonts:global_size")
    }

    /**
     * Only key-down events are handled here; key-up and events with no focused view fall through
     * to the default dispatch. Up and Down move focus by one row through moveFocus, Center and
     * Enter click the focused view, and Left acts as Back.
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
            KeyEvent.KEYCODE_DPAD_UP -> return moveFocus(-1)
            KeyEvent.KEYCODE_DPAD_DOWN -> return moveFocus(1)
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // A focused view that isn't clickable falls through to the default dispatch
                // instead of consuming the key.
                if (focus.isClickable) { focus.performClick(); return true }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left is left to an EditText so it can move the text cursor instead of leaving
                // the page.
                if (focus !is EditText) { goBack(); return true }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Every page other than MAIN, ACCOUNT and ABOUT counts as a sub page.
     */
    private fun isSubPage(): Boolean {
        val page = currentPage
        return page != SettingsTab.MAIN && page != SettingsTab.ACCOUNT && page != SettingsTab.ABOUT
    }

    private fun showGeneralPage(restoreFocusId: String?) {
        // Restricted profiles must pass the parental gate unless a recent unlock is still valid.
        if (!ParentalControl(this).currentRules().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.settingsUnlockedUntil
        ) {
            gatePage("parental", { showGeneralPage(restoreFocusId) }, { goBack() }, false)
            return
        }
        // The section is only recorded once the gate has been passed.
        currentSection = "general"
        showPage(SettingsTab.GENERAL, "General")
        val layout = createPageLayout()
        addSectionHeader(layout, "Startup")
        val startupGroup = prefsManager.startupGroup()
        val startupGroupRow = addActionRow(layout, "general:startup_group", "Open Live TV group on startup",
            when {
                // A null group means the default and "first" means the first available group. Any
                // other value is a specific group whose name is filled in asynchronously below.
                startupGroup == null -> "Default"
                startupGroup == "first" -> "First available Live TV group"
                else -> "Selected Live TV group"
            }) { showStartupGroupPicker() }
        // The every-open toggle only applies once a startup group is chosen. Without one, the row
        // opens the group picker instead.
        if (startupGroup != null) {
            if (startupGroup != "first") {
                lifecycleScope.launch { showStartupGroupName(startupGroupRow, startupGroup) }
            }
            addToggleRow(layout, "general:startup_group_every_open", "Open startup group on every app open",
                prefsManager.openStartupGroupEveryTime(), false) { prefsManager.setOpenStartupGroupEveryTime(it) }
        } else {
            addActionRow(layout, "general:startup_group_every_open", "Open startup group on every app open",
                "Choose a startup group first") { showStartupGroupPicker() }
        }
        addToggleRow(layout, "general:auto_boot", "Auto-start app on boot",
            prefsManager.prefs.getBoolean("auto_start_on_boot", false), !hasPremium()) { enabled ->
            prefsManager.prefs.edit().putBoolean("auto_start_on_boot", enabled).apply()
            // Rebuilds the page so the overlay permission row appears or disappears with the boot
            // and wake toggles.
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
            if (!Settings.canDrawOverlays(this)) {
                addActionRow(layout, "general:overlay_perm", "Allow display over other apps",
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
        // Memory saver is stored in its own preferences file, not in prefsManager.prefs.
        addToggleRow(layout, "general:memory_saver", "Memory saver mode",
            getSharedPreferences("memory_saver", 0).getBoolean("memory_saver_enabled", false), false) { enabled ->
            getSharedPreferences("memory_saver", 0).edit().putBoolean("memory_saver_enabled", enabled).apply()
        }
        addTextRow(layout, "Recommended for 1\u20132 GB devices with large playlists",
            "Loads channel groups on demand instead of keeping full playlists in RAM, and releases cached catalogues when switching sections or under memory pressure. First-time group opens after a playlist refresh may take a moment longer.",
            true)
        addSectionHeader(layout, "Network and provider compatibility")
        val userAgent = playbackSettings.userAgent()
        addActionRow(layout, "general:user_agent", "User-Agent",
            if (userAgent.isBlank()) "Default IPTV user-agent (IPTVSmartersPro)" else userAgent, false, !hasPremium()) {
            editUserAgent()
        }
        val udpProxy = if (playbackSettings.udpProxyHost().isBlank()) {
            "Not configured"
        } else {
            "${playbackSettings.udpProxyHost()}:${playbackSettings.prefs.getInt("udp_proxy_port", 4022).coerceIn(1, 65535)}"
        }
        addActionRow(layout, "general:udp_proxy", "UDP proxy", udpProxy, false, !hasPremium()) { editUdpProxy() }
        addSectionHeader(layout, "Backup & restore")
        addActionRow(layout, "general:export", "Backup data (Local or Google Drive)",
            "Choose scope (Account, Profiles or Device), secret encryption & destination", false, !hasPremium()) {
            showBackupExport()
        }
        addActionRow(layout, "general:import", "Restore data (Local or Google Drive)",
            "Preview backup contents, Merge or Replace, and restore safely", false, !hasPremium()) {
            showBackupRestore()
        }
        addActionRow(layout, "general:drive", "Google Drive backup connection", googleDriveStatus, false, !hasPremium()) {
            showGoogleDrivePage(null, false)
        }
        addActionRow(layout, "general:import_tivimate", "Transfer from TiviMate or Sparkle TV",
            "Import playlists and EPG sources from a .tmb or .bak backup file") { pickTiviMateBackup() }
        addTextRow(layout, "Portable & direct backups",
            "Backups are generated directly on this device or uploaded straight to your own Google Drive. Full channel catalogues, XMLTV guide caches and artwork caches are never copied into backups. Credentials and tokens are redacted by default unless protected with an AES-256 encryption passphrase.",
            true)
        focusRow(restoreFocusId)
    }

    /**
     * The result has to be set before super.finish() to reach the caller. The zero transition
     * after it turns off the exit animation.
     */
    override fun finish() {
        if (dirty) setResult(RESULT_OK)
        super.finish()
        overridePendingTransition(0, 0)
    }

    private fun hasPremium(): Boolean = entitlementManager.hasPremium()

    private fun showGoogleDrivePage(restoreFocusId: String?, openedFromBackup: Boolean) {
        val driveStore = DriveBackupStore(this)
        val state = driveStore.state()
        // Back returns to the backup export page when this page was opened from it, and otherwise
        // to the General page with the Drive row focused.
        backAction = { if (openedFromBackup) showBackupExport() else showGeneralPage("general:drive") }
        showPage(SettingsTab.MESSAGE, "Google Drive Connection")
        val layout = createPageLayout()
        addTextRow(layout, "User-owned Google Drive integration",
            "Nimbra connects directly from your device to Google Drive API v3 using your own Google OAuth credentials or access token. Backups never pass through Nimbra servers.",
            true)
        addInfoText(layout, "Status", googleDriveStatus)
        val clientId = state.clientId
        addActionRow(layout, "gdrive:client_id", "1. Set Google OAuth Client ID (TV & Limited Input)",
            if (clientId.isBlank()) "Tap to enter your Google Cloud OAuth Client ID" else clientId) {
            editDriveClientId(state, driveStore, openedFromBackup)
        }
        addActionRow(layout, "gdrive:device_flow", "2. Pair via Google Device Code (Recommended for TV)",
            "Displays a code to enter at google.com/device") { startDriveDeviceFlow(state, driveStore, openedFromBackup) }
        addActionRow(layout, "gdrive:token", "Alternative: Paste Direct OAuth Access Token",
            "For one-off backup or restore with a Bearer token") { pasteDriveAccessToken(driveStore, openedFromBackup) }
        // Disconnect is only offered while the stored state reports a connection.
        if (state.connected) {
            addActionRow(layout, "gdrive:disconnect", "Disconnect Google Drive",
                "Clear stored Google Drive tokens from this device") { disconnectDrive(driveStore, openedFromBackup) }
        }
        focusRow(restoreFocusId ?: "gdrive:client_id")
    }

    /**
     * Sets dirty so that finish() reports RESULT_OK even if the result here is skipped while the
     * activity is finishing or destroyed. The account is always marked dirty, but a sync request
     * is only made when sync is enabled.
     */
    private fun onSettingsChanged() {
        dirty = true
        if (!isFinishing && !isDestroyed) {
            setResult(RESULT_OK)
        }
        AccountSyncManager2.markDirty(null)
        if (prefsManager.isSyncEnabled()) {
            AccountSyncManager2.requestSync(applicationContext)
        }
    }
}
