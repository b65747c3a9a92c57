package tv.mitalin.iptv.ui.settings

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.search.ClickDispatcher
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import app.settings.ApiKeyDialogAction
import app.settings.ExportOptionsPicker
import app.settings.KeyFocusListener
import settings.PlaylistComparator
import settings.PlaylistSortKeys
import app.settings.ProfileStatsUpdater
import app.settings.SettingsActionHandler
import app.settings.SettingsHubAction
import app.settings.SettingsHubActionLambda
import app.settings.SettingsHubClickAction
import app.settings.SettingsTab
import app.settings.SettingsToggleLambda
import app.settings.TitleClickListener
import app.settings.TrackerConnectAction
import app.settings.TrackerToggleAction
import app.home.channels.SettingsActionLambda
import tasks.ActivityTask
import app.tracking.IntegrationsStore
import app.tracking.SimklClient
import tracking.TrackingSession
import app.tracking.TraktSyncCache
import app.tracking.UiActionTask
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.BackupManager.BackupExportOptions
import tv.mitalin.iptv.data.BackupScope
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository

class SettingsHubActivity : HostActivity() {

    lateinit var profileManager: ProfileRepository
    lateinit var backupManager: BackupManager
    lateinit var playlistSettings: PlaylistSettingsStore
    var dirty = false

    var titleView: TextView? = null
    var subtitleView: TextView? = null
    var trackingSession: TrackingSession? = null
    val focusableRows = ArrayList<LinearLayout>()
    val navViewsByKey = LinkedHashMap<String, LinearLayout>()
    var currentItems: List<Any?> = emptyList()
    val selectedKeys = LinkedHashSet<String>()
    val valuesByKey = LinkedHashMap<String, Any?>()

    var pendingCallback: Lambda<*>? = null

    var currentScreen = SettingsTab.EPG

    var searchQuery = ""

    val backupTimer = ActivityTask(2, this)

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
        action: (() -> Unit)?,
    ): LinearLayout {
        val fontScale = getFontScale()
        val boldEnabled = isBoldFontEnabled()
        var titleText = AppUiTranslator.translateText(this, title)
        if (pro) titleText = "$titleText  [PRO]"
        val container = LinearLayout(this)
        container.orientation = LinearLayout.VERTICAL
        container.gravity = Gravity.CENTER_VERTICAL
        container.isFocusable = enabled || pro
        // Parses as (enabled && action != null) || pro, so a PRO row stays clickable even with no
        // action or when not enabled.
        container.isClickable = enabled && action != null || pro
        container.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        container.minimumHeight = dpToPx(54)
        container.setBackground(getDrawable(R.drawable.rounded_bg))
        // PRO rows sit at 0.65, dimmer than disabled rows at 0.8, while disabled rows also get
        // grey text below.
        container.alpha = if (pro) 0.65f else if (enabled) 1.0f else 0.8f
        // Only rows that are neither enabled nor PRO get the grey title and subtitle colours.
        val isGreyedOut = (!enabled && !pro)

        val titleTextView = TextView(this)
        titleTextView.setText(titleText)
        // Sizes scale with the user's font scale, e.g. 1.25 gives a 17.5sp title and a 13.75sp
        // subtitle.
        titleTextView.textSize = 14.0f * fontScale
        if (boldEnabled) titleTextView.typeface = Typeface.DEFAULT_BOLD
        titleTextView.setTextColor(if (isGreyedOut) Color.parseColor("#6B7280") else Color.WHITE)
        // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
        container.addView(titleTextView, LinearLayout.LayoutParams(-1, -2))

        if (subtitle != null) {
            val descriptionView = TextView(this)
            descriptionView.setText(AppUiTranslator.translateText(this, subtitle))
            descriptionView.textSize = fontScale * 11.0f
            descriptionView.setTextColor(Color.parseColor(if (isGreyedOut) "#525B69" else "#9CA3AF"))
            descriptionView.setPadding(0, dpToPx(3), 0, 0)
            // Keeps a handle on the subtitle view under the timingLabel tag so it can be reached
            // from the row later; rows built without a subtitle carry no such tag.
            container.setTag(R.id.timingLabel, descriptionView)
            container.addView(descriptionView, LinearLayout.LayoutParams(-1, -2))
        }

        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = dpToPx(3)
        layout.addView(container, params)
        // Rows that are neither enabled nor PRO are never registered in focusableRows or
        // navViewsByKey, so their key cannot be looked up for focus.
        if (enabled || pro) {
            focusableRows.add(container)
            // A second row with the same key replaces the first in navViewsByKey, while both stay
            // in focusableRows.
            navViewsByKey.put(key, container)
            container.onFocusChangeListener = KeyFocusListener(this, key, 0)
            if (pro) {
                // PRO rows return here, so [action] is ignored; the listener gets the untranslated
                // title without the "[PRO]" suffix.
                container.setOnClickListener(TitleClickListener(this, title, 0))
                return container
            }
            if (action != null) {
                container.setOnClickListener(ClickDispatcher(this, 14, action))
            }
        }
        return container
    }

    fun buildTrackingSection(focusKey: String?, allowEdit: Boolean) {
        val activeProfile = profileManager.activeProfile
        val trackingStore = IntegrationsStore(this)
        val integrations = trackingStore.loadIntegrations(activeProfile)
        // Set before the page is built so the callback already matches this page while its rows
        // are created.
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
        val sharedPlaylist = SimklClient.findTraktPlaylist(this, activeProfile)
        addSettingRow(
            content,
            "track:trakt:connect",
            "Trakt across devices",
            when {
                // The paused check must come first; otherwise a connected but disabled shared
                // playlist would show as fully connected.
                sharedPlaylist != null && sharedPlaylist.connected && !sharedPlaylist.enabled -> "Connected (paused)"
                sharedPlaylist != null && sharedPlaylist.connected -> "Connected across all devices for $activeProfile"
                else -> "Connect once for this profile"
            },
            action = SettingsHubAction(activeProfile, this, allowEdit),
        )

        addSectionHeader(content, "Manual Trakt connection")
        val traktStatus = trackingStore.readStatus(activeProfile, "trakt")
        val traktDetails = StringBuilder()
        val traktConfig = integrations.trakt
        // Order matters: a username only shows when configured, and a stored token without a
        // configured state reads as "Paused".
        val traktStateLabel = when {
            traktConfig.isConfigured && !traktConfig.username.isBlank() -> "Connected as @${traktConfig.username}"
            traktConfig.isConfigured -> "Connected"
            !traktConfig.accessToken.isBlank() -> "Paused"
            else -> "Not connected"
        }
        traktDetails.append(traktStateLabel)
        // An error takes precedence; the success message is appended only when there is no error,
        // so at most one suffix is added.
        if (!traktStatus.lastError.isNullOrBlank()) traktDetails.append(" • Error: " + traktStatus.lastError)
        else if (!traktStatus.lastSuccessMessage.isNullOrBlank()) traktDetails.append(" • " + traktStatus.lastSuccessMessage)
        // The last argument is true only while manual Trakt is not configured.
        addTextRow(content, "Trakt status", traktDetails.toString(), !traktConfig.isConfigured)
        if (traktConfig.isConfigured) {
            val syncLog = TraktSyncCache.getStats(this, activeProfile)
            val syncStatus = this.describeSyncStatus(syncLog)
            val onSyncAction = SettingsActionLambda(this, activeProfile, content, allowEdit, 4)
            val traktSyncRow = addSettingRow(
                content,
                "track:trakt:sync_now",
                "Sync Trakt now",
                syncStatus,
                action = onSyncAction,
            )
            // The background update starts only when the cached syncStatus is 0; it runs in
            // lifecycleScope, so it stops when the activity is destroyed.
            if (TraktSyncCache.loadState(this, activeProfile).syncStatus == 0L) {
                lifecycleScope.launch(block = ProfileStatsUpdater(content, this, activeProfile, traktSyncRow))
            }
        }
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
        // Disconnect is offered whenever a token is stored, including the paused state, not only
        // when configured.
        if (!traktConfig.accessToken.isBlank()) {
            addSettingRow(content, "track:trakt:disconnect", "Disconnect Trakt", "Remove Trakt tokens for $activeProfile",
                action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 0))
        }

        addSectionHeader(content, "Simkl (Live scrobble + Watch history)")
        val simklGrant = trackingStore.loadSimklGrant(activeProfile)
        val simklStoredConfig = integrations.simkl
        // The status label uses this merged config, while the non-paired toggles below read the
        // stored config directly.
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
        // With a device pairing, the toggles edit the grant for this device; without one, they
        // edit the profile's stored Simkl config and the manual client ID and token rows appear.
        if (simklGrant != null) {
            addToggleRow(content, "track:simkl:enabled", "Enable Simkl on this device", simklGrant.enabled, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 0))
            addToggleRow(content, "track:simkl:scrobble", "Simkl live playback scrobbling", simklGrant.scrobble, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 1))
            addToggleRow(content, "track:simkl:history", "Sync completed Movies/Episodes to Simkl history", simklGrant.history, false, SettingsToggleLambda(trackingStore, activeProfile, this, allowEdit, 2))
            // The subtitle depends on the stored profile token, not on the grant, to tell whether
            // a manual connection remains after unpairing.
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
        mdblistDetails.append(if (mdblistConfig.isConfigured) "API Key configured" else "Not connected")
        if (!mdblistStatus.lastError.isNullOrBlank()) mdblistDetails.append(" • Error: " + mdblistStatus.lastError)
        else if (!mdblistStatus.lastSuccessMessage.isNullOrBlank()) mdblistDetails.append(" • " + mdblistStatus.lastSuccessMessage)
        addTextRow(content, "MDBList status", mdblistDetails.toString(), !mdblistConfig.isConfigured)
        addToggleRow(content, "track:mdb:enabled", "Enable MDBList for $activeProfile", mdblistConfig.enabled, false, TrackerToggleAction(5, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:mdb:ratings", "Enrich title details with MDBList ratings", mdblistConfig.ratingsEnabled, false, TrackerToggleAction(6, integrations, trackingStore, activeProfile, this, allowEdit))
        addToggleRow(content, "track:mdb:history", "Sync watched Movies/Episodes to MDBList", mdblistConfig.historySyncEnabled, false, TrackerToggleAction(7, integrations, trackingStore, activeProfile, this, allowEdit))
        addSettingRow(content, "track:mdb:key", "MDBList API Key", if (mdblistConfig.apiKey.isBlank()) "Tap to enter your personal MDBList API key" else "Configured (tap to replace)",
            action = ApiKeyDialogAction(2, integrations, trackingStore, activeProfile, this, allowEdit))
        // Unlike Trakt, which checks only for a token, the MDBList disconnect row needs a
        // configured integration.
        if (mdblistConfig.isConfigured) {
            addSettingRow(content, "track:mdb:disconnect", "Disconnect MDBList", "Remove MDBList API key for $activeProfile",
                action = TrackerConnectAction(trackingStore, activeProfile, this, allowEdit, 4))
        }

        // With no requested key, focus lands on the shared Trakt row, which is always built on
        // this page.
        focusRow(focusKey ?: "track:trakt:connect")
    }

    // ================================================================
    // Backup Page
    // ================================================================

    var exportOptions = BackupExportOptions()

    fun buildBackupSection(focusKey: String?) {
        // Replaced on each build, so a rebuild after a picker change keeps the same callback.
        pendingCallback = SettingsHubClickAction(this, 28)

        showPage(SettingsTab.MESSAGE, "Create Backup")
        val content = createPageLayout()
        val options = exportOptions

        val scopeLabel = when (options.scope) {
            BackupScope.FULL_ACCOUNT -> "Full account (all profiles, add-ons, playlists, servers & settings)"
            BackupScope.SELECTED_PROFILES -> {
                // An empty selection falls back to the active profile, so the label never shows an
                // empty list.
                val selected = options.selectedProfiles.ifEmpty { setOf(profileManager.activeProfile) }
                "Selected profiles (${selected.joinToString(", ")})"
            }
            BackupScope.DEVICE_SETTINGS_ONLY -> "Device settings only (appearance, playback, EPG & remote bindings)"
        }

        // Checked in this order: secrets off reads as redacted whatever the passphrase, and
        // secrets on without a passphrase reads as still needing one.
        val credentialLabel = if (!options.includeSecrets) "Redacted (Safe default — passwords, API keys & tokens stripped)"
        else if (!options.passphrase.isNullOrBlank()) "Encrypted with AES-256-GCM passphrase"
        else "Requires passphrase to include secrets"

        addSectionHeader(content, "1. Backup Scope & Security")

        addSettingRow(content, "bk:scope", "Backup scope", scopeLabel,
            action = ExportOptionsPicker(this, options, 0))

        // Same empty-to-active-profile fallback as the scope label, so the picker opens with what
        // the label shows.
        if (options.scope == BackupScope.SELECTED_PROFILES) {
            val allProfiles = profileManager.getProfiles()
            val activeList = options.selectedProfiles.ifEmpty { setOf(profileManager.activeProfile) }
            val selectedSet = activeList.toSet()
            addSettingRow(content, "bk:profiles", "Profiles to include", selectedSet.joinToString(", "),
                action = UiActionTask(this, allProfiles, selectedSet, 22))
        }

        addSettingRow(content, "bk:secrets", "Credentials & API tokens", credentialLabel,
            action = ExportOptionsPicker(this, options, 1))

        addSectionHeader(content, "2. Choose Destination")

        // The system file picker is only offered outside of TV mode and on devices without TV features.
        val uModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // A missing UiModeManager counts as non-TV; the picker is then still hidden if the device
        // declares leanback or television features.
        if (uModeManager == null || uModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION) {
            val pm = packageManager
            if (!pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) && !pm.hasSystemFeature("android.hardware.type.television")) {
                addSettingRow(content, "bk:export_saf", "Save to device file picker", "Choose a folder on your phone or tablet",
                    action = SettingsActionHandler(this, 3))
            }
        }

        // The local folder row is always added, so a destination exists even when the file picker
        // is hidden.
        addSettingRow(content, "bk:export_local", "Save to local Mitalin backups folder (TV & Phone safe)",
            "Saves directly to ${backupManager.backupDirectory.absolutePath}", action = SettingsActionHandler(this, 5))

        val cloudDriveStatus = getGoogleDriveStatus()
        addSettingRow(content, "bk:export_drive", "Upload directly to Google Drive", cloudDriveStatus,
            action = SettingsActionHandler(this, 8))

        addSectionHeader(content, "What is & isn't transferred")
        // Each note becomes its own bulleted info row, in the order of NON_PORTABLE_NOTES.
        for (note in BackupManager.NON_PORTABLE_NOTES) {
            addInfoRow(content, "• $note")
        }

        focusRow(focusKey ?: "bk:scope")
    }

    fun sortPlaylists(accounts: List<Any?>): List<Any?> {
        // Mode 0, the default when unset, and any unknown value fall through to
        // PlaylistComparator(1).
        return when (playlistSettings.prefs.getInt("playlist_sort_mode", 0)) {
            1 -> accounts.sortedWith(PlaylistComparator(0))
            2 -> accounts.sortedWith(PlaylistComparator(2))
            // Sorts by the primary key and uses the secondary key only to break ties.
            3 -> accounts.sortedWith(compareBy(PlaylistSortKeys.primaryKey, PlaylistSortKeys.secondaryKey))
            else -> accounts.sortedWith(PlaylistComparator(1))
        }
    }

    /**
     * Headers are plain text views and are never added to focusableRows, so remote navigation
     * skips them.
     */
    fun addSectionHeader(container: LinearLayout, text: String) {
        val scaleFactor = getFontScale()
        val headerView = TextView(this)
        headerView.setText(AppUiTranslator.translateText(this, text))
        headerView.setTextColor(Color.parseColor("#9CA3AF"))
        headerView.textSize = scaleFactor * 12.0f
        headerView.typeface = Typeface.DEFAULT_BOLD
        headerView.setPadding(dpToPx(8), dpToPx(14), dpToPx(8), dpToPx(6))
        container.addView(headerView, LinearLayout.LayoutParams(-1, -2))
    }
}
