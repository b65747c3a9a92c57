package tv.mitalin.iptv.ui.settings

import app.epg2.DeferredAction
import actions.HubListener
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.q
import androidx.lifecycle.lifecycleScope
import dialogs.MultiChoiceToggle
import app.search.DispatchAction
import handlers.PageSelectionHandler
import app.host.HostActivity
import j1.D0
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.launch
import app.settings.ChannelBlockDialogTask
import app.settings.EpgSourcesLoadJob
import app.settings.GroupPlaylistAction
import app.settings.GroupVisibilityJob
import app.settings.HeaderItem
import settings.HubAction
import settings.HubInitializer
import settings.HubResultCallback
import app.settings.LogoSourceAction
import settings.PlaylistCallback
import app.settings.SettingsAction
import app.settings.SettingsActionRunner
import settings.SettingsAdapter
import app.settings.SettingsDialogAction
import settings.SettingsHubAction
import app.settings.SettingsHubAction4
import app.settings.SettingsHubCallback
import app.settings.SettingsTab
import app.settings.SettingsToggleCallback
import app.settings.SettingsViewFactory
import app.settings.PendingAction
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.DiagnosticsLog
import tv.mitalin.iptv.data.LogoSourceStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalControl2
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.AccountPrefs
import tv.mitalin.iptv.util.AppInfo

class SettingsHubActivity : HostActivity() {

    val onPageSelected = PageSelectionHandler(2, this)

    val parentalControl by lazy(HubAction(this, 5))
    val playlistRepository by lazy(HubAction(this, 11))
    val updateManager by lazy(HubAction(this, 10))
    val catalogRepository by lazy(HubAction(this, 12))
    val backupRepository by lazy(HubInitializer(this))

    /**
     * Tracks the page being shown. The visibility dialogs read it to know where to return.
     */
    var currentPage = SettingsTab.MAIN
    var currentSection = "general"

    var parentalPrefs: ParentalControl2? = null
    var prefsManager: AccountPrefs? = null
    var playlistSettings: PlaylistSettingsStore? = null

    var channelHelper: ChannelHelper? = null

    var playlists: List<PlaylistEntity> = emptyList()

    val pinEntryValues = mutableMapOf<String, String>()

    var passphrase: String? = null
    val selectedKeys = mutableSetOf<String>()

    // Last focused section per page
    val defaultSectionKeys = mutableMapOf<SettingsTab, String>()

    val cachedStatuses = mutableMapOf<String, Any>()

    val hubListener = HubListener(2, this)

    var loadJob: D0? = null

    /**
     * Starts on the EPG page's days row until a page records another screen and focus key.
     */
    var currentScreen = SettingsTab.EPG
    var lastFocusKey = "epg:days"

    val filePickerLauncher = registerForActivityResult(q(5), HubResultCallback(this, 3))

    var pendingGroupId: Long? = null
    var dirty = false
    var subtitleView: TextView? = null

    var pendingAction: PendingAction? = null
    var pendingCallback: Lambda<*>? = null
    var accessGrantedCallback: Lambda<*>? = null
    var backPressed = false
    var headerTitle: TextView? = null
    var backButton: TextView? = null
    lateinit var pageContainer: FrameLayout
    lateinit var profileManager: ProfileRepository
    var backupManager: BackupManager? = null
    lateinit var appearanceSettings: AppearanceSettings
    var epgStatusView: TextView? = null

    fun showAbout(focusKey: String?) {
        currentSection = "about"
        showPage(SettingsTab.ABOUT, "About")
        val layout = createPageLayout()
        val (versionName, versionCode) = AppInfo.versionInfo(this)
        addSectionHeader(layout, "Application")
        addCaptionText(layout, "Lumio", "Android TV / Google TV / Fire TV / Android phone & tablet", true)
        addCaptionText(layout, "Version", "v$versionName (Build $versionCode)", true)
        addCaptionText(layout, "Tracking", "Lumio uses Trakt but is not endorsed or certified by Trakt.", true)
        addActionRow(layout, "about:privacy", "Privacy policy", "How data is stored, synced and shared", action = HubAction(this, 13))
        addActionRow(layout, "about:check_update", "Check for app update", "v$versionName installed \u2022 Check for new release or force-install latest APK", action = HubAction(this, 14))
        addActionRow(layout, "about:architecture", "Architecture", "Playback, catalogue, EPG and device scope", action = HubAction(this, 15))
        addActionRow(layout, "about:notices", "Third-party notices", "Open-source component licences and attributions", action = HubAction(this, 16))
        addSectionHeader(layout, "Diagnostics")
        val diagnosticsEnabled = DiagnosticsLog.isEnabled(this)
        val hasLogs = DiagnosticsLog.hasLogs(this)
        addToggleRow(layout, "about:diag_toggle", "Keep diagnostic logs", diagnosticsEnabled, false, SettingsToggleCallback(this, 4))
        addCaptionText(layout, "Records errors, crashes, app exits, playback problems and slowdowns so support can see what happened. Stored only on this device (about 2 MB, last 7 days, no passwords or stream links). Nothing is sent unless you choose Send logs.", selectable = false)
        addActionRow(layout, "about:diag_send", "Send logs to support", if (hasLogs) "Send local diagnostic logs directly to support@lumio.example" else "No local diagnostic logs recorded yet", action = HubAction(this, 17))
        addActionRow(layout, "about:diag_view", "View local error logs", if (hasLogs) "Inspect or copy saved diagnostic logs on this device" else "Log is currently empty", action = HubAction(this, 18))
        // The clear row is shown only when logs exist. The send and view rows stay, with text
        // saying the log is empty.
        if (hasLogs) {
            addActionRow(layout, "about:diag_clear", "Clear local error logs", "Delete saved diagnostic logs from this device", action = HubAction(this, 19))
        }
        // The focus key is passed through as given, including null.
        restoreFocus(focusKey)
    }

    fun showProfiles(focusKey: String?) {
        currentSection = "profiles"
        showPage(SettingsTab.PROFILES, "Profiles")
        val page = createPageLayout()
        val canAccessSettings = ParentalControl(this).activePolicy().canAccessSettings
        val activeAvatar = ProfileAvatars.avatarForProfile(this, profileManager.getActiveProfile()).label
        addSectionHeader(page, "Profiles")
        addActionRow(page, "profiles:active", "Active profile", "${profileManager.getActiveProfile()} ($activeAvatar)", action = SettingsHubAction4(this, 10))
        addActionRow(page, "profiles:switch", "Who's Watching (Switch profile)", "Current: ${profileManager.getActiveProfile()} ($activeAvatar) \u2022 Tap to switch profile", action = SettingsHubAction4(this, 11))
        // Add, rename and remove appear only when the active policy allows settings access.
        // Viewing and switching the profile are always offered.
        if (canAccessSettings) {
            addActionRow(page, "profiles:add", "Add profile", "Create a new local profile", action = SettingsHubAction4(this, 12))
            addActionRow(page, "profiles:rename", "Rename profile", "Rename a profile and keep its data", action = SettingsHubAction4(this, 13))
            addActionRow(page, "profiles:remove", "Remove profile", "Delete a profile and its data", action = SettingsHubAction4(this, 14))
        }
        // Without a requested key, focus starts on the active profile row.
        restoreFocus(focusKey ?: "profiles:active")
    }

    companion object {
        @JvmStatic
        fun editExtLogoSource(sourceId: String, host: SettingsHubActivity, isUrl: Boolean) {
            val store = LogoSourceStore(host)
            val source = store.findSource(sourceId)
            // If the source was removed meanwhile, the sources list is shown with focus on its add
            // row instead of an editor.
            if (source == null) {
                host.showExternalLogoSources("extlogo:add")
                return
            }
            // The field key tells the shared callback and save action whether the URL or the name
            // is edited.
            val field = if (isUrl) "extlogoedit:url" else "extlogoedit:name"
            host.pendingCallback = SettingsActionRunner(host, sourceId, field, 1)
            host.showPage(SettingsTab.TEXT_INPUT, if (isUrl) "Source URL" else "Source name")
            val layout = host.createPageLayout()
            // Only the URL field uses the URI keyboard variant. The field starts with the value
            // stored now.
            val input = host.addTextInput(layout, "extlogofield:value", if (isUrl) "Repository, manifest, or folder URL" else "Source name", if (isUrl) source.url else source.name, if (isUrl) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI else InputType.TYPE_CLASS_TEXT)
            val error = host.addCaptionText(layout, "", selectable = false)
            host.addActionRow(layout, "extlogofield:save", "Save", null, action = LogoSourceAction(input, error, isUrl, source, store, sourceId, host, field))
            host.restoreFocus("extlogofield:value")
        }

        @JvmStatic
        fun formatIntervalWithNinetyOptionDefault(seconds: Int) = when {
            seconds == 90 -> "90 seconds (Default)"
            else -> "$seconds seconds"
        }

        @JvmStatic
        fun openChannelVisibility(host: SettingsHubActivity, playlist: PlaylistEntity, blocked: Boolean) {
            val title = if (blocked) "Blocked channels" else "Hidden channels"
            // Page and section are read before the coroutine starts, so the dialog returns to the
            // page open at the time of the tap. With no remembered section for that page, the
            // current section is used.
            val target = host.currentPage
            val section = host.defaultSectionKeys[target] ?: host.currentSection
            host.lifecycleScope.launch(block = ChannelBlockDialogTask(target, title, section, playlist, host, blocked))
        }

        @JvmStatic
        fun formatIntervalWithThirtyDefault(seconds: Int) = when {
            // Zero and negative values both read as Off. Exactly 30 is marked as the default.
            seconds <= 0 -> "Off"
            seconds == 30 -> "30 seconds (Default)"
            else -> "$seconds seconds"
        }

        @JvmStatic
        fun openGroupVisibility(host: SettingsHubActivity, playlist: PlaylistEntity, blocked: Boolean) {
            val title = if (blocked) "Blocked groups" else "Hidden groups"
            // Page and section are read before the coroutine starts, so the dialog returns to the
            // page open at the time of the tap. With no remembered section for that page, the
            // current section is used.
            val target = host.currentPage
            val section = host.defaultSectionKeys[target] ?: host.currentSection
            host.lifecycleScope.launch(block = GroupVisibilityJob(target, title, section, playlist, host, blocked))
        }

        @JvmStatic
        fun formatIntervalWithNinetyDefault(seconds: Int) = when {
            seconds == 90 -> "90 seconds (Default)"
            else -> "$seconds seconds"
        }

        @JvmStatic
        fun showRestoreChoices(host: SettingsHubActivity, playlist: PlaylistEntity, title: String, items: List<Pair<String, String>>, screen: SettingsTab, focusKey: String, clearAllTitle: String, onRestoreAll: () -> Unit, onRestore: (String) -> Unit) {
            host.currentScreen = screen
            host.lastFocusKey = focusKey
            host.showPage(SettingsTab.SUB_CHOICE, title)
            // With no items only a caption is shown. The screen and focus key above are still
            // recorded first.
            if (items.isEmpty()) { host.addCaptionText(host.createPageLayout(), "Nothing here", "No items to show."); return }
            val actions = buildList {
                add(SettingsAction("hb:clear_all", clearAllTitle, "Restore all ${items.size} items at once", GroupPlaylistAction(host, onRestoreAll, playlist, title, screen, focusKey, clearAllTitle, onRestore)))
                add(HeaderItem("hb:hdr", "Items (${items.size})"))
            }
            // Row keys use the list index, not the item key, so they stay unique even when labels
            // repeat. The item key goes only to the restore action.
            val rows = items.mapIndexed { i, (key, label) -> SettingsAction("hb:$i", label, "Select to restore", SettingsHubAction(host, onRestore, key, playlist, title, items, screen, focusKey, clearAllTitle, onRestoreAll)) }
            // Initial focus lands on the restore-all row.
            SettingsViewFactory.showSearchableList(host, host.pageContainer, "Search\u2026", actions, rows, "hb:clear_all", SettingsAdapter(host, 4))
        }

        @JvmStatic
        fun formatIntervalOrOff(seconds: Int) = if (seconds <= 0) "Off" else "$seconds seconds"

        @JvmStatic
        fun showMultiChoice(host: SettingsHubActivity, title: String, options: List<String>, checked: BooleanArray, onToggle: (Int, Boolean) -> Unit, onDone: () -> Unit) {
            host.pendingCallback = onDone as Lambda<*>
            host.showPage(SettingsTab.MULTI_CHOICE, title)
            val page = host.createPageLayout()
            options.forEachIndexed { index, option ->
                host.addToggleRow(page, "multi:$index", option, checked.getOrNull(index) == true, false, MultiChoiceToggle(onToggle, index))
            }
            host.restoreFocus("multi:0")
        }

        @JvmStatic
        fun showAffixEditor(host: SettingsHubActivity, isPrefix: Boolean) {
            val title = if (isPrefix) "Prefixes to remove" else "Suffixes to remove"
            val current = if (isPrefix) {
                // A missing preference reads as empty text, so the field starts blank.
                host.appearanceSettings.prefs.getString("channel_name_prefixes", "") ?: ""
            } else {
                host.appearanceSettings.prefs.getString("channel_name_suffixes", "") ?: ""
            }
            host.pendingCallback = SettingsAdapter(host, 26)
            host.showPage(SettingsTab.TEXT_INPUT, title)
            val page = host.createPageLayout()
            host.addCaptionText(page, "Separate rules with new lines or commas. Matching ignores case at the ${if (isPrefix) "start" else "end"} of the channel name.", selectable = false)
            val multiLineInput = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            val editText = host.addTextInput(page, "names:field", "One per line", current, multiLineInput).apply {
                // setInputType runs after setSingleLine(false), so the full flag set, including
                // no-suggestions, is what stays on the field. The height is fixed at 140dp so 4 to
                // 8 lines scroll inside it.
                setSingleLine(false); setInputType(multiLineInput); setHorizontallyScrolling(false); minLines = 4; maxLines = 8; gravity = Gravity.TOP
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, host.dpToPx(140)).apply { topMargin = host.dpToPx(6); bottomMargin = host.dpToPx(2) }
            }
            host.addSectionHeader(page, "")
            host.addActionRow(page, "names:save", "Save", "Apply to channel names", action = DeferredAction(editText, isPrefix, host, 5))
            host.restoreFocus("names:field")
        }

        @JvmStatic
        fun clearSelectionAndFocus(host: SettingsHubActivity, lastFocus: String) {
            // The parental page is rebuilt with no focus key. Focus is then set to the row the
            // caller remembered.
            host.showParentalSettings(null)
            host.restoreFocus(lastFocus)
        }

        @JvmStatic
        fun openEpgSourcePicker(playlist: PlaylistEntity, host: SettingsHubActivity) {
            host.pendingCallback = PlaylistCallback(host, playlist, 19)
            host.showPage(SettingsTab.MESSAGE, "EPG sources: ${playlist.label}")
            val page = host.createPageLayout()
            host.epgStatusView = host.addCaptionText(page, host.getEpgStatusSummary())
            // Playlist type 3 is treated as a Stalker Portal, which only changes the helper text
            // and what the load job is told.
            val isStalker = playlist.type == 3
            val helperText = if (isStalker) "Stalker Portal EPG is primary by default; additional sources fill in missing channels or can be selected per channel in the TV guide." else "The primary source is pulled first; additional sources fill in missing channels or can be selected per channel in the TV guide."
            host.addCaptionText(page, helperText, selectable = false)
            // Sources load in lifecycleScope, so the load is cancelled when the activity is
            // destroyed. The status caption and helper text are already on the page meanwhile.
            host.lifecycleScope.launch(block = EpgSourcesLoadJob(host, page, isStalker, playlist))
        }

        @JvmStatic
        fun applyParentalPolicy(parental: ParentalControl, key: String, host: SettingsHubActivity, policy: ParentalPolicy, focusKey: String) {
            // The policy is saved before the page is rebuilt, so the rebuilt page shows the new
            // values.
            parental.savePolicy(key, policy)
            host.closeAndReset()
            host.showProfilePolicy(key, focusKey)
        }

        @JvmStatic
        fun showRecordings(host: SettingsHubActivity) {
            host.pendingCallback = SettingsHubAction4(host, 15)
            host.showPage(SettingsTab.MESSAGE, "Recordings")
            val page = host.createPageLayout()
            val recordings = RecordingStore(host).loadRecordings()
            // With no recordings only a caption is shown. The clear-all row appears only when
            // there is something to clear.
            if (recordings.isEmpty()) {
                host.addCaptionText(page, "No recordings", "Record a channel from its long-press menu.")
            } else {
                host.addActionRow(page, "recs:clear", "Clear all recordings", "${recordings.size} saved", action = SettingsDialogAction(host, recordings, 2))
                host.addSectionHeader(page, "Recordings (press OK to play)")
                for (recording in recordings) {
                    // Recordings titled "Live" show only the channel name. Others show the title
                    // and the channel.
                    val display = if (recording.title == "Live") recording.channelName else "${recording.title} - ${recording.channelName}"
                    val seconds = recording.durationSeconds
                    // Example: 3725 s gives 1h 2m, with seconds dropped once hours show. 125 s
                    // gives 2m 5s, and 45 s gives 45s.
                    val hours = seconds / 3600
                    val minutes = (seconds % 3600) / 60
                    val remSeconds = seconds % 60
                    val duration = when {
                        hours > 0 -> "${hours}h ${minutes}m"
                        minutes > 0 -> "${minutes}m ${remSeconds}s"
                        else -> "${remSeconds}s"
                    }
                    host.addActionRow(page, "rec:${recording.id}", display, duration, action = DispatchAction(host, 13, recording))
                }
            }
            host.reselectCurrentPage()
        }

        /**
         * Centres the focused row inside the nearest ScrollView above it. Nothing happens when
         * there is no such ancestor or it has no child.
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
            // The ScrollView's first child is taken as the whole scrolling content. Positions are
            // measured against it.
            val child = root.getChildAt(0) ?: return
            val targetLocation = IntArray(2)
            focusedView.getLocationOnScreen(targetLocation)
            val contentLocation = IntArray(2)
            child.getLocationOnScreen(contentLocation)
            // Both positions are on-screen, so the content's own offset cancels out. This gives
            // the row's distance from the top of the content whatever the current scroll is.
            val relativeY = targetLocation[1] - contentLocation[1]
            val viewportHeight = root.height
            // Example: row at 900, 100 high, viewport 600, content 1200. The target is 900 + 50 -
            // 300 = 650, clamped to 600, the bottom of the content. The upper bound is floored at
            // 0 because content shorter than the viewport would give a negative maximum, and
            // coerceIn throws when the maximum is below the minimum.
            val y = (relativeY + focusedView.height / 2 - viewportHeight / 2).coerceIn(0, (child.height - viewportHeight).coerceAtLeast(0))
            if (animate) root.smoothScrollTo(0, y) else root.scrollTo(0, y)
        }

        @JvmStatic
        fun showRemoveProfilePicker(host: SettingsHubActivity) {
            // When parental access is not granted the picker is not shown. The retry action and
            // this row's focus key go to checkParentalAccess instead.
            if (!host.checkParentalAccess(SettingsHubAction4(host, 25), "profiles:remove")) return
            val mgr = host.profileManager
            val profiles = mgr.getProfiles()
            // Toast.show() returns Unit, so this line both reports the empty list and leaves the
            // function.
            if (profiles.isEmpty()) return Toast.makeText(host, "No profiles available", Toast.LENGTH_SHORT).show()
            val mgr2 = host.profileManager
            val idx = profiles.indexOf(mgr2.getActiveProfile())
            // If the active profile is not in the list, the first profile is preselected, so the
            // initial index is never -1.
            host.showChoiceDialog("Remove profile", profiles, if (idx < 0) 0 else idx, onSelected = SettingsHubCallback(profiles, host, 18))
        }

        @JvmStatic
        fun showRenameProfilePicker(host: SettingsHubActivity) {
            if (!host.checkParentalAccess(SettingsHubAction4(host, 26), "profiles:rename")) return
            val mgr = host.profileManager
            val profiles = mgr.getProfiles()
            if (profiles.isEmpty()) return Toast.makeText(host, "No profiles available", Toast.LENGTH_SHORT).show()
            val mgr2 = host.profileManager
            val idx = profiles.indexOf(mgr2.getActiveProfile())
            // If the active profile is not in the list, the first profile is preselected.
            host.showChoiceDialog("Rename profile", profiles, if (idx < 0) 0 else idx, onSelected = SettingsHubCallback(host, profiles, 19))
        }
    }
}
