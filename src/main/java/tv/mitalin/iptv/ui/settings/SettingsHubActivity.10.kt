package tv.mitalin.iptv.ui.settings

import android.app.UiModeManager
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.View
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.cast.CastDiscoveryManager
import coroutines.CoroutineLauncher
import app.model.Pair
import app.epg2.MultiActionReceiver
import kotlin.jvm.internal.Lambda
import app.settings.FolderPickCallback
import app.settings.GroupControlsLoader
import app.settings.OpenPlaylistDetail
import settingshub.Page
import app.settings.PlaylistLoadCoroutine
import app.settings.PrimaryPlaylistOpenCoroutine
import app.settings.SettingsActionCallback
import app.settings.SettingsHubAction2
import app.settings.SettingsHubCallback2
import app.settings.SettingsSwitchAction
import app.settings.SettingsToggleHandler
import app.settings.SubtitleSettingCallback
import app.tracking.ActionLambda2
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalControl2
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.data.ReminderStore
import tv.mitalin.iptv.util.AccountPrefs

class SettingsHubActivity : HostActivity() {
    lateinit var profileManager: ProfileRepository

    lateinit var appearanceSettings: AppearanceSettings

    lateinit var playlistSettings: PlaylistSettingsStore

    lateinit var parentalPrefs: ParentalControl2

    lateinit var prefsManager: AccountPrefs

    var lastBackTimestamp: Long? = null

    var isVisible = false

    var currentPage = Page.MAIN

    var currentSection = "general"

    val focusableRows = ArrayList<View>()

    val selectedKeys = LinkedHashSet<String>()

    var pendingGroupId: Long? = null

    var customGroup: Pair? = null

    var customGroupEditing = false

    val defaultSectionKeys = LinkedHashMap<Page, String>()

    val cachedStatuses = LinkedHashMap<String, String?>()

    var backPressed = false

    val refreshTask = MultiActionReceiver(2, this)

    var dirty = false

    lateinit var titleView: TextView

    lateinit var subtitleView: TextView

    var scrollView: ScrollView? = null

    var anchorView: TextView? = null

    var currentScreen = Page.EPG

    var lastFocusKey = "epg:days"

    var pendingCallback: Lambda<*>? = null

    var accessDeniedCallback: Lambda<*>? = null

    var accessGrantedCallback: Lambda<*>? = null

    var appSettings: ActionLambda2? = null

    val activityResultLauncher = registerForActivityResult(q_2(1), FolderPickCallback(this, 1))

    var confirmAction: (() -> Unit)? = null

    var searchQuery = ""

    /**
     * The section resolves from the argument first, then the remembered MAIN key, then the current
     * section.
     */
    fun showMainSettings(section: String?) {
        val sectionKey = section ?: defaultSectionKeys[Page.MAIN] ?: currentSection
        currentSection = sectionKey
        // The resolved key is persisted before the page is built, so it survives even if building
        // fails.
        getSharedPreferences("settings_overlay_prefs", 0).edit().putString("last_main_key", currentSection).apply()
        showPage(Page.MAIN, "Settings")
        val layout = createPageLayout()
        val policy = ParentalControl.activePolicy(ParentalControl(this))
        // Without settings access, most rows show lockReason and receive hasAccess as false.
        val hasAccess = policy.canAccessSettings
        if (hasAccess && !isSettingsLocked()) {
            addSettingRow(layout, "premium", "Unlock Streamora Premium", "Unlock unlimited playlists, recording, multiview, cloud sync & all settings", action = SettingsActionCallback(this, 16))
        }
        val sessionDevice = CastDiscoveryManager.getInstance(this)
        val activeDevice = sessionDevice.currentDevice
        if (sessionDevice.hasActiveSession() && activeDevice != null) {
            addSettingRow(layout, "cast_remote", "Casting Remote (${activeDevice.name})", "Control playback, volume and seeking on ${activeDevice.name}", action = SettingsActionCallback(this, 17))
        }
        addSectionHeader(layout, "Settings")
        val lockReason = "Restricted on this profile"
        addSettingRow(layout, "general", "General", if (hasAccess) "Startup, performance and backup" else lockReason, hasAccess, action = SettingsActionCallback(this, 18))
        val activeProfile = profileManager.getActiveProfile()
        val avatar = ProfileAvatars.avatarFor(this, activeProfile)
        addSettingRow(layout, "profiles", "Profiles ($activeProfile)", "Active: $activeProfile (${avatar.label}) • Create, switch and manage profiles", isFocusable = !isSettingsLocked(), action = SettingsActionCallback(this, 19))
        // The sync row appears only for profiles without settings access.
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
        addSettingRow(layout, "custom_groups", "Custom groups", if (hasAccess) "Mix channels from any playlist and choose where they appear" else lockReason, hasAccess, !isSettingsLocked(), SettingsActionCallback(this, 22))
        // Mode type 4 is the television UI mode. A leanback or television feature flag counts too.
        // The channel organiser is hidden on such devices.
        val uiModeManager = getSystemService("uimode") as? UiModeManager
        val isTvDevice = (uiModeManager != null && uiModeManager.getCurrentModeType() == 4) || 
                (packageManager.hasSystemFeature("android.software.leanback") || 
                 packageManager.hasSystemFeature("android.hardware.type.television"))
        if (!isTvDevice) {
            addSettingRow(layout, "organiser", "Channel organiser", "Search, reorder, hide, favourites and guide assignments", hasAccess, !isSettingsLocked(), SettingsActionCallback(this, 23))
        }
        addSettingRow(layout, "epg", "EPG", if (hasAccess) "Guide sources, refresh and storage" else lockReason, hasAccess, action = SettingsActionCallback(this, 24))
        addSettingRow(layout, "appearance", "Appearance", if (hasAccess) "Guide, groups, logos and layout" else lockReason, hasAccess, action = SettingsActionCallback(this, 7))
        addSettingRow(layout, "playback", "Playback", if (hasAccess) "Player, stream, decoder and network" else lockReason, hasAccess, action = SettingsActionCallback(this, 8))
        addSettingRow(layout, "addons", "Addons", if (hasAccess) "Manage community add-ons and VOD player settings" else lockReason, hasAccess, action = SettingsActionCallback(this, 9))
        addSettingRow(layout, "servers", "Media Servers", if (hasAccess) "Connect and manage Jellyfin, Plex and Emby servers" else lockReason, hasAccess, action = SettingsActionCallback(this, 10))
        addSettingRow(layout, "remote", "Remote control", if (hasAccess) "TV guide, player and seeking" else lockReason, hasAccess, action = SettingsActionCallback(this, 11))
        addSettingRow(layout, "parental", "Parental controls", if (hasAccess) "PIN and protected categories" else lockReason, hasAccess, !isSettingsLocked(), SettingsActionCallback(this, 12))
        addSettingRow(layout, "other", "Other", if (hasAccess) "Search, reminders, recordings and VOD" else lockReason, hasAccess, action = SettingsActionCallback(this, 13))
        addSettingRow(layout, "account", "Account", if (hasAccess) "Sync, sign in and sign out" else lockReason, hasAccess, action = SettingsActionCallback(this, 14))
        addSettingRow(layout, "about", "About", "Version, app updates and project information", true, action = SettingsActionCallback(this, 15))
        // Without access, focus goes to Profiles because the remembered section's row may be
        // restricted.
        val defaultKey = if (!hasAccess) "profiles" else currentSection
        requestRowFocus(defaultKey)
    }

    /**
     * Returns false only on SUB_CHOICE, leaving the key to the caller. Every other page consumes
     * the key, even when there is no row to move to.
     */
    fun moveFocus(direction: Int): Boolean {
        if (currentPage == Page.SUB_CHOICE) return false
        val focusableViews = focusableRows.filter { it.visibility == View.VISIBLE && it.isShown && it.isFocusable }
        if (focusableViews.isEmpty()) return true
        val focusedView = currentFocus
        val epgHeader = anchorView
        val scroll = scrollView
        // While the anchor header has focus, up and down page the scroll view instead of moving
        // focus. With a 1000 px view and 48 dp at 144 px, each step is 856 px.
        if (focusedView == epgHeader && epgHeader != null && scroll != null) {
            val headerTop = epgHeader.getTop() + (epgHeader.parent as View).getTop() - scroll.paddingTop
            val targetScroll = if (headerTop < 0) 0 else headerTop
            val step = scroll.height - dpToPx(48)
            val stepSize = if (step < 1) 1 else step
            // Scrolling up stops at the header's top. Once scrollY is at or above that point, an
            // up key falls through and moves focus to the previous row.
            if (direction > 0 || scroll.scrollY > targetScroll) {
                val max = scroll.getChildAt(0).height - scroll.height
                val maxScroll = if (max < 0) 0 else max
                // Keeps the lower bound at or below maxScroll, because coerceIn throws when its
                // minimum exceeds its maximum.
                val cap = if (targetScroll > maxScroll) maxScroll else targetScroll
                val newScroll = scroll.scrollY + direction * stepSize
                scroll.scrollTo(0, newScroll.coerceIn(cap, maxScroll))
                return true
            }
        }
        val currentIndex = focusableViews.indexOfFirst { it == focusedView }
        // If nothing in the list has focus, the first row takes it rather than stepping from an
        // unknown position.
        if (currentIndex < 0) {
            focusableViews.firstOrNull()?.requestFocus()
            return true
        }
        // Clamped rather than wrapped, so pressing past either end leaves focus where it is.
        val clamped = (currentIndex + direction).coerceIn(0, focusableViews.lastIndex)
        if (clamped != currentIndex) {
            val target = focusableViews[clamped]
            target.requestFocus()
            // The header is pinned to the top of the scroll view, which lets the paging above
            // start from its top edge. Other rows are centred.
            if (target == epgHeader && scroll != null) {
                scroll.scrollTo(0, target.getTop() + (target.parent as View).getTop())
                return true
            }
            scrollToCenter(target, smooth = true)
        }
        return true
    }

    /**
     * onDismiss must be a kotlin.jvm.internal.Lambda instance, or this cast throws
     * ClassCastException. Back on the message page invokes it once.
     */
    fun showMessage(title: String, body: String, onDismiss: () -> Unit) {
        pendingCallback = onDismiss as Lambda<*>
        showPage(Page.MESSAGE, title)
        val layout = createPageLayout()
        addMessageText(layout, body)
        addSectionHeader(layout, "")
        addSettingRow(layout, "message:ok", "OK", null, action = SettingsActionCallback(this, 25))
        requestRowFocus("message:ok")
    }

    fun showOtherSettings(focusKey: String?) {
        currentSection = "other"
        showPage(Page.OTHER, "Other")
        val layout = createPageLayout()
        addSectionHeader(layout, "Search")
        addToggleRow(layout, "other:voice", "Prefer voice search", appearanceSettings.preferences.getBoolean("prefer_voice_search", false), !isSettingsLocked(), SettingsSwitchAction(this, 22))
        addToggleRow(layout, "other:history", "Show search history", appearanceSettings.preferences.getBoolean("show_search_history", true), !isSettingsLocked(), SettingsSwitchAction(this, 23))
        addToggleRow(layout, "other:favourites_first", "Show favourite channels first", appearanceSettings.isFavouritesFirst(), !isSettingsLocked(), SettingsSwitchAction(this, 24))
        addSettingRow(layout, "other:light_search", "Lighter search", lightSearchSummary(this), action = SettingsHubCallback2(this, 2))
        addSectionHeader(layout, "Reminders")
        addSettingRow(layout, "other:remind_before", "Remind before programme starts", reminderLeadLabel(), isFocusable = !isSettingsLocked(), action = SettingsHubCallback2(this, 3))
        // The timeout is clamped to 5–300 seconds and defaults to 30.
        val reminderTimeout = getCatalogRepository().prefs.getInt("reminder_popup_timeout_seconds", 30).coerceIn(5, 300)
        addSettingRow(layout, "other:reminder_timeout", "Popup timeout", "${reminderTimeout}s", isFocusable = !isSettingsLocked(), action = SettingsHubCallback2(this, 4))
        // Out-of-range stored values are clamped before labelling. For example, 7 shows "Dismiss"
        // and -1 shows "Watch".
        val defaultAction = getCatalogRepository().prefs.getInt("reminder_default_action", 0).coerceIn(0, 2)
        val actionLabel = when (defaultAction) {
            1 -> "Watch later"
            2 -> "Dismiss"
            else -> "Watch"
        }
        addSettingRow(layout, "other:reminder_action", "Default reminder action", actionLabel, isFocusable = !isSettingsLocked(), action = SettingsHubCallback2(this, 5))
        addToggleRow(layout, "other:reminder_wake", "Wake from sleep for reminders", getCatalogRepository().prefs.getBoolean("reminder_wake_from_sleep", false), !isSettingsLocked(), SettingsSwitchAction(this, 26))
        addSettingRow(layout, "other:reminder_clear", "Clear reminders", "${ReminderStore(this).getReminders().size} active", isFocusable = !isSettingsLocked(), action = SettingsHubCallback2(this, 6))
        addSectionHeader(layout, "Recording")
        // A blank or missing tree URI means recordings go to app storage.
        val folderUri = getSettingsRepository().prefs.getString("recording_folder_tree_uri", "") ?: ""
        val folderLabel = if (folderUri.isBlank()) "App storage (default)" else folderUri
        addSettingRow(layout, "other:recording_folder", "Recording folder", folderLabel, isFocusable = !isSettingsLocked(), action = SettingsHubAction2(this, folderUri, 21))
        // Pre-roll is shown clamped to 0–15 minutes and defaults to 1.
        addSettingRow(layout, "other:recording_pre", "Start recording before programme start", "${getSettingsRepository().prefs.getInt("recording_pre_roll_minutes", 1).coerceIn(0, 15)} min", isFocusable = !isSettingsLocked(), action = SettingsActionCallback(this, 28))
        addSettingRow(layout, "other:recording_post", "Stop recording after programme end", "${getSettingsRepository().getPostRollMinutes()} min", isFocusable = !isSettingsLocked(), action = SettingsActionCallback(this, 29))
        addSettingRow(layout, "other:recordings", "Recordings", "${RecordingStore(this).loadRecordings().size} saved", isFocusable = !isSettingsLocked(), action = SettingsHubCallback2(this, 0))
        addSectionHeader(layout, "Video on demand")
        val streamSettings = AddonPlaybackStore(this)
        addToggleRow(layout, "other:autoplay", "Autoplay next episode", streamSettings.getStreamAutoPlayNextEpisodeEnabled(), !isSettingsLocked(), SubtitleSettingCallback(3, streamSettings, this))
        val trackerLabel = "Trakt, Simkl & MDBList (${profileManager.getActiveProfile()})"
        addSettingRow(layout, "other:tracking", trackerLabel, trackingStatusSummary(), action = SettingsHubCallback2(this, 1))
        requestRowFocus(focusKey)
    }

    /**
     * Navigation is keyed on Page ordinals, so reordering or inserting Page constants changes
     * where back leads. Ordinal 0 is the root and closes the activity.
     */
    fun goBack() {
        // Pages are matched by their position in Page
        val ordinal = currentPage.ordinal
        if (ordinal == 0) {
            finish()
            return
        }
        val map = defaultSectionKeys
        when (ordinal) {
            16 -> showMainSettings(map[Page.MAIN] ?: "about")
            3 -> showMainSettings(map[Page.MAIN] ?: "playlists")
            4 -> {
                val input = pendingGroupId
                val lastKey = if (input != null) "playlist:$input" else null
                showPlaylists(lastKey ?: "playlist:add")
            }
            // Given a playlist id, the detail page is reloaded asynchronously. The return keeps
            // showPlaylists from drawing over it.
            5 -> {
                val playlistId = pendingGroupId
                if (playlistId != null) {
                    CoroutineLauncher.launch(lifecycleScope, null, null, OpenPlaylistDetail(this, playlistId, null), 3)
                    return
                }
                showPlaylists(null)
            }
            6 -> showPlaylists("playlist:reorder")
            7 -> {
                if (customGroupEditing) {
                    showPlaylists("playlist:custom_groups")
                } else {
                    showMainSettings(map[Page.MAIN] ?: "custom_groups")
                }
            }
            8 -> {
                // Focus returns to the edited group's row, keyed as "cg:first:second".
                val group = customGroup
                showCustomGroups(if (group != null) "cg:${group.first}:${group.second}" else null)
            }
            18 -> showAbout(null)
            // confirmAction runs only once. It is cleared before it is invoked, so a callback that
            // navigates back does not run it again.
            19 -> {
                val callback = confirmAction
                if (callback != null) {
                    confirmAction = null
                    callback.invoke()
                    return
                }
                // The page that opened this one is restored from currentScreen's ordinal, with
                // lastFocusKey as its focus.
                when (currentScreen.ordinal) {
                    1 -> showDefaultEpgPage(lastFocusKey)
                    2 -> showAppearanceSettings(lastFocusKey)
                    3 -> showPlaylists(lastFocusKey)
                    4 -> {
                        val groupId = pendingGroupId
                        if (groupId != null) {
                            CoroutineLauncher.launch(lifecycleScope, null, null, PrimaryPlaylistOpenCoroutine(this, groupId, null), 3)
                            return
                        }
                        showPlaylists(null)
                    }
                    5 -> {
                        val detailGroupId = pendingGroupId
                        if (detailGroupId != null) {
                            // With no id, this branch does nothing and the current page stays.
                            CoroutineLauncher.launch(lifecycleScope, null, null, PlaylistLoadCoroutine(this, detailGroupId, null), 3)
                        }
                    }
                    6 -> showPlaylistReorder()
                    9 -> showGeneralSettings(lastFocusKey)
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
            // These pages run pendingCallback once, clearing it first. With no callback, back
            // returns to the main list.
            20, 21, 22, 23 -> {
                val callback = pendingCallback
                pendingCallback = null
                if (callback != null) {
                    (callback as Function0<*>).invoke()
                } else {
                    showMainSettings(currentSection)
                }
            }
            // Leaving the gate resets its search text and dirty flag and drops the denied handler.
            // The granted handler runs if one is set; otherwise the activity closes.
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
            else -> showMainSettings(map[Page.MAIN] ?: currentSection)
        }
    }

    fun openOverlayPermission() {
        // Tries the screen for this package first, then the generic overlay screen, then falls
        // back to a long toast if neither can start.
        try {
            startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:${getPackageName()}")))
        } catch (e: Exception) {
            try {
                startActivity(Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION"))
            } catch (f: Exception) {
                Toast.makeText(this, "Enable 'Display over other apps' for Streamora in Android Settings > Apps > Special app access.", 1).show()
            }
        }
    }

    /**
     * The gate applies only when a PIN exists and the elapsed-realtime clock has reached
     * IptvSettings.lastWriteMillis. Before that moment the page opens without asking.
     */
    fun showParentalSettings(focusKey: String) {
        val needsPin = parentalPrefs.hasPin() && SystemClock.elapsedRealtime() >= IptvSettings.lastWriteMillis
        if (needsPin) {
            // Returns so the page is not built behind the gate. The gate's success action
            // re-enters with the same focusKey.
            gatePage("parental", SettingsHubAction2(this, focusKey, 22), SettingsHubCallback2(this, 7), false)
            return
        }
        currentSection = "parental"
        showPage(Page.PARENTAL, "Parental controls")
        val layout = createPageLayout()
        addSectionHeader(layout, "Profiles")
        // Each profile gets one row, with a key built from its name.
        for (profile in profileManager.getProfiles()) {
            addSettingRow(layout, "parental:profile:$profile", profile, "Content, sources, age limits and switching", action = SettingsHubAction2(this, profile, 23))
        }
        addSectionHeader(layout, "PIN")
        addSettingRow(layout, "parental:set_pin", if (parentalPrefs.hasPin()) "Change PIN" else "Set PIN", "Four digit PIN", action = SettingsHubCallback2(this, 8))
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
        val groupsLayout = LinearLayout(this)
        // Orientation 1 is vertical. The layout params give full width and wrap-content height.
        groupsLayout.orientation = 1
        layout.addView(groupsLayout, LinearLayout.LayoutParams(-1, -2))
        // Focus is requested before the live TV groups load, so it lands on a static row.
        // GroupControlsLoader fills groupsLayout afterwards.
        requestRowFocus(focusKey)
        CoroutineLauncher.launch(lifecycleScope, null, null, GroupControlsLoader(this, groupsLayout, null), 3)
    }

}
