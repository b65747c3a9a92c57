package tv.mitalin.iptv.ui.settings

import app.search.DispatchAction
import callbacks.DurationChoiceAction
import app.addon.ui.RecyclerFocusRunnable
import listeners.ClickDispatcher
import app.player.SubtitleStyles
import player.TimeoutChoices
import settingsui.CustomGroupLabels
import app.settings.FocusBackgroundListener
import app.settings.KeyFocusListener
import app.settings.OptionsAdapter
import app.settings.RestoreFlowAction
import app.settings.SettingsActionHandler
import app.settings.SettingsChoiceCallback2
import app.settings.SettingsDialogAction
import settingsui.SettingsReopenAction
import settingsui.SettingsResultCallback
import app.settings.SettingsTab
import app.settings.SubtitleAndBufferOptions
import app.settings.SubtitleSettingCallback
import app.settings.TitleClickListener
import tasks.SettingsHubRunnable
import app.tracking.IntegrationsStore
import app.tracking.SimklClient
import tracking.TrackingAuthSession

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.BackupSummary
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPrefs
import tv.mitalin.iptv.data.PlaybackSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.RestoreMode
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.ui.home.CentreScrollLinearLayoutManager
import tv.mitalin.iptv.util.DisplayHelper

import kotlinx.coroutines.Job

import android.app.UiModeManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class SettingsHubActivity : AppCompatActivity() {

    var customGroupEditing = false
    var pendingRefresh = false
    var titleView: TextView? = null
    var trackingAuthSession: TrackingAuthSession? = null
    var loadJob: Job? = null
    var refreshJob: Job? = null
    var suppressFocusSave = false
    var lastFocusIndex = 0
    var choiceBackAction: (() -> Unit)? = null
    var pendingCallback: (() -> Unit)? = null
    lateinit var pageContainer: FrameLayout
    lateinit var profileManager: ProfileRepository
    lateinit var backupManager: BackupManager
    lateinit var playbackSettings: PlaybackSettingsStore
    lateinit var parentalPrefs: ParentalPrefs
    var currentPage = SettingsTab.MAIN
    var currentSection = "general"
    val focusableRows = ArrayList<View>()
    val navViewsByKey = LinkedHashMap<String, View>()
    var playlists: List<PlaylistEntity> = emptyList()
    val rowStates = LinkedHashMap<String, Any>()
    val expandedSections = LinkedHashSet<String>()
    val defaultSectionKeys = LinkedHashMap<SettingsTab, String>()
    val scrollPositions = LinkedHashMap<String, Any>()
    val hubRunnable = SettingsHubRunnable(2, this)
    var currentScreen = SettingsTab.EPG
    var returnFocusKey = "epg:days"
    val changedKeys = LinkedHashSet<String>()

    val activityResultLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
        SettingsResultCallback(this, 1)
    )

    var restoreMode: RestoreMode? = null
    var passphrase: String? = null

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
        // A blank creation time shows as "Unknown".
        addInfoRow(
            layout,
            "Scope & Version",
            "Format v" + preview.version + " • Scope: " + preview.scope.label + " • Created: " + preview.createdAtIso.ifBlank { "Unknown" }
        )

        val profileCount = preview.profileNames.size
        // An empty name list joins to "", which shows as "Profiles: 0 (default)".
        val profileNamesStr = preview.profileNames.joinToString(", ").ifBlank {
            "default"
        }
        addInfoRow(
            layout,
            "Included items",
            "Profiles: $profileCount ($profileNamesStr)\n" +
                "Playlists: ${preview.playlistCount} • Add-ons: ${preview.addonCount} • Servers: ${preview.serverCount}"
        )

        val isEncrypted = preview.hasEncryptedSecrets

        // Encryption is checked first, so the redacted flag is not reported when secrets are
        // encrypted.
        addInfoRow(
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
        // Any mode other than MERGE, including a null restoreMode, is labelled Replace.
        addActionRow(
            layout,
            "prev:mode",
            "Restore mode",
            if (restoreMode == RestoreMode.MERGE) {
                "Merge (Keep existing data & merge non-deleted items)"
            } else {
                "Replace (Overwrite covered scope with backup contents)"
            },
            onClick = RestoreFlowAction(this, source, preview, 1)
        )

        // The passphrase row exists only for backups with encrypted secrets.
        if (isEncrypted) {
            addActionRow(
                layout,
                "prev:pass",
                "Decryption passphrase",
                if (passphrase.isNullOrBlank()) {
                    "Tap to enter passphrase (or leave blank to restore without secrets)"
                } else {
                    "Passphrase entered (will restore encrypted secrets)"
                },
                onClick = RestoreFlowAction(this, source, preview, 3)
            )
        }

        addActionRow(
            layout,
            "prev:commit",
            "Apply Restore Now",
            "Validates backup and rolls back automatically on failure",
            onClick = RestoreFlowAction(this, source, preview, 6)
        )

        if (preview.nonPortableNotes.isNotEmpty()) {
            addSectionHeader(layout, "Portability notes")
            preview.nonPortableNotes.forEach { note: String ->
                addInfoRow(layout, "• $note")
            }
        }

        // Without a requested key, focus starts on the commit row.
        focusRow(focusNavKey ?: "prev:commit")
    }

    fun addDurationRow(
        layout: LinearLayout,
        navKey: String,
        title: String,
        valueLabel: (Any?) -> Any?
    ) {
        val durations = TimeoutChoices.seconds
        // Durations are in seconds; whole minutes are shown as minutes.
        val labels = durations.map { value ->
            if (value == 1) {
                "1 second"
            } else if (value < 60) {
                "$value seconds"
            } else if (value % 60 == 0) {
                val minutes = value / 60
                if (minutes == 1) "1 minute" else "$minutes minutes"
            } else {
                "$value seconds"
            }
        }
        addActionRow(
            layout,
            navKey,
            title,
            valueLabel(playbackSettings.current()) as String,
            proLocked = false,
            onClick = DurationChoiceAction(durations, this, title, labels, navKey, valueLabel)
        )
    }

    fun showRestoreBackup(focusNavKey: String?) {
        val backupSource = focusNavKey
        pendingCallback = SettingsActionHandler(this, 11)
        showPage(SettingsTab.MESSAGE, "Restore Backup")
        val layout = createPageLayout()

        addSectionHeader(layout, "Choose Backup Source")

        addActionRow(
            layout,
            "rst:saf",
            "Pick backup file from device storage",
            "Browse Downloads, storage, or USB (.json)",
            onClick = SettingsActionHandler(this, 13)
        )

        val localFiles = backupManager.listLocalBackupFiles()

        val localSubtitle = if (localFiles.isEmpty()) {
            "No backups in ${backupManager.backupDirectory.name}"
        } else {
            "${localFiles.size} backup file(s) available"
        }

        addActionRow(
            layout,
            "rst:local",
            "Restore from local Mitalin backups folder",
            localSubtitle,
            onClick = SettingsDialogAction(localFiles, this)
        )

        addActionRow(
            layout,
            "rst:drive",
            "Restore from Google Drive",
            googleDriveStatus,
            onClick = SettingsActionHandler(this, 22)
        )

        // Without a requested key, focus starts on the file picker row.
        focusRow(backupSource ?: "rst:saf")
    }

    fun trackingStatusSummary(): String {
        val activeName = profileManager.getActiveProfile()
        val repository = IntegrationsStore(this)
        val integrations = repository.loadIntegrations(activeName)
        val traktAuth = SimklClient.traktAuthFor(this, activeName)

        val statusLabels = buildList {
            // A connected Trakt auth takes precedence. The stored Trakt config is reported only
            // when no connected auth is found.
            if (traktAuth != null && traktAuth.connected) {
                add("Trakt" + if (traktAuth.enabled) "" else " (paused)")
            } else if (integrations.trakt.isConfigured) {
                add("Trakt" + if (integrations.trakt.enabled) "" else " (paused)")
            }

            // Simkl is reported only if the profile's config, combined with its grant, is
            // connected.
            val profileSimkl = repository.withSimklGrant(activeName, integrations.simkl)
            if (profileSimkl.isConnected) {
                add("Simkl" + if (profileSimkl.enabled) "" else " (paused)")
            }

            if (integrations.mdblist.isConfigured) {
                add("MDBList" + if (integrations.mdblist.enabled) "" else " (paused)")
            }
        }

        // With nothing connected or configured, the summary becomes a prompt naming the active
        // profile.
        return if (statusLabels.isEmpty()) {
            "Configure Trakt, Simkl or MDBList tracking for $activeName"
        } else {
            "Connected: " + statusLabels.joinToString(", ")
        }
    }

    fun addSubtitleSettings(layout: LinearLayout) {
        // This builds rows only on the playback page; on any other page it adds nothing.
        if (currentPage != SettingsTab.PLAYBACK) {
            return
        }

        val s = AddonPlaybackStore(this)
        // Each row's value label is read from the store once, when the row is built.
        addActionRow(
            layout,
            "playback:sub_size",
            "Subtitle size",
            s.getSubtitleSize().toString() + "%",
            proLocked = !isSettingsLocked,
            onClick = SubtitleAndBufferOptions(0, s, this)
        )
        addActionRow(
            layout,
            "playback:sub_offset",
            "Subtitle vertical position",
            s.getSubtitleVerticalOffset().toString() + "%",
            proLocked = !isSettingsLocked,
            onClick = SubtitleAndBufferOptions(1, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_bold",
            "Bold subtitles",
            s.getSubtitleBold(),
            proLocked = !isSettingsLocked,
            onToggle = SubtitleSettingCallback(0, s, this)
        )

        addActionRow(
            layout,
            "playback:sub_text_color",
            "Subtitle text colour",
            SubtitleStyles.colorName(s.getSubtitleTextColor()),
            proLocked = !isSettingsLocked,
            onClick = SubtitleAndBufferOptions(2, s, this)
        )
        addActionRow(
            layout,
            "playback:sub_bg_color",
            "Subtitle background colour",
            SubtitleStyles.colorName(s.getSubtitleBackgroundColor()),
            proLocked = !isSettingsLocked,
            onClick = SubtitleAndBufferOptions(3, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_outline",
            "Subtitle outline",
            s.getSubtitleOutlineEnabled(),
            proLocked = !isSettingsLocked,
            onToggle = SubtitleSettingCallback(1, s, this)
        )
        addActionRow(
            layout,
            "playback:sub_outline_color",
            "Subtitle outline colour",
            SubtitleStyles.colorName(s.getSubtitleOutlineColor()),
            proLocked = !isSettingsLocked,
            onClick = SubtitleAndBufferOptions(4, s, this)
        )
        addToggleRow(
            layout,
            "playback:sub_embedded",
            "Use embedded subtitle styles",
            s.getUseEmbeddedSubtitleStyles(),
            proLocked = !isSettingsLocked,
            onToggle = SubtitleSettingCallback(2, s, this)
        )
    }

    fun showChoiceList(
        title: String,
        options: List<String>,
        selectedIndex: Int,
        onChanged: (() -> Unit)?,
        closeOnSelect: Boolean,
        headerView: View?,
        onCreateGroupClick: ((Any?) -> Any?)?,
        isParentalControl: Boolean,
        onParentalPinEntered: ((Any?) -> Any?)?
    ) {
        // Record the page and the focus key to return to before showPage switches to SUB_CHOICE.
        // After that call, currentPage no longer names the calling page.
        choiceBackAction = onChanged
        currentScreen = currentPage
        val focusKey = defaultSectionKeys[currentScreen]
        // Fall back to the current section when the calling page has no default section key.
        returnFocusKey = focusKey ?: currentSection
        showPage(SettingsTab.SUB_CHOICE, title)

        val listView = RecyclerView(this)
        // Centre-scrolling list only on TV devices (TV UI mode or leanback/television feature).
        val onTelevision = isParentalControl && run {
            val uiModeManager = getSystemService("uimode") as? UiModeManager
            uiModeManager?.currentModeType == 4 ||
                packageManager.hasSystemFeature("android.software.leanback") ||
                packageManager.hasSystemFeature("android.hardware.type.television")
        }
        val layoutManager = if (onTelevision) {
            CentreScrollLinearLayoutManager(this)
        } else {
            LinearLayoutManager(this)
        }
        listView.layoutManager = layoutManager
        listView.itemAnimator = null
        // With clipping off, the top and bottom padding stays scrollable space, and rows can draw
        // past the list bounds.
        listView.clipChildren = false
        listView.clipToPadding = false
        listView.setPadding(0, dpToPx(10), 0, dpToPx(20))
        // The list takes focus itself only when no row wants it, so D-pad focus lands on a row.
        listView.descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS

        // With a header, the list gets height 0 and weight 1, so it fills whatever space the
        // header leaves.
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

        val adapter = OptionsAdapter(
            this,
            options,
            selectedIndex,
            onCreateGroupClick,
            headerView != null,
            SettingsChoiceCallback2(onParentalPinEntered, closeOnSelect, this)
        )
        listView.adapter = adapter

        // For an empty option list lastIndex is -1, so it is raised to 0 first; otherwise coerceIn
        // would get an empty range and throw. With 5 options, an index of 7 becomes 4 and -1
        // becomes 0.
        val targetPosition = selectedIndex.coerceIn(0, options.lastIndex.coerceAtLeast(0))
        listView.scrollToPosition(targetPosition)

        // Posted so focus is requested only after the list has laid out the scrolled-to row.
        listView.post(RecyclerFocusRunnable(listView, targetPosition, 10))
    }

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
        // The input joins the same focus list and key map as the other rows, so focusRow can
        // target it.
        focusableRows.add(input)
        navViewsByKey[navKey] = input
        return input
    }

    fun addToggleRow(
        layout: LinearLayout,
        navKey: String,
        title: String,
        checked: Boolean,
        proLocked: Boolean,
        onToggle: (Boolean) -> Unit
    ): LinearLayout {
        // The base size is 14sp scaled by fontScale; for example, 1.2 gives 16.8.
        val baseTextSize = fontScale * 14f
        val isBold = isBoldFontEnabled
        val translatedLabel = AppUiTranslator.translateText(this, title)
        // The [PRO] suffix is added after translation, so it is never translated.
        val titleText = if (proLocked) "$translatedLabel  [PRO]" else translatedLabel

        val row = LinearLayout(this)
        row.orientation = LinearLayout.HORIZONTAL
        // 16 is Gravity.CENTER_VERTICAL.
        row.gravity = 16
        row.isFocusable = true
        row.isClickable = true
        row.setPadding(dpToPx(14), dpToPx(8), dpToPx(14), dpToPx(8))
        row.minimumHeight = dpToPx(54)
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
        // The switch cannot take focus or clicks, so D-pad focus and presses go to the row. The
        // row's click handler is given the switch to act on.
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

        // Registering the row by navKey lets focusRow find it. A repeated key replaces the earlier
        // view in navViewsByKey, but both stay in focusableRows.
        focusableRows.add(row)
        navViewsByKey[navKey] = row
        row.setOnFocusChangeListener(KeyFocusListener(this, navKey, 1))
        // Locked rows get only the title click listener, so onToggle is never called for them.
        if (proLocked) {
            row.setOnClickListener(TitleClickListener(this, title, 1))
            return row
        }
        row.setOnClickListener(ClickDispatcher(this, toggle, onToggle))
        return row
    }

    fun showConfirmDialog(
        title: String,
        message: String,
        confirmLabel: String,
        onConfirm: (() -> Unit)?,
        onCancel: (() -> Unit)?
    ) {
        // Cancelling runs onCancel; confirming dispatches onConfirm.
        pendingCallback = onCancel
        showPage(SettingsTab.CONFIRM, title)
        val layout = createPageLayout()

        addInfoRow(layout, message)

        addSectionHeader(layout, "")

        addActionRow(
            layout,
            "confirm:yes",
            confirmLabel,
            null,
            onClick = DispatchAction(this, onConfirm)
        )
        addActionRow(
            layout,
            "confirm:no",
            "Cancel",
            null,
            onClick = SettingsActionHandler(this, 23)
        )

        // Focus starts on the confirm row.
        focusRow("confirm:yes")
    }

    fun applyTabletLayout() {
        // Television devices keep the side rail layout unchanged.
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
                // The page area takes the full width that the hidden rail leaves free.
                existing.width = LinearLayout.LayoutParams.MATCH_PARENT
                existing.weight = 1f
                pages.layoutParams = existing
            } else {
                pages.layoutParams = pages.layoutParams
            }
        }

        // On wide screens, centre an 820dp column with at least 16dp of side padding.
        val screenWidth = DisplayHelper.getScreenWidth(this)
        // For example, on a 1000dp-wide screen at density 1, the padding is (1000 - 820) / 2 =
        // 90px on each side. At 840dp or narrower, there is no side padding.
        val sidePadding = if (DisplayHelper.getScreenWidthDp(this) > 840) {
            ((screenWidth - dpToPx(820)) / 2).coerceAtLeast(dpToPx(16))
        } else {
            0
        }
        if (pages != null) {
            pages.setPadding(sidePadding, dpToPx(16), sidePadding, dpToPx(16))
        }

        // This runs last, so it also covers views whose layout was just changed.
        DisplayHelper.disableTouchFocusRecursive(findViewById<View>(android.R.id.content))
    }

    fun showCustomGroups(focusNavKey: String?) {
        // The parental gate applies only while the policy denies settings access and the uptime
        // clock has reached IptvSettings.lastWriteMillis. The gated page reopens through
        // SettingsReopenAction with the same focus key.
        if (!ParentalControl(this).activePolicy().canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.lastWriteMillis) {
            gatePage("parental", SettingsReopenAction(this, focusNavKey, 3), SettingsActionHandler(this, 24), false)
            return
        }
        // The PIN gate is skipped once "playlists" is in changedKeys, so it is not asked again in
        // this session.
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("playlists") && "playlists" !in changedKeys) {
            gatePage("playlists", SettingsReopenAction(this, focusNavKey, 4), SettingsActionHandler(this, 25), false)
            return
        }
        // While a group is being edited, currentSection keeps its previous value.
        if (!customGroupEditing) {
            currentSection = "custom_groups"
        }
        showPage(SettingsTab.CUSTOM_GROUPS, "Custom groups")
        val layout = createPageLayout()

        // Only active playlists are offered when creating a group; the unfiltered
        // list is used for the group cards and their playlist labels.
        val activePlaylists = sortPlaylists(profileManager.getVisiblePlaylists(playlists).filter { it.isActive })
        val sortedPlaylists = sortPlaylists(profileManager.getVisiblePlaylists(playlists))
        val allGroups = GroupSettingsStore(this)

        // With no active playlists, only the notice is shown. There is no create row and no
        // focusRow call.
        if (activePlaylists.isEmpty()) {
            addInfoRow(
                layout,
                "No active playlists",
                "Add or enable a playlist first, then create custom groups combining channels from any playlist."
            )
            return
        }

        addActionRow(
            layout,
            "cg:create",
            "+ Create custom group",
            "Mix channels from any playlist and show under All playlists or specific playlists",
            onClick = SettingsDialogAction(this, activePlaylists, 1)
        )

        val groups = filterGroupsForPlaylists(sortedPlaylists)
        addSectionHeader(
            layout,
            if (groups.isEmpty()) "Your custom groups" else "Your custom groups (${groups.size})"
        )

        if (groups.isEmpty()) {
            addInfoRow(
                layout,
                "No custom groups yet",
                "Create a custom group above, or long-press any channel in Live TV or Search and pick \"Add to group…\"."
            )
        } else {
            groups.forEach { group ->
                val channelCount = allGroups.buildChannelKeys(group.ownerPlaylistId, group.settings).size
                val countLabel = if (channelCount == 1) "1 channel" else "$channelCount channels"
                val placementLabel = CustomGroupLabels.describePlaylists(group, sortedPlaylists)
                addActionRow(
                    layout,
                    "cg:${group.ownerPlaylistId}:${group.groupId}",
                    group.name,
                    "$countLabel • $placementLabel",
                    onClick = DispatchAction(this, 8, group)
                )
            }
        }

        focusRow(focusNavKey ?: "cg:create")
    }
}
