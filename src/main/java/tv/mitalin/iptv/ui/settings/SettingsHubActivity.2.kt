package tv.mitalin.iptv.ui.settings

import O0.H_2
import actions.T_2
import actions.X1_2
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.q_2
import androidx.lifecycle.lifecycleScope
import choices.r_2
import editors.c2_2
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import picker.FilePickerDialog
import settings.B2
import settings.I2
import settings.N2
import app.settings.SettingsTab
import settings.f3
import settings.g3
import settings.h1_2
import settings.h3
import settings.i1_2
import settings.j1_2
import settings.v1_2
import settings.v_2
import settings.w1_2
import settings.x3
import settings.y3
import settings.z1_2
import settings.z2
import support.CancelObserver
import sync.SyncKeys
import sync.SyncStats
import sync.SyncStatusRegistry
import sync.e0_2
import tv.mitalin.iptv.data.AppearanceSettings
import tv.mitalin.iptv.data.BackupManager
import tv.mitalin.iptv.data.DevicePerformance
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.EpgSyncPlanStore
import tv.mitalin.iptv.data.ExternalLogoSource
import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.LogoIndex
import tv.mitalin.iptv.data.ParentalPrefs
import tv.mitalin.iptv.data.PlaybackSettings
import tv.mitalin.iptv.data.PlaylistSettings
import tv.mitalin.iptv.data.ProfileManager
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.util.PrefsManager

class SettingsHubActivity : AppCompatActivity() {

    lateinit var profileManager: ProfileManager
    var appSettings: e0_2? = null
    var pageContainer: FrameLayout? = null
    var headerTitle: TextView? = null
    var backButton: TextView? = null
    var isRefreshing = false
    var currentPage: SettingsTab = SettingsTab.MAIN
    var currentSection: String = "general"

    var footerLabel: TextView? = null

    val refreshTask = T_2(2, this)

    var detailDataLoaded = false
    var backupManager: BackupManager? = null
    lateinit var prefsManager: PrefsManager
    var backPressed = false
    var confirmAction: (() -> Unit)? = null
    val driveRepository = kotlin.lazy(v1_2(this, 12))
    lateinit var playbackSettings: PlaybackSettings
    var parentalPrefs: ParentalPrefs? = null
    var appearanceSettings: AppearanceSettings? = null
    var customGroup: Pair<Long, String>? = null
    var pendingId: Long? = null
    var playlists: List<PlaylistEntity> = emptyList()
    var playlistSettings: PlaylistSettings? = null
    val pinEntryValues = mutableMapOf<String, String>()
    var passphrase: String? = null
    var inputText: String = ""
    val changedKeys = mutableSetOf<String>()
    val cachedStatuses = mutableMapOf<String, String>()
    val selectedKeys = mutableSetOf<String>()
    var statusView: TextView? = null
    var subtitleView: TextView? = null
    var epgStatusView: TextView? = null
    var pendingCallback: ((String) -> Unit)? = null
    var cancelObserver: CancelObserver? = null

    // Creates a JSON document chosen by the user
    val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/json"), i1_2(this, 0))

    val pickerLauncher = registerForActivityResult(q_2(1), i1_2(this, 2))

    val altPickerLauncher = registerForActivityResult(q_2(1), i1_2(this, 4))

    companion object {
        fun indexOfLanguage(activity: SettingsHubActivity, code: String): Int {
            // A code not in the list falls back to index 0, the "Any language" entry.
            val idx = languageOptions().indexOfFirst { it.second == code }
            return if (idx >= 0) idx else 0
        }

        // Any unlisted value, including "auto", becomes "Default (Follow global)" when
        // includeDefault is set and "Medium" otherwise.
        fun sizeLabel(value: String, includeDefault: Boolean): String = when (value) {
            "small" -> "Small"
            "large" -> "Large"
            "extra_large" -> "Extra large"
            "medium" -> "Medium"
            else -> if (includeDefault) "Default (Follow global)" else "Medium"
        }

        // Cancels the previous load for this row and starts a new one
        fun restartJob(view: TextView, key: String, job: Ref.ObjectRef<Job?>, activity: SettingsHubActivity) {
            // Cancelling first means only the newest load for this row can write into the view;
            // the shared ObjectRef lets the next call find this job.
            job.element?.cancel(null)
            job.element = activity.lifecycleScope.launch(block = x3(view, activity, key, null))
        }

        fun setStartupGroup(activity: SettingsHubActivity, groupName: String?) {
            activity.prefsManager.prefs.edit().putString("startup_live_group", groupName).apply()
            // Clearing the group also turns the startup-group option off; a non-null name leaves
            // the enabled flag as it is.
            if (groupName == null) {
                activity.prefsManager.setStartupGroupEnabled(false)
            }
            // The general page is rebuilt with focus on the startup-group row.
            activity.showGeneralPage("general:startup_group")
        }

        fun describeLogoIndex(activity: SettingsHubActivity, source: ExternalLogoSource): String {
            val info = LogoIndex.readInfo(LogoIndex.indexFile(activity, source.url))
            if (info != null) {
                // updatedAt is divided by 1000 because formatTimestamp takes seconds and
                // multiplies back, so 1_700_000_000_123 becomes 1_700_000_000 and the milliseconds
                // are dropped.
                val updated = formatTimestamp(info.updatedAt / 1000L)
                return info.logoCount.toString() + " logos indexed \u00b7 Updated " + updated
            }
            return "Not indexed locally yet (indexes on first browse or Refresh)"
        }

        // Formatting helpers
        fun formatTimestamp(epochSeconds: Long): String {
            // Zero or negative means no timestamp was recorded, so it reads "Never" rather than
            // the 1970 epoch.
            if (epochSeconds <= 0L) return "Never"
            return try {
                val date = java.util.Date(epochSeconds * 1000L)
                val format = SimpleDateFormat("d MMM yyyy, HH:mm", java.util.Locale.getDefault())
                format.format(date)
            } catch (_: Exception) {
                "Unknown"
            }
        }

        fun describeSyncStatus(activity: SettingsHubActivity, stats: SyncStats): String {
            val profileId = activity.profileManager.getActiveProfileId()
            val status = SyncStatusRegistry.messages[SyncKeys.statusKey(activity, profileId)]
            val lastSync = stats.lastSyncedAt
            var minutes = 0L
            // Before any sync the registry message is shown as is, falling back to "Not synced
            // yet" when there is none.
            if (lastSync <= 0L) {
                return status ?: "Not synced yet"
            }
            // A lastSyncedAt ahead of the device clock gives a negative elapsed value, so minutes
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
                // Integer division truncates each unit, so 150 minutes shows "2h ago" and 3000
                // minutes shows "2d ago".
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
            // The registry message is appended only when it is non-blank and does not start with
            // "Synced:".
            if (status != null && !status.isBlank() && !status.startsWith("Synced:")) {
                return "$summary \u2022 $status"
            }
            return summary
        }

        fun describeSearchMode(context: SettingsHubActivity): String {
            val prefs = context.getSharedPreferences("search_performance", android.content.Context.MODE_PRIVATE)
            // Stored values outside 0..2 are clamped, so 5 reads as Off (2) and -1 as Auto (0).
            val mode = prefs.getInt("light_search_mode", 0).coerceIn(0, 2)
            val autoOn = DevicePerformance.isLowEnd(context)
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
            val flags = (mask and 1) == 1
            // With mask 1 and force true, reloadPage still receives false.
            val showStatus = if (flags) false else force
            activity.reloadPage(null, showStatus)
        }

        fun showDuplicateModeDialog(activity: SettingsHubActivity, onChanged: () -> Unit) {
            val labels = listOf("Off", "Per playlist (merge duplicates within each playlist)", "Across all playlists (merge duplicates across providers)")
            val values = listOf("off", "per_playlist", "all_playlists")
            // An unknown stored mode gives indexOf -1, which is raised to 0 so "Off" is
            // preselected. labels and values must stay index-aligned.
            val current = values.indexOf(activity.playbackSettings.getDeduplicationMode()).coerceAtLeast(0)
            activity.showChoiceDialog("Channel de-duplication", labels, current, onSelected = r_2(activity, values, onChanged))
        }

        fun showRemoteKeyCapture(activity: SettingsHubActivity, callback: (Int) -> Unit) {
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
            // window can be null before the dialog is attached, so sizing is skipped in that case.
            dialog.window?.let { win ->
                win.setLayout(activity.dpToPx(420), LinearLayout.LayoutParams.WRAP_CONTENT)
                win.setGravity(Gravity.CENTER)
                win.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                win.setDimAmount(0.65f)
            }
            // The key listener receives every remote key while the dialog is open and hands the
            // captured key to callback.
            dialog.setOnKeyListener(j1_2(dialog, activity, callback))
            dialog.show()
        }

        fun showAutoStartPermission(activity: SettingsHubActivity) {
            // Nothing is shown once overlay permission is already granted.
            if (Settings.canDrawOverlays(activity)) return
            android.app.AlertDialog.Builder(activity)
                .setTitle("Allow Auto-Start Permission")
                .setMessage("Android 10+ requires 'Display over other apps' permission for Lumora to launch automatically when your device boots or wakes from standby.")
                .setPositiveButton("Open Settings", h1_2(activity, 0))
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
            // allowAuto is always true here, so the "auto" option and the "Default (Follow
            // global)" label are always present.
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

        fun showImportDialog(activity: SettingsHubActivity) {
            // The extensions are given without a leading dot.
            val imports = arrayOf("tmb", "bak", "db", "zip")
            FilePickerDialog.show(activity, "Import TiviMate (.tmb) or Sparkle TV (.bak) Backup", H_2.f0(imports), v1_2(activity, 7), z1_2(activity, 1))
        }

        fun describeRuleCount(list: ArrayList<*>): String {
            // An empty list reads "None", 1 reads "1 rule" and 3 reads "3 rules".
            if (list.isEmpty()) return "None"
            return list.size.toString() + " rule" + if (list.size == 1) "" else "s"
        }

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
            // options and optionLabels are built from the same list, so a selected index maps to
            // the same value in both.
            val options = buildList {
                if (allowAuto) add("auto")
                addAll(listOf("small", "medium", "large"))
                if (allowExtra) add("extra_large")
            }
            val optionLabels = options.map { sizeLabel(it, allowAuto) }
            activity.addActionRow(layout, key, title, sizeLabel(current(), allowAuto), onClick = v_2(options, current, activity, title, optionLabels, key, action))
        }

        fun showAddProfileDialog(activity: SettingsHubActivity) {
            // The access check runs before the profile limit, so a denied user never reaches the
            // count.
            if (!activity.checkAccess(v1_2(activity, 26), "profiles:add")) return
            val profiles = activity.profileManager.getProfiles()
            // 50 or more profiles blocks adding; the cap matches the message shown.
            if (profiles.size >= 50) {
                activity.showMessage("Profile limit reached", "You can have up to 50 profiles on an account.", v1_2(activity, 27))
                return
            }
            val hasProfiles = profiles.isNotEmpty()
            // The button reads "Save" only for the first profile and "Next" when others already
            // exist.
            activity.showTextPrompt("Add profile", "Profile name", "", if (hasProfiles) "Next" else "Save", B2(activity, profiles, 0), z2(activity, 2))
        }

        fun showEpgSourceDetail(
            activity: SettingsHubActivity,
            sourceId: String,
            source: PlaylistEntity,
            parentKey: String,
            primary: Boolean
        ) {
            activity.pendingCallback = w1_2(activity, source, 16)
            activity.openPage(SettingsTab.TEXT_INPUT, parentKey)
            val layout = activity.createPageLayout()
            // The offset is 0 when the playlist has no plan or no feed with this source id.
            val currentOffset = EpgSyncPlanStore.get(activity).getPlan(source.id)?.feeds?.firstOrNull { it.id == sourceId }?.offset ?: 0
            // The signed-number flag is needed so that negative offsets can be typed.
            val offset = activity.addTextField(layout, "epgsource:offset", "Clock offset in minutes", currentOffset.toString(), InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_SIGNED)
            // 1440 minutes is one day in either direction.
            val rangeHint = activity.addInfoText(layout, "Offset range: -1440 to 1440 minutes.")
            // A source that is already primary gets an info line instead of the action.
            if (!primary) activity.addActionRow(layout, "epgsource:primary", "Set as primary EPG source", "Use this source first for ${source.label}", onClick = I2(activity, source, sourceId, 0))
            else activity.addInfoText(layout, "Primary EPG source for ${source.label}")
            activity.addActionRow(layout, "epgsource:save", "Save offset", "Apply and sync this source's clock offset", onClick = e0_2(offset, rangeHint, activity, source, sourceId))
            activity.addActionRow(layout, "epgsource:remove", "Remove source", "Remove from ${source.label}; keep it in the library", onClick = N2(activity, parentKey, source, sourceId, primary))
            activity.focusItem("epgsource:offset")
        }

        fun showEpgSourceEditor(sourceId: String, activity: SettingsHubActivity, editUrl: Boolean) {
            // An id that is no longer in the registry falls back to the EPG library page.
            val source = EpgSourceRegistry.getInstance(activity).load().sources.firstOrNull { it.id == sourceId } ?: run { activity.showEpgLibrary("epglib:add"); return }
            val backTag = if (editUrl) "epgedit:url" else "epgedit:name"
            activity.pendingCallback = y3(activity, sourceId, backTag, 0)
            activity.openPage(SettingsTab.TEXT_INPUT, if (editUrl) "EPG URL" else "Source name")
            val layout = activity.createPageLayout()
            val value = if (editUrl) source.url else source.name
            val field = activity.addTextField(layout, "epgfield:value", if (editUrl) "XMLTV URL" else "Source name", value, InputType.TYPE_CLASS_TEXT)
            val status = activity.addInfoText(layout, "")
            activity.addActionRow(layout, "epgfield:save", "Save", null, onClick = c2_2(field, status, activity, sourceId, editUrl, source, backTag))
            activity.focusItem("epgfield:value")
        }

        fun showCustomGroupDetail(activity: SettingsHubActivity, playlistId: Long, groupName: String, focusKey: String?) {
            val manager = GroupSettingsManager(activity)
            val settings = manager.getSettings(groupName, playlistId)
            // A group that is not custom sends the user back to the custom-group list.
            if (!settings.isCustomGroup) { activity.showCustomGroups(null); return }
            activity.customGroup = Pair(playlistId, groupName)
            val title = manager.getDisplayName(playlistId, groupName, "Custom Group")
            activity.openPage(SettingsTab.CUSTOM_GROUP_DETAIL, title)
            val layout = activity.createPageLayout()
            // Only active playlists are offered for assignment, while names are resolved from all
            // of the profile's playlists so that inactive assigned ones still get a label.
            val activePlaylists = activity.sortPlaylists(activity.profileManager.filterPlaylists(activity.playlists).filter { it.isActive })
            val profilePlaylists = activity.sortPlaylists(activity.profileManager.filterPlaylists(activity.playlists))
            val size = GroupSettingsManager.getChannelKeys(playlistId, settings).size
            // The singular form is used only for exactly one channel.
            val unit = if (size == 1) "channel" else "channels"
            activity.addSectionHeader(layout, "Channels")
            activity.addActionRow(layout, "cg:channels", "Manage channels ($size)", if (size == 0) "No channels yet \u2022 Add channels below" else "$size $unit \u2022 View, reorder or remove", onClick = f3(activity, playlistId, groupName, title, 0))
            activity.addActionRow(layout, "cg:add", "Add channels from any playlist", "Browse groups or search across all active playlists", onClick = f3(activity, playlistId, groupName, title, 1))
            activity.addSectionHeader(layout, "Where this group appears")
            activity.addToggleRow(layout, "cg:show_all", "Show under All playlists", settings.showInAllPlaylists, false, g3(manager, playlistId, groupName, activity, 0))
            // A null assignment list means the group belongs only to its own playlist.
            val assigned = settings.assignedPlaylistIds ?: listOf(playlistId)
            val labelsById = profilePlaylists.associateBy({ it.id }, { it.label })
            // Ids not found in the profile's playlists are dropped from the label.
            val names = assigned.mapNotNull { labelsById[it] }
            // With no names left, the label tells whether the group still shows under All
            // playlists.
            val assignedLabel = if (names.isEmpty()) {
                if (settings.showInAllPlaylists) "None (All playlists only)" else "None (hidden until assigned)"
            } else {
                names.joinToString(", ")
            }
            activity.addActionRow(layout, "cg:assigned", "Assigned playlists", assignedLabel, onClick = X1_2(manager, playlistId, groupName, activePlaylists, activity))
            activity.addSectionHeader(layout, "Group actions")
            activity.addActionRow(layout, "cg:rename", "Rename group", title, onClick = h3(activity, title, manager, playlistId, groupName, 0))
            activity.addActionRow(layout, "cg:delete", "Delete custom group", "Remove this custom group from all playlists", onClick = h3(activity, title, manager, playlistId, groupName, 1))
            // Without a focus key, focus lands on the channel list row.
            activity.focusItem(focusKey ?: "cg:channels")
        }
    }


}
