/*
 * Routes one click to one of three actions chosen by mode. Mode 0 rebuilds a settings section and
 * passes the inverse of enabled. Mode 1 dismisses a dialog, then either resumes playback and shows
 * the post-play card for the next video, or finishes the activity. Any other mode reads a delay
 * from a lambda, raises it to at least 1000, and passes it signed by enabled. Target and extra are
 * untyped, so a mode paired with the wrong types throws ClassCastException in onClick.
 */
package app.addon.ui

import android.app.Dialog
import android.view.View
import app.player.PlayerActivityCallback
import java.io.Serializable
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

/**
 * Click listener whose action depends on its configured mode.
 */
class ClickActionListener2 private constructor(
    val mode: Int,
    val target: Any,
    val enabled: Boolean,
    val extra: Any
) : View.OnClickListener {

    /**
     * The caller must supply a target and extra whose types match what onClick casts for the
     * chosen mode.
     */
    constructor(target: Any, extra: Serializable, enabled: Boolean, mode: Int) : this(mode, target, enabled, extra)

    // Player dialog button: resume with the next video or close the player
    constructor(dialog: Dialog, enabled: Boolean, activity: AddonPlayerActivity) : this(1, dialog, enabled, activity)

    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                val activity = target as AddonSettingsActivity
                val tab = extra as SettingsSection
                activity.rebuildSection(tab, null, !enabled)
            }
            1 -> {
                val dialog = target as Dialog
                val activity = extra as AddonPlayerActivity
                dialog.dismiss()
                if (enabled) {
                    activity.player?.playWhenReady = true
                    activity.nextVideo()?.let { activity.showPostPlayCard(it) }
                } else {
                    activity.finish()
                }
            }
            else -> {
                // For example, if the lambda returns 300, the offset becomes 1000 and the callback
                // gets +1000 or -1000. If it returns 2500, the callback gets ±2500.
                val delay = ((target as () -> Any?).invoke() as Number).toLong()
                val offset = if (delay < 1000) 1000L else delay
                val skipAction = extra as PlayerActivityCallback
                skipAction.invoke(if (enabled) offset else -offset)
            }
        }
    }
}
