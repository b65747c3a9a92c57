/*
 * Handles three entries of a custom group's menu, chosen by kind: 0 replaces the menu with a
 * playlist assignment dialog built in code, 1 hands over to the group channels dialog, and any
 * other kind deletes the group, records the change for sync and reloads the home. The menu dialog
 * is dismissed in every branch, and the first two read the group's display name from the store
 * before doing so. The assignment dialog's Save listener and its coroutine loader receive the same
 * Ref.BooleanRef and the same LinkedHashSet of playlist ids; the loader fills the list and Save
 * acts on their values.
 */
package app.settings

import android.app.Dialog
import android.app.UiModeManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.home.channels.ActivityRef
import app.ui.PxConverter
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import app.ui.AppearanceHelper
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsManager.GroupSettings
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Group menu actions: 0 opens the playlist assignment dialog, 1 opens the group
 * channels dialog, any other kind deletes the group.
 */
internal class GroupAssignDialogLambda(
    @JvmField val store: GroupSettingsStore,
    @JvmField val group: GroupRef,
    @JvmField val dialog: ResponsiveDialog,
    @JvmField val activity: TvHomeActivity,
    @JvmField val activityRef: ActivityRef,
    @JvmField val kind: Int
) : Lambda<Any>(0), Function0<Any> {

    /**
     * Fixes kind to 2, which falls into the delete branch. Activity and dialog come in the reverse
     * order of the primary constructor.
     */
    constructor(
        store: GroupSettingsStore,
        group: GroupRef,
        activity: TvHomeActivity,
        activityRef: ActivityRef,
        dialog: ResponsiveDialog
    ) : this(store, group, dialog, activity, activityRef, 2)

    /**
     * Fields are copied to locals, with dialog typed as android.app.Dialog for the dismiss calls
     * below.
     */
    override fun invoke(): Any {
        val dialog: Dialog = this.dialog
        val activityRef = this.activityRef
        val store = this.store
        val group = this.group
        when (kind) {
            0 -> {
                val displayName = store.getDisplayName(group.playlistId, group.groupId, group.providerName)
                dialog.dismiss()
                // Created before the dialog is built and handed to the Save listener as its
                // follow-up action, with kind 1.
                val forwardAction = ForwardAction(activityRef, 1)
                val activity = this.activity
                val uiModeManager = activity.getSystemService("uimode") as? UiModeManager
                // Television devices get a translucent dialog sized in scaled units
                val isTv = if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
                    true
                } else {
                    val packageManager = activity.packageManager
                    packageManager.hasSystemFeature("android.software.leanback") ||
                        packageManager.hasSystemFeature("android.hardware.type.television")
                }
                val dp = PxConverter(activity, 14)
                val accentColor = AppearanceHelper.resolveThemeColor(activity, R.attr.themeAccent, Color.rgb(0, 229, 255))
                val surfaceColor = AppearanceHelper.resolveThemeColor(activity, R.attr.themeSurfaceDialog, Color.rgb(16, 20, 26))
                val textColor = Color.rgb(153, 163, 179)
                val borderColor = Color.argb(90, Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor))
                // SupervisorJob keeps one failing child from cancelling the others, and
                // Main.immediate runs the loader on the main thread. The scope is handed to
                // ScopedDialog and later launches the loader.
                val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
                // TV uses a translucent platform theme; other devices use the app's full-screen
                // dialog style.
                val themeRes = if (isTv) android.R.style.Theme_Translucent_NoTitleBar else R.style.Theme_Mitalin_Dialog_FullScreen
                val assignDialog = ScopedDialog(activity, scope, themeRes)

                val linearLayout = LinearLayout(activity)
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.background = ChannelDialogs.dialogBackground(dp, surfaceColor, 16, borderColor)
                linearLayout.setPadding(
                    (dp.invoke(20) as Number).toInt(),
                    (dp.invoke(16) as Number).toInt(),
                    (dp.invoke(20) as Number).toInt(),
                    (dp.invoke(16) as Number).toInt()
                )

                // Title
                val tvHeader = TextView(activity)
                tvHeader.text = "Assign \"" + displayName + "\" to playlists"
                tvHeader.textSize = 18.0f
                tvHeader.setTextColor(-1)
                tvHeader.setTypeface(null, Typeface.BOLD)
                tvHeader.maxLines = 1
                tvHeader.ellipsize = TextUtils.TruncateAt.END
                linearLayout.addView(tvHeader)

                // Subtitle
                val tvSub = TextView(activity)
                tvSub.text = "Choose which playlists show this custom group (you can pick none, one, or multiple)."
                tvSub.textSize = 12.0f
                tvSub.setTextColor(textColor)
                tvSub.setPadding(0, (dp.invoke(4) as Number).toInt(), 0, (dp.invoke(10) as Number).toInt())
                linearLayout.addView(tvSub)

                // Scrollable list, filled once the playlists are loaded
                val scrollView = ScrollView(activity)
                val listLayout = LinearLayout(activity)
                listLayout.orientation = LinearLayout.VERTICAL
                scrollView.addView(listLayout, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                // Zero height with weight 1 lets the list take the space left between header and
                // footer and scroll once its rows exceed it.
                linearLayout.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0f))

                // Footer buttons
                val footer = LinearLayout(activity)
                footer.orientation = LinearLayout.HORIZONTAL
                footer.gravity = Gravity.END or Gravity.CENTER_VERTICAL
                footer.setPadding(0, (dp.invoke(12) as Number).toInt(), 0, 0)
                val btnCancel = ChannelDialogs.createDialogButton(activity, dp, accentColor, "Cancel", false)
                // Cancel only closes the dialog; nothing is written.
                btnCancel.setOnClickListener { assignDialog.dismiss() }
                val btnSave = ChannelDialogs.createDialogButton(activity, dp, accentColor, "Save", true)
                val btnLp: ViewGroup.MarginLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (dp.invoke(42) as Number).toInt())
                btnLp.marginEnd = (dp.invoke(10) as Number).toInt()
                footer.addView(btnCancel, btnLp)
                footer.addView(btnSave, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, (dp.invoke(42) as Number).toInt()))
                linearLayout.addView(footer)

                assignDialog.setCancelable(true)
                assignDialog.setCanceledOnTouchOutside(true)
                assignDialog.setContentView(linearLayout)
                val window = assignDialog.window
                if (window != null) {
                    var dialogW: Int
                    // Example: on a phone 360dp wide that is not a large screen, 480dp exceeds 360
                    // - 32 = 328dp, so the width becomes 328dp. maxW is held at 1 or more, so a
                    // tiny screen never yields a zero or negative width.
                    if (!isTv) {
                        dialogW = DisplayHelper.dpToPx(activity, 480)
                        if (!DisplayHelper.isLargeScreen(activity)) {
                            var maxW = DisplayHelper.screenWidth(activity) - DisplayHelper.dpToPx(activity, 32)
                            if (maxW < 1) {
                                maxW = 1
                            }
                            if (dialogW > maxW) {
                                dialogW = maxW
                            }
                        }
                    } else {
                        dialogW = (dp.invoke(500) as Number).toInt()
                    }
                    // The height is 72% of the screen height, capped at 540 scaled units. Example:
                    // a 2000px-tall screen gives 1440px unless the cap is smaller.
                    val dialogH = (activity.resources.displayMetrics.heightPixels * 0.72f).toInt()
                    val dialogMaxH = (dp.invoke(540) as Number).toInt()
                    window.setLayout(dialogW, if (dialogH > dialogMaxH) dialogMaxH else dialogH)
                    // What lies behind the window is dimmed at 0.65.
                    window.setGravity(Gravity.CENTER)
                    window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                    window.setDimAmount(0.65f)
                }

                // Settings are read through a new GroupSettingsStore on the activity, not through
                // the captured store.
                val settingsStore = GroupSettingsStore(activity)
                val playlistId = group.playlistId
                val currentSettings: GroupSettings = settingsStore.getSettings(group.groupId, playlistId)
                val showInAllRef = Ref.BooleanRef()
                showInAllRef.element = currentSettings.showInAllPlaylists
                val assignedPlaylistIds = currentSettings.assignedPlaylistIds
                // A null assignment list preselects only the group's own playlist, while an empty
                // list keeps the selection empty. LinkedHashSet drops duplicates and keeps
                // insertion order.
                val selectedIds = LinkedHashSet(assignedPlaylistIds ?: listOf(playlistId))
                btnSave.setOnClickListener(
                    SaveAssignmentListener(
                        showInAllRef,
                        selectedIds,
                        activity,
                        settingsStore,
                        playlistId,
                        group.groupId,
                        assignDialog,
                        forwardAction
                    )
                )
                // The dialog is shown before the loader starts, so it opens with an empty list
                // that the loader fills.
                assignDialog.show()
                scope.launch {
                    // The loader gets the same flag and id set as the Save listener, plus the
                    // scaling, accent and text colours used for its rows.
                    PlaylistAssignLoader(
                        listLayout,
                        showInAllRef,
                        playlistId,
                        selectedIds,
                        activity,
                        dp,
                        accentColor,
                        textColor,
                        null
                    ).run()
                }
                return Unit
            }
            1 -> {
                // The name is read before the menu closes and passed to the channels dialog
                // together with ForwardAction kind 2.
                val displayName = store.getDisplayName(group.playlistId, group.groupId, group.providerName)
                dialog.dismiss()
                val forwardAction = ForwardAction(activityRef, 2)
                ChannelDialogs.showGroupChannelsDialog(this.activity, group.playlistId, group.groupId, displayName, forwardAction)
                return Unit
            }
            else -> {
                // Deletes the group, records the change for account sync, reloads the home and
                // then closes the menu, in that order.
                store.deleteGroup(group.groupId, group.playlistId)
                AccountSyncManager.saveAccountChange(this.activity.applicationContext)
                activityRef.reload()
                dialog.dismiss()
                return Unit
            }
        }
    }
}
