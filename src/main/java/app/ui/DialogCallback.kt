/*
 * One callback type serves three dialogs, chosen by kind: a file-browser entry handler, a channel
 * group or visibility toggle, and a subtitle style panel builder. Each secondary constructor maps
 * its arguments onto the generic flag, payload, holder, target, item and context fields. invoke
 * casts them back per kind, so the argument order in each constructor must match the casts. The
 * subtitle builder hands its own Ref to the reset row's click handler.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.net.Uri
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import app.addon.ui.PositionFocusRunnable
import app.cast.ClickDispatcher
import app.player.SubtitleStyles
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.AddonPlaybackStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import java.io.File

class DialogCallback(
    private val kind: Int,
    private val flag: Boolean,
    private val payload: Any?,
    private val holder: Any?,
    private val target: Any?,
    private val item: Any?,
    private val context: Any?,
) : (Any?) -> Unit {

    /**
     * kind 0: payload is the folder callback, holder the dialog, target the renderer Ref, item the
     * file callback, and context the activity.
     */
    constructor(
        folderPickMode: Boolean,
        onFolderPicked: ((String) -> Unit)?,
        dialog: Dialog,
        renderDirRef: kotlin.jvm.internal.Ref.ObjectRef<((File, Boolean) -> Unit)?>,
        onFilePicked: ((Uri) -> Unit)?,
        activity: Activity,
    ) : this(0, folderPickMode, onFolderPicked, dialog, renderDirRef, onFilePicked, activity)

    /**
     * kind 1: payload is the key set, holder the key, target the activity, item the channel, and
     * context the state store.
     */
    constructor(
        groupMode: Boolean,
        keys: HashSet<String>,
        key: String,
        activity: TvHomeActivity,
        channel: Channel,
        stateStore: ChannelStateStore,
    ) : this(1, groupMode, keys, key, activity, channel, stateStore)

    /**
     * Any other kind: flag is skipFocus, payload the style callback, holder the container, target
     * the builder Ref, item the store, and context the activity.
     */
    constructor(
        container: LinearLayout,
        store: AddonPlaybackStore,
        activity: Activity,
        skipFocus: Boolean,
        onStyleChanged: () -> Unit,
        rowBuilderRef: kotlin.jvm.internal.Ref.ObjectRef<DialogCallback>,
    ) : this(2, skipFocus, onStyleChanged, container, rowBuilderRef, store, activity)

    override fun invoke(op: Any?) {
        when (kind) {
            0 -> {
                val entered = op as File
                val dialog = holder as Dialog
                // In folder-pick mode the path is created if missing and reported as an absolute
                // path, whether or not mkdirs succeeded, and the dialog then closes.
                if (flag) {
                    entered.mkdirs()
                    (payload as ((String) -> Unit)?)?.invoke(entered.absolutePath)
                    dialog.dismiss()
                } else if (entered.isDirectory) {
                    (target as kotlin.jvm.internal.Ref.ObjectRef<((File, Boolean) -> Unit)?>).element!!.invoke(entered, true)
                } else if (entered.isFile) {
                    // A null file callback still dismisses the dialog.
                    if (item != null) {
                        (item as (Uri) -> Unit).invoke(Uri.fromFile(entered))
                    }
                    dialog.dismiss()
                } else {
                    // A path that is neither a directory nor a file, such as one that does not
                    // exist, keeps the dialog open and shows the path in a toast.
                    Toast.makeText(
                        context as Activity,
                        "File not found: " + entered.absolutePath,
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
            1 -> {
                val checked = op as Boolean
                val groupMode = flag
                val homeActivity = target as TvHomeActivity
                val channel = item as Channel
                if (groupMode) {
                    val key = holder as String
                    val keys = payload as HashSet<String>
                    // The set holds unchecked keys: checking removes the key and unchecking adds
                    // it, after which the channel is reselected with an empty callback.
                    if (checked) keys.remove(key) else keys.add(key)
                    homeActivity.viewModel.selectChannel(channel) { }
                } else {
                    val playlistId = channel.playlistId
                    val channelId = channel.streamId
                    (context as ChannelStateStore).setHidden(playlistId, channelId, !checked)
                    AccountSyncManager.saveAccountChange(homeActivity.applicationContext)
                }
            }
            else -> {
                // op is the child index to focus after the rebuild and may be any Number.
                val focusIndex = (op as Number).toInt()
                val container = holder as LinearLayout
                // The panel is cleared first, so calling this again rebuilds it instead of
                // appending duplicate rows.
                container.removeAllViews()
                val store = item as AddonPlaybackStore
                val activity = context as Activity
                val onStyleChanged = payload as () -> Unit
                // Each row reads and writes the store through getter and setter lambdas and calls
                // onStyleChanged after a change.
                SubtitleStyles.addStepperRow(activity, container, onStyleChanged, "Size", { store.subtitleSize }, { value: Int -> store.subtitleSize = value })
                SubtitleStyles.addStepperRow(activity, container, onStyleChanged, "Vertical Position", { store.subtitleVerticalOffset }, { value: Int -> store.subtitleVerticalOffset = value })
                SubtitleStyles.addToggleRow(activity, container, onStyleChanged, "Bold", store.subtitleBold, null, { on: Boolean -> store.subtitleBold = on })
                SubtitleStyles.addCyclingRow(activity, container, onStyleChanged, "Text Color", SubtitleStyles.textColors, { store.subtitleTextColor }, { value: Int -> store.subtitleTextColor = value })
                SubtitleStyles.addCyclingRow(activity, container, onStyleChanged, "Background Color", SubtitleStyles.backgroundColors, { store.subtitleBackgroundColor }, { value: Int -> store.subtitleBackgroundColor = value })
                SubtitleStyles.addToggleRow(activity, container, onStyleChanged, "Outline", store.subtitleOutlineEnabled, null, { on: Boolean -> store.subtitleOutlineEnabled = on })
                SubtitleStyles.addCyclingRow(activity, container, onStyleChanged, "Outline Color", SubtitleStyles.outlineColors, { store.subtitleOutlineColor }, { value: Int -> store.subtitleOutlineColor = value })
                SubtitleStyles.addToggleRow(activity, container, onStyleChanged, "Use Embedded Styles", store.useEmbeddedSubtitleStyles,
                    "Stream styling may override colours & size", { on: Boolean -> store.useEmbeddedSubtitleStyles = on })

                // Divider
                val divider = View(activity).apply {
                    setBackgroundColor(Color.parseColor("#26FFFFFF"))
                    // A 1dp line with 4dp margins above and below separates the style rows from
                    // the reset row.
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, SubtitleStyles.dp(activity, 1)
                    ).also { it.topMargin = SubtitleStyles.dp(activity, 4); it.bottomMargin = SubtitleStyles.dp(activity, 4) }
                }
                container.addView(divider)

                // Reset button
                val resetRow = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(SubtitleStyles.dp(activity, 14), SubtitleStyles.dp(activity, 7), SubtitleStyles.dp(activity, 14), SubtitleStyles.dp(activity, 7))
                    // Focusable and clickable, so the reset row can be reached and activated with
                    // a remote or D-pad.
                    isFocusable = true
                    isClickable = true
                    setBackgroundResource(R.drawable.bg_focus_button)
                    addView(TextView(activity).apply {
                        text = "Reset Subtitle Style"
                        setTextColor(Color.parseColor("#FF9500"))
                        textSize = 14f
                    })
                    // The reset handler receives the store, the style callback and the builder
                    // Ref.
                    setOnClickListener(ClickDispatcher(store, onStyleChanged, target as kotlin.jvm.internal.Ref.ObjectRef<DialogCallback>))
                }
                container.addView(resetRow)

                // Unless skipFocus is set, focus is placed after layout by posting a runnable with
                // focusIndex to the container.
                if (!flag) {
                    container.post(PositionFocusRunnable(container, focusIndex, 7))
                }
            }
        }
    }
}
