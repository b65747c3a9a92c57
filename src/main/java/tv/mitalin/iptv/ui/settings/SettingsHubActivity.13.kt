package tv.mitalin.iptv.ui.settings

import app.addon.ui.SettingsActionCallback
import android.app.UiModeManager
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import app.dialog.ParentalGate
import app.epg2.MultiActionReceiver
import app.host.HostActivity
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import app.search.DispatchAction
import app.settings.FolderPickCallback
import app.settings.GroupChannelsCoroutine
import app.settings.ManageGroupsAction
import app.settings.ParentalToggleListener
import app.settings.PlaylistActionHandler
import app.settings.PlaylistGroupAction
import app.settings.PlaylistReorderLoader
import app.settings.PolicyOptionsLambda
import app.settings.ProfileActionLambda
import settings.SettingsHubAction
import settings.SettingsHubCallback
import settings.SettingsKeyAction
import app.settings.SettingsTab
import app.tracking.ActionLambda
import tracking.ActionTaskLambda
import app.tracking.UiActionTask
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.ApiClient
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPinPrefs
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.PlaylistSettingsManager.PlaylistSettings
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.AccountPrefs

class SettingsHubActivity : HostActivity() {
    var pageSubtitle: TextView? = null

    var footerLabel: TextView? = null

    var epgStatusView: TextView? = null

    var titleView: TextView? = null

    var subtitleView: TextView? = null

    var appSettings: ActionTaskLambda? = null

    var scrollView: ScrollView? = null

    var detailJob: Job? = null

    var pendingJob: Job? = null

    var pendingJobB: Job? = null

    var pendingCallback: Lambda<*>? = null

    var dirty = false

    var accessDeniedCallback: Lambda<*>? = null

    var accessGrantedCallback: Lambda<*>? = null

    var backPressed = false

    lateinit var pageContainer: FrameLayout

    var currentSection = "general"

    /**
     * Incremented by showPage on every page change.
     */
    var currentPageIndex = 0

    lateinit var playlistSettings: PlaylistSettingsStore

    var playlists: List<PlaylistEntity> = emptyList()

    lateinit var pageTitle: TextView

    val selectedKeys = LinkedHashSet<String>()

    lateinit var parentalPrefs: ParentalPinPrefs

    var appearanceSettings: AppearanceSettings? = null

    var searchQuery = ""

    val refreshTask = MultiActionReceiver(2, this)

    lateinit var prefsManager: AccountPrefs

    /**
     * Holds the last scrollY per tab, recorded by showPage when leaving that tab.
     */
    val cachedStatuses = LinkedHashMap<SettingsTab, Int>()

    /**
     * Page keys in this set skip the PIN prompt in gatePage and showPlaylists.
     */
    val changedKeys = LinkedHashSet<String>()

    var passphrase: String? = null

    lateinit var backButton: TextView

    val pinEntryValues = LinkedHashMap<String, String>()

    var currentPage: SettingsTab = SettingsTab.MAIN

    val focusableRows = ArrayList<View>()

    val navViewsByKey = LinkedHashMap<String, View>()

    lateinit var profileManager: ProfileRepository

    val activityResultLauncher = registerForActivityResult(
        q_2(1),
        FolderPickCallback(this, 1),
    )

    val isBoldFontEnabled: Boolean
        get() {
            // Bold needs both flags: "apply_fonts_to_settings" and "settings_font_bold". A missing
            // appearanceSettings means not bold.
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

    val settingsFontScale: Float
        get() {
            // The scale is 1.0 when appearance settings are absent or fonts are not applied to
            // settings. For example, an "auto" scale of 1.3 comes back as 1.14.
            val settings = appearanceSettings
            if (settings != null) {
                val prefs: SharedPreferences = settings.preferences
                if (prefs.getBoolean("apply_fonts_to_settings", false)) {
                    var size = prefs.getString("settings_font_size", "auto")
                    // A stored size that is not among fontSizeOptions is dropped and treated as
                    // "auto", so fontScale only ever receives a listed option.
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

    fun gatePage(
        pageKey: String,
        onAccessDenied: () -> Unit,
        onAccessGranted: () -> Unit,
        requirePin: Boolean,
    ) {
        // With a signed-in, web-synced account the PIN can be demanded even when the page is unlocked.
        val forcePin = requirePin && parentalPrefs.hasPin() && AccountSessionStore(this).readSession() != null &&
            prefsManager.isAccountWebSyncEnabled && IptvSettings.lastErrorMessage.isNullOrBlank()
        // Without a PIN set, onAccessDenied always runs straight away and no gate is shown.
        if (parentalPrefs.hasPin()) {
            if (!forcePin) {
                // Once a PIN exists and is not forced, pages other than "parental" that do not
                // require a PIN run onAccessDenied directly.
                if (pageKey != "parental" && !parentalPrefs.requiresPin(pageKey)) {
                    onAccessDenied.invoke()
                    return
                }
                // `&&` binds tighter than `||`, so this reads as (parental page and still inside
                // the unlock window) or (another page already in changedKeys). Either case runs
                // onAccessDenied without a prompt.
                if (pageKey == "parental" && SystemClock.elapsedRealtime() < IptvSettings.unlockedUntil ||
                    pageKey != "parental" && changedKeys.contains(pageKey)
                ) {
                    onAccessDenied.invoke()
                    return
                }
            }
            // The page key, both callbacks and requirePin are stored on the activity before either
            // PIN prompt is shown.
            searchQuery = pageKey
            accessDeniedCallback = onAccessDenied as Lambda<*>
            accessGrantedCallback = onAccessGranted as Lambda<*>
            backPressed = requirePin
            // A stored method of 0, also the default when unset, uses the PIN dialog. Any other
            // value builds the inline PIN page below.
            if (parentalPrefs.lockPrefs.getInt("pin_input_method", 0) == 0) {
                ParentalGate.showPinDialog(this, UiActionTask(this, pageKey, onAccessDenied), onAccessGranted, requirePin)
                return
            }
            showPage(SettingsTab.PIN_GATE, "Enter PIN")
            val pageView = createPageLayout()
            addInfoRow(this, pageView, "This area is protected by parental controls.", null, 4)
            val pinInput: EditText = addTextInput(pageView, "pingate:pin", "Four digit PIN", "", 18)
            addSectionHeader(pageView, "")
            addSettingRowFor(
                this,
                pageView,
                "pingate:unlock",
                "Unlock",
                null,
                false,
                false,
                DispatchAction(pinInput, 12, this),
                48,
            )
            // Focus starts on the PIN field rather than the Unlock row.
            focusRow("pingate:pin")
            return
        }
        onAccessDenied.invoke()
    }

    /**
     * This returns true when settings may be opened now. Otherwise it hands off to the "parental"
     * gate and returns false.
     */
    fun checkParentalAccess(onAccessDenied: () -> Unit, pageKey: String): Boolean {
        // This differs from the check in gatePage: here the PIN is forced whenever the unlock
        // window has expired, even if an error message is set. Inside the window it is forced only
        // while no error message is present.
        val forcePin = parentalPrefs.hasPin() && AccountSessionStore(this).readSession() != null &&
            prefsManager.isAccountWebSyncEnabled &&
            (
                SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil ||
                    IptvSettings.lastErrorMessage.isNullOrBlank()
                )

        // This reads as (policy blocks settings and the unlock window has expired) or forcePin.
        // forcePin is then passed on as requirePin, so gatePage recomputes its own check with it.
        if (!ParentalControl.activePolicy(ParentalControl(this)).canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil ||
            forcePin
        ) {
            gatePage(
                "parental",
                onAccessDenied,
                SettingsKeyAction(this, pageKey, 0),
                forcePin,
            )
            // A false result means the gate now owns navigation, so callers must not go on to
            // build their page.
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

        // The coroutine runs in lifecycleScope and ends with the activity. The stores are created
        // fresh for each call.
        lifecycleScope.launch(
            block = GroupChannelsCoroutine(
                this,
                groupSettings,
                entity,
                groupName,
                groupId,
                channelFilter,
                dispatcher,
                resolver,
                groupTitle,
                null,
            ),
        )
    }

    fun reloadPlaylist(entity: PlaylistEntity, focusKey: String) {
        val groupSettings = GroupSettingsStore(this)
        val groupOrders = GroupOrderStore(this)
        lifecycleScope.launch(
            block = ManageGroupsAction(this, entity, focusKey, groupSettings, groupOrders, null),
        )
    }

    /**
     * This clears the current page before building a new one: it runs and drops appSettings,
     * cancels detailJob and pendingJobB, and nulls the old page's status views.
     */
    fun showPage(tab: SettingsTab, title: String) {
        appSettings?.invoke()
        appSettings = null
        detailJob?.cancel(null)
        pendingJobB?.cancel(null)
        subtitleView = null
        // The scroll position is stored under the outgoing tab, so this must run before
        // currentPage is reassigned. Each tab keeps only its latest position.
        scrollView?.let { cachedStatuses[currentPage] = it.scrollY }
        epgStatusView = null
        footerLabel = null
        pageSubtitle = null
        currentPage = tab
        pageTitle.text = AppUiTranslator.translateText(this, title)
        // On MAIN the back button is hidden on TV-type devices: a UI mode of television (4), or
        // the leanback or television system feature. Every other page always shows it.
        backButton.visibility = if (tab == SettingsTab.MAIN) {
            val manager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
            if (manager == null || manager.currentModeType != 4) {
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
        // Rows and key lookups are emptied together with the views, so keys from the previous page
        // no longer resolve to detached views.
        pageContainer.removeAllViews()
        focusableRows.clear()
        navViewsByKey.clear()
        currentPageIndex++
    }

    fun showProfilePolicy(profileName: String, focusKey: String?) {
        // Profile restrictions need a family PIN first. Without one, only a message is shown and
        // no policy page is built.
        if (!parentalPrefs.hasPin()) {
            showMessage(
                "Family PIN needed",
                "Set a family PIN before enabling profile restrictions.",
                SettingsHubAction(this, 9),
            )
            return
        }
        // pendingCallback is set before showPage, so it survives the page reset.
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

        // The playlist, add-on and server rows share these two lists. Values and labels are
        // matched by position, so both lists must keep the same length and order.
        val allValues = listOf("all", "selected", "none")
        val allLabels = listOf("All sources", "Selected sources only", "No sources")
        // indexOf returns -1 for an unknown mode, which falls back to label 0, "All sources". For
        // example, a mode of "custom" shows "All sources".
        val playlistModeIndex = allValues.indexOf(policy.playlistMode)
        addSettingRowFor(
            this,
            pageView,
            "policy:playlists",
            "Playlist access",
            allLabels[if (playlistModeIndex < 0) 0 else playlistModeIndex],
            false,
            false,
            PolicyOptionsLambda(
                this,
                allLabels,
                allValues,
                policy,
                profileName,
                profileData,
                3,
            ),
            48,
        )
        // The picker row for chosen sources appears only while the mode is exactly "selected". The
        // add-on and server rows below follow the same rule.
        if (policy.playlistMode == "selected") {
            addSettingRowFor(
                this,
                pageView,
                "policy:select_playlists",
                "Selected playlists",
                "Choose the sources this profile may use",
                false,
                false,
                ProfileActionLambda(this, profileName, 8),
                48,
            )
        }

        val addonModeIndex = allValues.indexOf(policy.addonMode)
        addSettingRowFor(
            this,
            pageView,
            "policy:addon_sources",
            "Add-on access",
            allLabels[if (addonModeIndex < 0) 0 else addonModeIndex],
            false,
            false,
            PolicyOptionsLambda(this, allLabels, allValues, policy, profileName, profileData, 0),
            48,
        )
        if (policy.addonMode == "selected") {
            addSettingRowFor(
                this,
                pageView,
                "policy:select_addons",
                "Selected add-ons",
                "Choose the add-ons this profile may use",
                false,
                false,
                SettingsKeyAction(this, profileName, 28),
                48,
            )
        }

        val serverModeIndex = allValues.indexOf(policy.serverMode)
        addSettingRowFor(
            this,
            pageView,
            "policy:server_sources",
            "Server access",
            allLabels[if (serverModeIndex < 0) 0 else serverModeIndex],
            false,
            false,
            PolicyOptionsLambda(this, allLabels, allValues, policy, profileName, profileData, 1),
            48,
        )
        if (policy.serverMode == "selected") {
            addSettingRowFor(
                this,
                pageView,
                "policy:select_servers",
                "Selected servers",
                "Choose the media servers this profile may use",
                false,
                false,
                ProfileActionLambda(this, profileName, 1),
                48,
            )
        }

        // A null maxAge matches the first entry, "No limit". An age not in this list, such as 16,
        // also falls back to "No limit".
        val maxAgeValues = listOf<Int?>(null, 0, 7, 8, 13, 15, 18)
        val maxAgeLabels =
            listOf("No limit", "General audiences", "7+ and below", "8+ and below", "13+ and below", "15+ and below", "18+ and below")
        val maxAgeIndex = maxAgeValues.indexOf(policy.maxAge)
        addSettingRowFor(
            this,
            pageView,
            "policy:age",
            "Maximum age classification",
            maxAgeLabels[if (maxAgeIndex < 0) 0 else maxAgeIndex],
            false,
            false,
            PolicyOptionsLambda(this, maxAgeLabels, maxAgeValues, policy, profileName, profileData, 2),
            48,
        )
        val unratedValues = listOf("allow", "pin", "block")
        val unratedLabels = listOf("Allow", "Require PIN", "Block")
        val unratedIndex = unratedValues.indexOf(policy.unrated)
        addSettingRowFor(
            this,
            pageView,
            "policy:unrated",
            "Unclassified content",
            unratedLabels[if (unratedIndex < 0) 0 else unratedIndex],
            false,
            false,
            ActionTaskLambda(this, unratedValues, policy, profileName, profileData, 13),
            48,
        )
        addInfoRow(
            this,
            pageView,
            "Age classifications depend on provider metadata. IMDb scores are not age ratings. Block unclassified content for the strictest restriction.",
            null,
            4,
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
        addSettingRowFor(
            this,
            pageView,
            "policy:groups",
            "Blocked live TV categories",
            "${policy.blockedGroups.size} categories",
            false,
            false,
            ActionLambda(this, policy, profileData, profileName, 20),
            48,
        )
        // Each pair yields a row key of the form "policy:<key>:categories", for example
        // "policy:vod:categories".
        for (categoryGroup in listOf(Pair("vod", "Blocked movie categories"), Pair("series", "Blocked series categories"))) {
            val categoryKey = categoryGroup.first
            val categoryTitle = categoryGroup.second
            addSettingRowFor(
                this,
                pageView,
                "policy:$categoryKey:categories",
                categoryTitle,
                "Choose categories in the cached provider catalogue",
                false,
                false,
                ActionTaskLambda(this, categoryTitle, profileData, profileName, categoryKey, 14),
                48,
            )
        }
        focusRow(if (focusKey == null) "policy:live" else focusKey)
    }

    fun showPlaylistParameters(entity: PlaylistEntity, focusKey: String?) {
        val playlistParams: PlaylistSettings = playlistSettings.getSettings(entity.id)
        // Type 3 is shown as a Stalker Portal. Every other type is edited with the Xtream Codes
        // labels.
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
        // For portals, the decrypted password holds both the MAC address and the serial and is
        // split into the pair. Other types use an empty pair and show the password itself.
        val decryptedPassword: String = SecureStringStore.decrypt(this, entity.password)
        val macSerial =
            if (isPortal) {
                val ignoredCookieKeys = ApiClient.ignoredCookieKeys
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
                if (isPortal) 1 else 144,
            )
        val backupHostsInput: EditText =
            addTextInput(
                containerView,
                "params:backup",
                "Backup hosts, one per line",
                playlistParams.backupHosts.joinToString("\n"),
                131073,
            )
        backupHostsInput.minLines = 3
        backupHostsInput.maxLines = 3
        backupHostsInput.setSingleLine(false)
        // 48 is Gravity.TOP, so text in the three-line box starts at the top instead of the
        // vertical centre.
        backupHostsInput.gravity = 48
        backupHostsInput.layoutParams =
            LinearLayout.LayoutParams(-1, dpToPx(96)).also {
                it.topMargin = dpToPx(6)
                it.bottomMargin = dpToPx(2)
            }

        val formatLabels = listOf("Use global preference", "Prefer HLS (.m3u8)", "Prefer MPEG-TS (.ts)")
        addSectionHeader(containerView, "Stream format")
        addSettingRowFor(
            this,
            containerView,
            "params:format",
            formatLabels[
                playlistSettings.getSettings(entity.id).streamFormat.coerceIn(0, 2),
            ],
            "Tap to change",
            false,
            false,
            PlaylistGroupAction(this, formatLabels, entity),
            48,
        )
        addSectionHeader(containerView, "")
        addSettingRowFor(
            this,
            containerView,
            "params:save",
            "Save",
            "Apply and refresh the playlist",
            false,
            false,
            SettingsActionCallback(backupHostsInput, serverUrlInput, usernameInput, passwordInput, isPortal, this, entity),
            48,
        )
        focusRow(focusKey ?: "params:server")
    }

    fun showPlaylistReorder() {
        currentSection = "playlists"
        showPage(SettingsTab.PLAYLIST_REORDER, "Reorder playlists")
        val pageView = createPageLayout()
        addInfoRow(this, pageView, "Reorder playlists", "Set the manual order used by the Manual order sort.", 8)
        // The loader fills pageView asynchronously in lifecycleScope, so the launch ends when the
        // activity's lifecycle is destroyed.
        lifecycleScope.launch(block = PlaylistReorderLoader(this, pageView, null))
    }

    fun showPlaylists(focusKey: String?) {
        // The settings-policy gate is checked before the playlists PIN, so a profile that blocks
        // settings is asked for the parental PIN first.
        if (!ParentalControl.activePolicy(ParentalControl(this)).canAccessSettings &&
            SystemClock.elapsedRealtime() >= IptvSettings.unlockedUntil
        ) {
            gatePage("parental", SettingsKeyAction(this, focusKey, 24), SettingsHubAction(this, 1), false)
            return
        }
        // A "playlists" key already in changedKeys skips this PIN prompt.
        if (parentalPrefs.hasPin() && parentalPrefs.requiresPin("playlists") && !changedKeys.contains("playlists")) {
            gatePage("playlists", SettingsKeyAction(this, focusKey, 25), SettingsHubAction(this, 2), false)
            return
        }
        currentSection = "playlists"
        showPage(SettingsTab.PLAYLISTS, "Playlists")
        val pageView = createPageLayout()
        val visiblePlaylists = profileManager.getVisiblePlaylists(playlists)
        addSettingRowFor(
            this,
            pageView,
            "playlist:add",
            "Add playlist",
            "Xtream Codes, M3U URL, local M3U or Stalker Portal",
            false,
            !isSettingsLocked() && !playlists.isEmpty(),
            SettingsHubAction(this, 3),
            16,
        )
        addSettingRowFor(
            this,
            pageView,
            "playlist:import_tivimate",
            "Transfer from TiviMate or Sparkle TV",
            "Import playlists and EPG sources from a .tmb or .bak backup file",
            false,
            !isSettingsLocked() && !playlists.isEmpty(),
            SettingsHubAction(this, 4),
            16,
        )
        addSettingRowFor(
            this,
            pageView,
            "playlist:update_all",
            "Update all playlists",
            "Queue catalogue and EPG refreshes",
            false,
            false,
            SettingsHubAction(this, 5),
            48,
        )

        val sortName =
            when (playlistSettings.prefs.getInt("playlist_sort_mode", 0)) {
                1 -> "Name A-Z"
                2 -> "Name Z-A"
                3 -> "Manual order"
                else -> "Added order"
            }
        addSettingRowFor(
            this,
            pageView,
            "playlist:sort",
            "Playlist sorting",
            sortName,
            false,
            !isSettingsLocked(),
            SettingsHubAction(this, 6),
            16,
        )
        addSettingRowFor(
            this,
            pageView,
            "playlist:reorder",
            "Reorder playlists",
            "Set the manual order used when sorting is set to Manual order",
            false,
            !isSettingsLocked(),
            SettingsHubAction(this, 7),
            16,
        )
        val dedupLabel = describeDeduplication()
        addSettingRowFor(
            this,
            pageView,
            "playlist:dedup",
            "Channel de-duplication",
            dedupLabel,
            false,
            false,
            SettingsHubCallback(this, 29),
            48,
        )
        // Custom groups are counted over visiblePlaylists only. For example, 1 gives "1 custom
        // group • Mix channels from any playlist" and 3 gives "3 custom groups • …".
        val customCount = filterGroupsForPlaylists(visiblePlaylists).size
        addSettingRowFor(
            this,
            pageView,
            "playlist:custom_groups",
            "Custom groups",
            if (customCount == 0) {
                "Mix channels from any playlist and show under All playlists or specific playlists"
            } else {
                "$customCount " + (if (customCount == 1) "custom group" else "custom groups") + " • Mix channels from any playlist"
            },
            false,
            !isSettingsLocked(),
            SettingsHubAction(this, 0),
            16,
        )
        addSectionHeader(pageView, "Current playlists")
        val listContainer = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        pageView.addView(listContainer, LinearLayout.LayoutParams(-1, -2))
        // The empty-state row goes inside listContainer, so it sits under "Current playlists" like
        // the playlist rows would.
        if (visiblePlaylists.isEmpty()) {
            addInfoRow(this, listContainer, "No playlists", "Add a provider above to get started.", 8)
        } else {
            sortPlaylists(visiblePlaylists).forEach { entity ->
                val status = playlistSettings.getSettings(entity.id)
                // For example, an active type-0 playlist with a 24-hour interval reads "Enabled •
                // Xtream Codes • Update 24h". Types other than 0, 1 and 3 are labelled "Local
                // M3U".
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
                addSettingRowFor(
                    this,
                    listContainer,
                    "playlist:" + entity.id,
                    entity.label,
                    statusText,
                    false,
                    false,
                    PlaylistActionHandler(this, entity, 0),
                    48,
                )
            }
        }
        addSectionHeader(pageView, "Sync status")
        // The status row starts empty and is kept in titleView before updatePlaylistStatus runs.
        titleView = addInfoRow(this, pageView, "", null, 12)
        updatePlaylistStatus()
        focusRow(focusKey ?: "playlist:add")
    }
}
