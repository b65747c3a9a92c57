package tv.mitalin.iptv.ui.settings

import app.tracking.DispatchLambda
import actions.InstallUpdateAction
import app.tracking.UiActionTask
import app.host.HostActivity
import app.search.DispatchAction
import app.settings.AccountActionLambda
import hub.AddCustomButtonAction
import hub.AssignKeyAction
import app.settings.CheckForUpdateTask
import app.settings.ChoosePlaylistDialogAction
import app.settings.ProfileActionLambda
import hub.ReopenPageAction
import app.settings.SelectorFunctions
import app.settings.SettingsHubAction
import app.settings.SettingsHubClickAction
import app.settings.SettingsHubHandler
import app.settings.SettingsHubNavAction
import hub.SettingsRowAction
import app.settings.SettingsTab
import app.settings.SettingsToggleCallback
import app.remote.PairingController
import app.dispatch.RemoteControlController

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import android.widget.TextView

import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.BackupManager.BackupExportOptions
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalAccess
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileManager
import tv.mitalin.iptv.data.RemoteKeyMapper
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.AppUpdateManager
import tv.mitalin.iptv.util.AppUpdater
import tv.mitalin.iptv.util.UpdateCheckResult

class SettingsHubActivity : HostActivity() {
    lateinit var channelHelper: ChannelHelper
    var dirty = false
    var currentSection = "general"
    var isVisible = false

    var titleView: TextView? = null
    var subtitleView: TextView? = null
    var footerLabel: TextView? = null
    var appSettings: InstallUpdateAction? = null

    var playlists: List<Any?> = emptyList()
    val selectedKeys: MutableSet<String?> = mutableSetOf<String?>()
    val cachedStatuses: MutableMap<String?, Any?> = mutableMapOf<String?, Any?>()
    var exportOptions: BackupExportOptions = BackupExportOptions()

    lateinit var parentalPrefs: ParentalControl
    lateinit var profileManager: ProfileManager
    /**
     * A property initializer registers the launcher during construction, which meets the rule that
     * registerForActivityResult is called before the activity starts.
     */
    val activityResultLauncher = registerForActivityResult(q_2(1), ChoosePlaylistDialogAction(this, 1))
    lateinit var prefsManager: AccountPrefs
    /**
     * EntitlementManager is created on first access, which happens only when the plan row reads
     * it.
     */
    val lazyTheme: Lazy<EntitlementManager> = lazy(SettingsHubAction(this, 5))

    var detailJob: Job? = null
    var pendingCallback: (() -> Unit)? = null
    var pendingJobB: Job? = null
    var statusJob: Job? = null

    /**
     * Account / sync settings page.
     *
     * Shows sign-in state, plan status, a relink warning when the last sync
     * failed with an auth error, and the cloud sync toggles.
     */
    fun showAccountSettings(focusKey: String?) {
        // Settings open only if parental access allows them or an unlock window is still running.
        // The window is measured on SystemClock.elapsedRealtime, which counts from boot and keeps
        // counting in sleep, so settingsUnlockUntil must be on that same clock. The early return
        // leaves currentSection unchanged.
        if (!ParentalAccess.readState(ParentalAccess(this)).canAccessSettings && SystemClock.elapsedRealtime() >= IptvSettings.settingsUnlockUntil) {
            this.gatePage("parental", ReopenPageAction(this, focusKey, 1), SettingsHubAction(this, 20), false)
            return
        }
        currentSection = "account"
        showPage(SettingsTab.ACCOUNT, "Account")
        val page = createPageLayout()
        val sessionStore = AccountSessionStore(this)
        val session = sessionStore.readSession()

        addSectionHeader(page, "Account")

        if (session == null) {
            addStaticRow(page, "Not signed in", "Sign in to sync your playlists, profiles and addons.")
            addSettingRow(page, "account:signin", "Sign in or link device", "Scan QR code or sign in with your email", false, false, SettingsHubAction(this, 21))
        } else {
            // A blank email is shown as "Signed in" rather than an empty title.
            val display = if (session.email.isBlank()) "Signed in" else session.email
            addStaticRow(page, display, "Signed in with your Nimbus account")
        }

        val planValue = if (this.isSettingsLocked) {
            val em = this.lazyTheme.value
            val planLabel = if (em.isEntitlementValid()) {
                // The stored plan name falls back to "Premium" when it is missing or stored as
                // null.
                em.prefs.getString("cached_plan_name", "Premium") ?: "Premium"
            } else {
                "Free"
            }
            "Nimbus Premium ($planLabel)"
        } else {
            "Free Mode: Upgrade at nimbus-app.example/pricing"
        }
        addStaticRow(page, "Current Plan", planValue)

        if (session != null && !this.isSettingsLocked) {
            addSettingRow(page, "account:redeem", "Redeem Licence Code", "Activate Nimbus Premium on this account", false, false, AccountActionLambda(this, session, 3))
            addSettingRow(page, "account:check", "Refresh Licence Status", "Check if your account was upgraded", false, false, SettingsHubAction(this, 23))
        }

        val rawSyncStatus = if (this.prefsManager.isAccountWebSyncEnabled()) {
            this.prefsManager.getLastAccountSyncStatus()
        } else {
            "Cloud sync is off on this device"
        }
        // The relink row depends on matching text in the last sync status. "401" is matched
        // exactly, while "expired" and "unauthorized" match in any case, so "Token Expired" also
        // counts.
        val relinkNeeded = rawSyncStatus.contains("401", ignoreCase = false)
            || rawSyncStatus.contains("expired", ignoreCase = true)
            || rawSyncStatus.contains("unauthorized", ignoreCase = true)

        // The relink row needs a session as well; signed-out users get only the sign-in row.
        if (session != null && relinkNeeded) {
            addSettingRow(page, "account:relink", "Re-link account", "Session expired or revoked. Click to reconnect your account.", false, false, DispatchAction(sessionStore, 6, this))
        }

        addSectionHeader(page, "Sync")
        val webSyncOn = this.prefsManager.isAccountWebSyncEnabled()
        val cloudSyncSubtitle = "Cloud sync copies your setup and watch history to your Nimbus account, including saved IPTV provider passwords and playlist access tokens."
        // The fifth argument is true only when settings are unlocked, a session exists and cloud
        // sync is currently off.
        addToggleRow(page, "account:web_sync", "Cloud sync on this device", webSyncOn, !this.isSettingsLocked && session != null && !webSyncOn, SettingsToggleCallback(this, 6))
        addStaticRow(page, cloudSyncSubtitle)
        if (!webSyncOn) {
            addStaticRow(page, "Streaming still requires internet. Data already synced stays in your Nimbus account.")
        }
        // The shown state is ANDed with webSyncOn, so automatic sync always shows off while cloud
        // sync is off, whatever its own stored value is.
        addToggleRow(page, "account:auto_sync", "Sync app changes automatically", this.prefsManager.isSyncAppChangesAutomatically() && webSyncOn, !this.isSettingsLocked, SettingsToggleCallback(this, 5))
        if (session != null) {
            // Sync now is enabled only while cloud sync is on; its subtitle explains why when it
            // is off.
            val syncEnabled = webSyncOn
            addSettingRow(page, "account:sync", "Sync now", if (webSyncOn) "Pull and push playlists, addons and channel changes" else "Disabled while cloud sync is off", syncEnabled, !this.isSettingsLocked, AccountActionLambda(this, session, 0))
            val displayEmail = if (session.email.isBlank()) "Remove this account from the device" else session.email
            addSettingRow(page, "account:logout", "Log out", displayEmail, false, false, AccountActionLambda(session, this))
            addSettingRow(page, "account:delete", "Delete account", "Permanently delete your account, licence and synced data", false, false, AccountActionLambda(this, session, 2))
        }

        addSectionHeader(page, "Sync status")
        // footerLabel holds this row's TextView. It always shows the raw last sync status, even
        // when cloud sync is off, unlike rawSyncStatus above.
        this.footerLabel = addStaticRow(page, this.prefsManager.getLastAccountSyncStatus())
        // With no focus key, focus lands on the cloud sync toggle.
        restoreFocus(focusKey ?: "account:web_sync")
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
        pendingCallback = ProfileActionLambda(this, "remote:$key", 9)
        showPage(SettingsTab.MESSAGE, pageTitle)
        val page = createPageLayout()

        addSettingRow(
            page,
            "rc_capture:$key",
            "+ Add custom button…",
            "Press any hardware remote key to map it",
            false,
            false,
            AddCustomButtonAction(this, isGuide, key, 0)
        )

        val allHardwareBtns: List<String> = RemoteKeyMapper.buttonNames
        val customList = this.remoteKeyMapper.getCustomButtons()
        // Hardware buttons are listed first, then custom ones, and rows follow this order.
        val combinedList = allHardwareBtns + customList

        // Short and long press on the same page offer the same action list.
        val actionSet: List<String> = when (key) {
            "player",
            "player_long" -> RemoteKeyMapper.playerActions
            "guide_long",
            "guide" -> RemoteKeyMapper.guideActions
            else -> RemoteKeyMapper.actionIds
        }

        // Labels are built once and shared by every row's selector.
        val actionLabels = actionSet.map { IptvSettings.actionLabel(it) }

        for (btn in combinedList) {
            // Row keys take the form "rc:<page>:<button>", for example "rc:guide_long:<button>"
            // for a long-press row.
            val targetKey = "rc:$key:$btn"
            val label = IptvSettings.buttonLabel(btn, false)
            addSettingRow(
                page, targetKey, label,
                IptvSettings.actionLabel(this.remoteKeyMapper.getAction(key, btn)),
                false, false,
                AssignKeyAction(this, key, btn, actionSet, pageTitle, label, actionLabels, isGuide, targetKey, 0)
            )

            // Long-press rows are added only for navigation keys and custom buttons. The "custom_"
            // prefix check is case-sensitive.
            if (btn in RemoteKeyMapper.navigationKeys || btn.startsWith("custom_", ignoreCase = false)) {
                val longTargetKey = "rc:$longKey:$btn"
                val longLabel = IptvSettings.buttonLabel(btn, true)
                addSettingRow(
                    page, longTargetKey, longLabel,
                    IptvSettings.actionLabel(this.remoteKeyMapper.getAction(longKey, btn)),
                    false, false,
                    AssignKeyAction(this, longKey, btn, actionSet, pageTitle, longLabel, actionLabels, isGuide, longTargetKey, 1)
                )
            }
        }

        // Without a focus key the current page is reselected instead of restoring a row.
        if (focusKey != null) {
            restoreFocus(focusKey)
        } else {
            reselectCurrentPage()
        }
    }

    fun showAddonSettings(focusKey: String?) {
        currentSection = "addons"
        showPage(SettingsTab.ADDONS, "Addons")
        val page = createPageLayout()
        val addonStore = AddonStore(this)

        addSectionHeader(page, "Launch")
        val launchToAddons = addonStore.getLaunchToAddons()
        addToggleRow(page, "addons:launch", "Open Addons on launch", launchToAddons, false, DispatchLambda(this, 24, addonStore))

        addSectionHeader(page, "Add-ons & Media Servers")
        addSettingRow(page, "addons:settings", getString(2131886179), "Layout, appearance, catalogues, streaming and Debrid", false, false, SettingsHubClickAction(this, 4))
        addSettingRow(page, "addons:manager", "Manage add-ons", "Install, remove, enable/disable and reorder add-ons", false, false, SettingsHubClickAction(this, 5))
        val debridStore = DebridStore(this)
        val debridStatus = debridStore.statusSummary()
        addSettingRow(page, "addons:debrid", "Direct Debrid Integration", debridStatus, false, false, SettingsHubClickAction(this, 6))
        addSettingRow(page, "addons:servers", "Manage media servers", "Connect Jellyfin, Plex and Emby servers", false, false, SettingsHubClickAction(this, 7))

        addSectionHeader(page, "Scrobbling & Tracking")
        addSettingRow(page, "addons:tracking", "Trakt, Simkl & MDBList (${this.profileManager.getActiveProfile()})", this.trackingStatusSummary(), false, false, SettingsHubClickAction(this, 8))

        addStaticRow(page, getString(2131886293))
        restoreFocus(focusKey ?: "addons:launch")
    }

    /** Remote key mapper hub. Detail pages handle per-button action selection. */
    fun showRemoteSettings(focusKey: String?) {
        currentSection = "remote"
        showPage(SettingsTab.REMOTE, "Remote control")
        val page = createPageLayout()

        // --- TV Guide buttons ---
        addSectionHeader(page, "TV guide")
        addSettingRow(page, "remote:guide", "TV guide", "Assign short and long-press buttons in the TV guide", false, !this.isSettingsLocked, SettingsRowAction(this, 22))
        addToggleRow(page, "remote:back_current_progs", "Use Back to return to current programmes", this.remoteKeyMapper.prefs.getBoolean("use_back_current_progs", true), !this.isSettingsLocked, SettingsHubHandler(this, 2))

        // --- Player buttons ---
        addSectionHeader(page, "Player")
        addSettingRow(page, "remote:player", "Player", "Assign short and long-press buttons while watching", false, !this.isSettingsLocked, SettingsRowAction(this, 23))
        addToggleRow(page, "remote:seeking", "Use Left/Right for seeking while watching catch-up", this.remoteKeyMapper.isSeekWithLeftRight(), false, SettingsHubHandler(this, 3))
        addToggleRow(page, "remote:left_rewind_live_catchup", "Use Left to rewind live catch-up channels", this.remoteKeyMapper.prefs.getBoolean("rewind_live_catchup_left", false), false, SettingsHubHandler(this, 4))

        val playerSteps = "Skip step (catch-up / live)"
        addDurationRow(page, "remote:skip_steps", playerSteps, SelectorFunctions.perClickLabel)

        val rwFfCatchup = this.remoteKeyMapper.prefs.getBoolean("use_rw_ff_pause_catchup", true)
        addToggleRow(page, "remote:rw_ff_catchup", "Use RW/FF/Pause for seeking/pause while watching catch-up", rwFfCatchup, !this.isSettingsLocked, SettingsHubHandler(this, 5))
        // A mode of 0 means media keys; any other value shows as D-pad left/right.
        val rwFfLabel = if (this.remoteKeyMapper.getRewindFfMode() == 0) "Media keys" else "D-pad left/right"
        addSettingRow(page, "remote:rewind_ff", "Rewind / fast-forward buttons", rwFfLabel, false, !this.isSettingsLocked, SettingsRowAction(this, 24))

        // --- Subtitle options ---
        addSubtitleSettings(page)

        // --- Phone & Tablet Remote Control (LAN pairing) ---
        // Only shown on TVs.
        val uiMode = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val pm = packageManager
        // Any one of the three checks marks the device as a TV. A missing UiModeManager makes only
        // the first check false.
        val isTv = (uiMode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                   pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                   pm.hasSystemFeature("android.hardware.type.television")
        if (isTv) {
            addSectionHeader(page, "Phone & Tablet Remote")
            val ctrl = RemoteControlController(this, 4)
            // Phone remote control counts as allowed until "enabled" is saved as false.
            val enabled = (ctrl.second as SharedPreferences).getBoolean("enabled", true)
            addToggleRow(page, "remote:phone_enabled", "Allow phone remote control", enabled, !this.isSettingsLocked, SettingsHubHandler(this, 7))
            val pairedCount = ctrl.loadPairedClients().size
            val ip = PairingController.findLocalIp()
            // Port of the running server if it has one, else the saved port
            val port = PairingController.activeServer?.port?.takeIf { it > 0 } ?: ctrl.getPreferredPort()
            val subtitle_parts = buildString {
                append(if (pairedCount == 0) "No phones paired" else "$pairedCount paired phone(s)")
                if (ip != null && !ip.isBlank()) append("  •  " + ip + ":" + port)
            }
            addSettingRow(page, "remote:phone_pair", "Pair phone / tablet", subtitle_parts, false, !this.isSettingsLocked, SettingsRowAction(this, 19))
            // The unpair row appears only when at least one phone is paired.
            if (pairedCount > 0) {
                addSettingRow(page, "remote:phone_unpair", "Unpair all phones", "Revoke LAN remote access for $pairedCount device(s)", false, false, DispatchAction(ctrl, 14, this))
            }
        }

        // --- Customisation ---
        addSectionHeader(page, "Customisation")
        addSettingRow(page, "remote:add_custom", "Add custom button", "Press any button on your remote to add it to the mapping list", false, !this.isSettingsLocked, SettingsRowAction(this, 20))
        addSettingRow(page, "remote:reset_defaults", "Restore to defaults", "Reset all remote control button customisations", false, !this.isSettingsLocked, SettingsRowAction(this, 21))

        // Unlike the other pages this passes focusKey through with no default, so it may be null.
        restoreFocus(focusKey)
    }

    /** Builds the app update page; without a result it starts a check against the server. */
    fun showAppUpdate(result: UpdateCheckResult?, initialStatus: String?, focusKey: String?) {
        pendingCallback = SettingsHubClickAction(this, 9)
        showPage(SettingsTab.MESSAGE, "App Update")
        val page = createPageLayout()
        val installed = AppUpdateManager.getInstalledVersion(this)
        val installedVersionName = installed.first
        // The installed version code is widened to Long so it can be passed to the update check.
        val installedVersionCode = installed.second.toLong()

        addSectionHeader(page, "Version Status")
        addStaticRow(page, "Installed version", "v$installedVersionName (Build $installedVersionCode)")

        // The order of checks matters. A given initialStatus wins over any result, no result means
        // a check is pending, and an unavailable APK is reported before comparing versions.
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

        // The same status row is handed to both download actions, which share one place for status
        // text.
        val statusRow = addStaticRow(page, "Server APK status", statusText)
        if (result != null) {
            val notes = result.releaseNotes
            // Blank release notes add no row.
            if (!notes.isBlank()) {
                addTextRow(page, "Release notes", notes, true)
            }
        }

        addSectionHeader(page, "Actions")
        addToggleRow(page, "upd:banner_enabled", "Startup update notification banner", AppUpdater.isBannerEnabled(this), false, SettingsToggleCallback(this, 7))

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

        addSettingRow(
            page,
            "upd:install",
            downloadTitle,
            downloadSubtitle,
            false,
            false,
            InstallUpdateAction(result, this, installedVersionName, downloadUrl, statusRow)
        )

        addSettingRow(
            page,
            "upd:force",
            "Force Download & Reinstall Latest APK",
            "Bypasses version check and cache — downloads /downloads/nimbus-latest.apk even if version number is unchanged",
            false,
            false,
            UiActionTask(20, this, statusRow, downloadUrl)
        )

        addSettingRow(page, "upd:recheck", "Check server again", "Query https://nimbus-app.example/api/app-update now", false, false, SettingsHubClickAction(this, 10))

        if (!AppUpdateManager.canInstallUnknownApps(this)) {
            addSettingRow(page, "upd:unknown_sources", "Allow 'Install unknown apps' permission", "Required by Android to install APK updates directly from Nimbus", false, false, SettingsHubClickAction(this, 11))
        }

        // The default focus is the install row only when a newer version is available; otherwise
        // it is the forced reinstall row.
        restoreFocus(focusKey ?: (if (result != null && result.isUpdateAvailable) "upd:install" else "upd:force"))

        // The server check runs only when no result was passed in and isVisible is false. Its job
        // lives in lifecycleScope, so it is cancelled when the activity is destroyed.
        if (result == null && !isVisible) {
            lifecycleScope.launch(block = CheckForUpdateTask(this, installedVersionName, installedVersionCode, downloadUrl))
        }
    }

    /** Asks for the current PIN first when one is set, then offers to change or set it. */
    fun showParentalPinSettings(focusKey: String?) {
        // A set PIN with a null focusKey asks for the current PIN first. Any non-null focusKey
        // skips that step and goes straight to the change dialog.
        if (this.parentalPrefs.hasPin() && focusKey == null) {
            showPinDialog("Current PIN", "Four digit PIN", "", "Continue", SettingsHubHandler(this, 8), SettingsRowAction(this, 29))
            return
        }
        // The title reflects whether a PIN already exists; the same dialog both sets and changes
        // it.
        showPinDialog(
            if (this.parentalPrefs.hasPin()) "Change PIN" else "Set PIN",
            "Four digit PIN",
            "",
            "Save",
            DispatchLambda(25, this, focusKey),
            SettingsHubNavAction(this, 1)
        )
    }
}
