/*
 * Builds the guide's channel options popup and an on-screen keypad dialog for PIN or text entry.
 * Both are shown in a CenterKeyDialog held in menuDialog, and each show method first dismisses
 * whatever dialog that field still holds. showChannelMenu turns channel, programme, recording,
 * blocking and entitlement state into a list of ActionItem. showPopup then renders that list as a
 * scrolling panel of key-navigable rows, sized one way for phones and another for TVs. Features
 * locked behind a category go through runIfAllowed, which either runs the callback or opens the
 * PIN keypad through showMenu.
 */
package app.epg2

import tv.mitalin.iptv.data.ChannelStateStore

import android.annotation.SuppressLint
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import androidx.lifecycle.lifecycleScope
import app.tracking.DispatchLambda2
import app.addon.ui.FocusChangeHandler
import app.addon.ui.KeyNavListener
import app.addon.ui.KeyNavigationListener
import app.cast.MultiActionDismissListener
import app.cast.RemoteKeyClickListener
import app.ui.LayoutFactory
import app.playlist.HomeViewModel
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalPinStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.RecordingService
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.util.DisplayHelper

/**
 * refreshCallback is invoked by refreshAndSync; the stores below are created once for each menu
 * instance and reused by every dialog it builds.
 */
class ChannelMenu(
    val activity: AppCompatActivity,
    val navigator: HomeViewModel,
    val refreshCallback: () -> Any?,
    val channelSelectedCallback: (Any?) -> Any?,
) {
    val channelKeys = ChannelNameStore(activity)
    val features = ParentalPinStore(activity)
    val playlists = PlaylistSettingsStore(activity)
    /**
     * Captured once at construction; getAllowedIds compares the current profile against this
     * value.
     */
    val activeProfile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
        .getString("active_profile", "Default") ?: "Default"
    @get:JvmName("allowedIdsValue")
    @Volatile var allowedIds: Set<String> = emptySet()
    /**
     * When true, showChannelMenu skips its PIN prompt for channel options.
     */
    var optionsBlocked = false
    var menuDialog: CenterKeyDialog? = null

    /** Gives focus back to the guide rows of the screen (the guide activity or the overlay); a row that holds it keeps it. */
    fun focusChannelsContent() {
        // Looks up guide_rows first and falls back to guideEpgList; if neither view exists,
        // nothing is focused.
        val rows = activity.findViewById<View>(R.id.guide_rows) ?: activity.findViewById<View>(R.id.guideEpgList)
        if (rows?.hasFocus() == false) rows.requestFocus()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun showPopup(title: String, actions: List<ActionItem>, anchor: View?) {
        // Closes any earlier popup or keypad so that menuDialog refers only to the dialog built
        // here.
        dismissDialog()
        // Returns after the dismiss, so a finishing activity is left with no dialog at all.
        if (activity.isFinishing || activity.isDestroyed) return
        val uiModeManager = activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        val packageManager = activity.packageManager
        // Any device that reports neither the television UI mode nor a leanback or television
        // feature gets the phone layout.
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        val isPhone = !isTv
        val dialog = CenterKeyDialog(SystemClock.uptimeMillis(), activity)
        menuDialog = dialog
        val wrapper = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // The wrapper fills the window, so a tap outside the panel closes the popup.
            setOnClickListener { dialog.dismiss() }
        }
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // Makes the panel consume its own taps, so they never reach the wrapper's dismiss
            // listener.
            isClickable = true
            if (isPhone) {
                setBackgroundResource(R.drawable.popup_background)
                clipToOutline = true
            } else {
                setBackgroundColor(AppearanceHelper.resolveColor(activity, R.attr.appSurface, -267250662))
            }
            setPadding(dp(12), dp(18), dp(12), dp(18))
        }.also { panel ->
            val titleRow = LayoutFactory.createRow(activity, 0, 16).apply {
                setPadding(dp(12), 0, dp(12), dp(16))
            }
            titleRow.addView(createTextView(title, 18f).apply {
                // Width 0 with weight 1 lets the title take the remaining row width, which keeps
                // the phone close button at the right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            })
            if (isPhone) {
                titleRow.addView(TextView(activity).apply {
                    text = "✕"; textSize = 16f; setTextColor(-1)
                    gravity = Gravity.CENTER; setPadding(dp(10), dp(4), dp(10), dp(4))
                    setOnClickListener { dialog.dismiss() }
                })
            }
            panel.addView(titleRow)
        }
        // Scrollable options list
        val scrollView = ScrollView(activity).apply {
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
        }
        val scrollContent = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        scrollView.addView(scrollContent)
        // Height 0 with weight 1 sizes the list to whatever the panel has left below the title, so
        // long lists scroll inside the panel.
        content.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        // Shared by every row, so only the first click acts; repeated clicks during the dismiss
        // are ignored.
        var clicked = false
        val views = actions.map { action ->
            val view = createTextView(action.title, 15f).apply {
                id = View.generateViewId()
                // Disabled actions get no focus and no clicks, which is how message lines such as
                // the one in showInfoDialog appear as text.
                isFocusable = action.enabled; isFocusableInTouchMode = isTv && action.enabled; isClickable = action.enabled
                setPadding(dp(14), dp(12), dp(14), dp(12)); setBackgroundResource(R.drawable.channel_option_background)
                // Pointing left and right focus at the row itself keeps D-pad left and right from
                // leaving the list.
                nextFocusLeftId = id; nextFocusRightId = id
                setOnClickListener {
                    if (clicked) return@setOnClickListener
                    clicked = true
                    // The popup is closed before the action runs, so an action that opens another
                    // dialog does so after this one is gone.
                    dialog.dismiss()
                    action.invoke()
                }
                setOnFocusChangeListener(FocusChangeHandler(1, scrollView))
            }
            scrollContent.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            view
        }
        // Key navigation indexes only the focusable rows, so disabled rows are skipped when moving
        // up or down.
        val focusable = views.filter { it.isFocusable }
        if (focusable.isNotEmpty()) {
            focusable.forEachIndexed { i, v ->
                v.isFocusable = true; v.isFocusableInTouchMode = isTv
                v.setOnKeyListener(KeyNavListener(i, focusable, 5))
            }
        }
        // Dialog sizing
        val dialogWidth: Int; val dialogHeight: Int; val dialogGravity: Int
        if (isPhone) {
            // Phones get 520dp, capped at the screen width minus 32dp and kept at least 1px; for
            // example, a 720px screen at density 2 gives an available width of 656px, so 1040px
            // shrinks to 656px.
            var width = DisplayHelper.dpToPx(activity, 520)
            if (!DisplayHelper.isTelevision(activity)) {
                val available = (DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)).coerceAtLeast(1)
                if (width > available) width = available
            }
            // Phone panels sit at the bottom centre at 80% of the display height, for example
            // 1440px on a 1800px display.
            dialogWidth = width; dialogGravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL; dialogHeight = (activity.resources.displayMetrics.heightPixels * 0.8f).toInt()
        } else {
            // TV panels are 340dp wide, pinned to the end side, with height -1, which matches the
            // parent height.
            dialogWidth = dp(340); dialogGravity = Gravity.END; dialogHeight = -1
        }
        wrapper.addView(content, FrameLayout.LayoutParams(dialogWidth, dialogHeight, dialogGravity).apply {
            if (isPhone) bottomMargin = dp(16)
        })
        dialog.setContentView(wrapper)
        dialog.setOnDismissListener(DialogDismissListener(this, dialog, isPhone, anchor))
        // The show listener receives its own ArrayList copy of the focusable rows.
        dialog.setOnShowListener(PopupShowListener(dialog, this, isPhone, ArrayList(focusable)))
        // FILL gravity lets the wrapper cover the whole window, so outside taps reach it, while
        // the area behind is dimmed by half.
        dialog.window?.let { w -> w.setGravity(Gravity.FILL); w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); w.setDimAmount(0.5f) }
        dialog.show()
    }

    /**
     * The message becomes a disabled row, and the close row does nothing beyond the dismiss that
     * every row click performs.
     */
    fun showInfoDialog(message: String, title: String) {
        showPopup(title, listOf(
            ActionItem(message, false) {},
            ActionItem(activity.getString(R.string.close), true) {}
        ), null)
    }

    /** Shows [message] in a dialog titled as locked. */
    fun showError(message: String) = showInfoDialog(message, activity.getString(R.string.feature_locked_title))

    fun createTextView(text: String, size: Float): TextView = TextView(activity).apply { this.text = text; textSize = size; setTextColor(-1) }
    /**
     * The result is truncated; for example, 12dp at density 2.75 gives 33px, not 33.0 rounded up.
     */
    fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
    /**
     * Safe to call with no dialog open; clearing the field stops a later call from dismissing a
     * dialog twice.
     */
    fun dismissDialog() { menuDialog?.dismiss(); menuDialog = null }

    companion object {
        @JvmStatic
        fun showError(menu: ChannelMenu, message: String) = menu.showError(message)

        @JvmStatic
        fun refreshAndSync(menu: ChannelMenu) {
            // Refreshes first, then saves the account change unless automatic syncing has been
            // turned off; the setting counts as on when it was never stored.
            menu.refreshCallback()
            if (menu.activity.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("sync_app_changes_automatically", true)) AccountSyncManager.saveAccountChange(menu.activity)
        }

        @JvmStatic
        fun addItem(isPro: Boolean, menu: ChannelMenu, list: ArrayList<ActionItem>, resId: Int, enabled: Boolean, featureId: String, action: () -> Any?) {
            // The enabled flag does not disable the row, because the item is always added as
            // enabled. When enabled is true and the user is not pro, the title gets "  [PRO]" and
            // the click goes to DispatchLambda2 with featureId instead of action. When enabled is
            // false, the given action is used as it is.
            val title = if (enabled && !isPro) menu.activity.getString(resId) + "  [PRO]" else menu.activity.getString(resId)
            list.add(ActionItem(title, true, if (enabled && !isPro) DispatchLambda2(menu, 17, featureId) else action))
        }

        @JvmStatic
        fun confirmRecording(menu: ChannelMenu, onConfirmed: () -> Unit) {
            val activity = menu.activity
            val prefs = activity.getSharedPreferences("recording_prefs", Context.MODE_PRIVATE)
            // Once "Don't show again" has been chosen, recordings start straight away with no
            // prompt.
            if (prefs.getBoolean("recording_prompt_seen", false)) { onConfirmed(); return }
            menu.showPopup(activity.getString(R.string.menu_record), listOf(
                ActionItem(activity.getString(R.string.recording_live_stream_access_note), false) {},
                ActionItem(activity.getString(R.string.menu_record), true, onConfirmed),
                ActionItem(activity.getString(R.string.dont_show_again), true) { prefs.edit { putBoolean("recording_prompt_seen", true) }; onConfirmed() },
                ActionItem(activity.getString(R.string.cancel), true) {}
            ), null)
        }

        @JvmStatic
        fun launchChannelMenu(menu: ChannelMenu, channel: Channel, callback: (Any?) -> Any?) { menu.activity.lifecycleScope.launch { ChannelMenuCoroutine(menu, channel, callback).resolve() } }
    }

    /**
     * An id is allowed when its category is not locked, or when it was unlocked under the current
     * profile.
     */
    fun isAllowed(id: String) = !features.isCategoryLocked(id) || id in getAllowedIds()
    /**
     * The profile is read again on each call; if it differs from the one captured at construction,
     * no earlier unlocks count.
     */
    fun getAllowedIds(): Set<String> { val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"; return if (profile == activeProfile) allowedIds else emptySet() }

    fun runIfAllowed(callback: () -> Unit, id: String) {
        // There are three outcomes: run the callback, ask for the PIN on the digit keypad, or
        // report that no unlock password has been set.
        if (isAllowed(id)) callback() else if (features.hasPin()) showMenu(activity.getString(R.string.enter_pin_to_unlock), "", true, UnlockPinCallback(this, id, callback)) else showError(this, activity.getString(R.string.unlock_password_not_set))
    }

    /**
     * Builds a keypad dialog in which each key button edits a shared input through
     * RemoteKeyClickListener, which also receives the callback and the display view.
     */
    fun showMenu(title: String, message: String, digitsOnly: Boolean, callback: (Any?) -> Any?) {
        dismissDialog()
        // A single mutable holder shared by every key's click listener, so all buttons edit the
        // same text.
        val currentInput = Ref.ObjectRef<String>()
        currentInput.element = message
        val dialog = CenterKeyDialog(SystemClock.uptimeMillis(), activity)
        menuDialog = dialog

        // The digit pad has 12 keys in 3 columns, which makes 4 rows. The text pad has 40 keys in
        // 6 columns, which makes 7 rows, the last holding 4 keys.
        val columns = if (digitsOnly) 3 else 6
        val keys = if (digitsOnly) (0..9).map { it.toString() } + listOf("Delete", "Done") else ('A'..'Z').map { it.toString() } + (0..9).map { it.toString() } + listOf("Space", "Delete", "Clear", "Done")

        val buttons = ArrayList<TextView>()
        LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(-267250662)
            setPadding(dp(24), dp(18), dp(24), dp(18))
            addView(createTextView(title, 20f))
            // In digit mode the display starts blank whatever message holds, while the input
            // itself still starts from message; text mode shows message as the starting text.
            val display = createTextView(if (digitsOnly) "" else currentInput.element, 18f).apply { setPadding(0, dp(14), 0, dp(14)) }
            addView(display)
            keys.chunked(columns).forEach { row ->
                val rowLayout = LinearLayout(activity)
                addView(rowLayout)
                row.forEach { key ->
                    val button = createTextView(key, 14f).apply {
                        gravity = Gravity.CENTER; isFocusable = true; isClickable = true
                        setBackgroundResource(R.drawable.channel_option_background)
                        setOnClickListener(RemoteKeyClickListener(key, currentInput, dialog, { value: String -> callback(value) }, digitsOnly, display))
                    }
                    buttons.add(button)
                    rowLayout.addView(button, LinearLayout.LayoutParams(0, dp(48), 1f))
                }
            }
            // Each button receives the full grid, its own index and the column count for D-pad
            // movement.
            buttons.forEachIndexed { index, button -> button.setOnKeyListener(KeyNavigationListener(buttons, index, columns)) }
            dialog.setContentView(this)
        }

        dialog.window?.let { window ->
            val width = if (DisplayHelper.isTelevision(activity)) DisplayHelper.dpToPx(activity, 520) else (DisplayHelper.getScreenWidth(activity) - DisplayHelper.dpToPx(activity, 32)).coerceAtLeast(1).coerceAtMost(DisplayHelper.dpToPx(activity, 520))
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
        dialog.setOnShowListener(DialogShowListener(dialog, this, buttons, 0))
        dialog.setOnDismissListener(MultiActionDismissListener(this, 6, dialog))
        dialog.show()
    }

    fun showChannelMenu(channel: Channel, programme: EpgTimelineProgramme?, programmeStart: Long, programmeEnd: Long, anchor: View, showProgrammeTitle: Boolean) {
        // Asks for the PIN first only when a PIN exists, channel options require it and
        // optionsBlocked is false; the callback receives every argument of this call.
        if (features.hasPin() && features.requiresPin("channel_options") && !optionsBlocked) {
            showMenu(activity.getString(R.string.enter_pin_to_unlock), "", true, ProgrammeTitleCallback(this, channel, programme, programmeStart, programmeEnd, anchor, showProgrammeTitle))
            return
        }

        val baseName = channelKeys.getName(channel.playlistId, channel.streamId, channel.name)
        val rec = if (programme != null) ChannelHelper.createProgrammeRecording(activity, channel, programme) else null
        // Measured in seconds, to match the programme's unix start and end values.
        val now = System.currentTimeMillis() / 1_000L
        val upcoming = programme != null && programme.startUnix > now
        val isBlocked = ChannelStateStore(activity).isBlocked(channel.streamId, channel.playlistId)
        val isPro = EntitlementManager(activity).isEntitlementValid()
        val actions = ArrayList<ActionItem>()
        val playTxt = activity.getString(R.string.menu_play)
        // Catch-up window uses the programme bounds when they are valid, else the timeline bounds
        val playFromStart = if (programme != null && programme.endUnix > programme.startUnix) programme.startUnix else programmeStart
        val playEnd = if (programme != null && programme.endUnix > programme.startUnix) programme.endUnix else programmeEnd
        // Catch-up mode 1 switches off both catch-up playback and the catch-up history entry for
        // this playlist.
        val catchupEnabled = playlists.getSettings(channel.playlistId).catchupMode != 1
        // The archive duration is clamped to 1–30 days, so a duration of 0 allows only programmes
        // that started within the last 86,400 seconds, and 45 allows 30 days.
        if (!isBlocked && catchupEnabled &&
            programme != null && channel.tvArchive == 1 && playEnd > playFromStart && playFromStart < now &&
            playFromStart >= now - channel.tvArchiveDuration.coerceIn(1, 30) * 86_400L
        ) {
            if (isPro) actions.add(ActionItem(playTxt, true, ProgrammeDialogLauncher(this, channel, programme, playFromStart, playEnd)))
            else actions.add(ActionItem(playTxt + "  [PRO]", true, ActionLambda(this, 1)))
        }
        val catchupSupported = channel.tvArchive == 1 && catchupEnabled
        if (isPro) {
            // Always listed, but enabled only when the channel has an archive and catch-up is on.
            actions.add(ActionItem("Catch-up history", catchupSupported, ChannelActionRunnable(this, channel, 3)))
        } else {
            actions.add(ActionItem("Catch-up history  [PRO]", catchupSupported, ActionLambda(this, 2)))
        }
        addItem(isPro, this, actions, R.string.external_player, true, "External Player", ChannelActionRunnable(this, channel, 4))
        addItem(isPro, this, actions, R.string.multiview_mode, true, "Multiview", ChannelActionRunnable(this, channel, 5))
        // Left out only for an upcoming programme while no recording is active; during a
        // recording, the label changes to record this channel.
        if (!(upcoming && !RecordingService.active)) {
            addItem(isPro, this, actions, if (RecordingService.active) R.string.menu_record_this_channel else R.string.menu_record, true, "Live TV Recording", RecordingToggleAction(this, channel, programme, now, 1))
        }
        // An existing recording with seriesId 0 offers removal; with no recording and a programme
        // that has not ended, it offers scheduling or recording.
        if (rec != null && rec.seriesId == 0L) addItem(isPro, this, actions, R.string.remove_recording, true, "Programme Recording", DispatchLambda2(this, 16, rec))
        else if (rec == null && programme != null && programme.endUnix > now) addItem(isPro, this, actions, if (upcoming) R.string.menu_schedule_one_time_recording else R.string.record_programme, true, "Programme Recording", ChannelRetryAction(this, channel, programme, 1))
        if (programme != null && !programme.title.isBlank()) {
            val s = ChannelHelper.findSeriesRecording(activity, channel, programme.title)
            // Passing false keeps removal free of the PRO gate, so it always runs its own action.
            if (s != null) addItem(isPro, this, actions, R.string.remove_series_recording, false, "", DispatchLambda2(this, 15, s))
            else if (programme.endUnix > now) addItem(isPro, this, actions, R.string.set_series_recording, true, "Series Recording", ChannelRetryAction(this, channel, programme, 3))
        }
        addItem(isPro, this, actions, if (channel.isFavourite) R.string.unmark_favourite else R.string.mark_favourite, true, "Favourites", ChannelActionRunnable(this, channel, 0))
        addItem(isPro, this, actions, if (isBlocked) R.string.unblock_channel else R.string.block_channel, true, "Channel Blocking", DeferredAction(2, isBlocked, this, channel))
        addItem(isPro, this, actions, R.string.hide_channel, true, "Hide Channel", ChannelActionRunnable(this, channel, 1))
        addItem(isPro, this, actions, R.string.channel_epg_assignment, true, "Custom EPG Assignment", ChannelActionRunnable(this, channel, 2))
        addItem(isPro, this, actions, R.string.channel_edit_name, false, "", ChannelActionLambda(this, channel, baseName, 0))
        addItem(isPro, this, actions, R.string.rename_channel, true, "Rename Channel", ChannelActionLambda(this, baseName, channel))
        addItem(isPro, this, actions, R.string.channel_edit_logo, true, "Custom Channel Logo", ChannelActionLambda(this, channel, baseName, 2))
        addItem(isPro, this, actions, R.string.set_reminder, true, "Programme Reminders", GuideDeferredAction(programme, programmeStart, this, channel, baseName))
        // With the programme title shown, only programme-related items are kept, matched by
        // substring so that "[PRO]" titles still match. Record-once is then enabled only if
        // programmeEnd is in the future, and the reminder only if programmeStart is, each also
        // requiring a programme; the other kept items keep their own flag.
        if (showProgrammeTitle) {
            val nowSeconds = System.currentTimeMillis() / 1_000L
            val sOnce = activity.getString(if (upcoming) R.string.menu_schedule_one_time_recording else R.string.record_programme)
            val sRemove = activity.getString(R.string.remove_recording)
            val sReminder = activity.getString(R.string.set_reminder)
            val sSeries = activity.getString(R.string.set_series_recording)
            val sUnset = activity.getString(R.string.remove_series_recording)
            val pinned = actions.filter { a ->
                sSeries in a.title || sUnset in a.title || sOnce in a.title || sRemove in a.title ||
                        sReminder in a.title || playTxt in a.title || "Catch-up history" in a.title
            }.map { a ->
                val active = if (sOnce in a.title) programme != null && programmeEnd > nowSeconds
                else sReminder !in a.title || programme != null && programmeStart > nowSeconds
                a.copy(enabled = a.enabled && active)
            }
            actions.clear()
            actions.addAll(pinned)
        }
        // The programme title goes above the channel name on two lines, and the title line is
        // empty when there is no programme.
        val title = if (showProgrammeTitle) (programme?.title ?: "") + "\n" + baseName else baseName
        // Close is added after the filtering, so it is never removed by it.
        if (showProgrammeTitle) actions.add(ActionItem(activity.getString(R.string.close), true) {})
        showPopup(title, actions, anchor)
    }

}
