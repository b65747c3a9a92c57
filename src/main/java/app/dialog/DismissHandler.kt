/*
 * Dismiss listener that picks one of three behaviours by kind, keeping its arguments in untyped
 * fields that onDismiss casts back for that kind. Kind 0 ends the family PIN dialog and may run
 * its cancel callback. Kind 1 saves an audio offset through a player's channel store. Any other
 * kind updates a sports hub's open dialog rows and focus. ParentalGate.showPinDialog builds the
 * kind 0 instance.
 */
package app.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.view.View
import app.sports.hub.KeyFilterDialog
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.player.PlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class DismissHandler : DialogInterface.OnDismissListener {
    val kind: Int
    val owner: Any?
    val payload: Any?
    val extra: Any?
    val extra2: Any?

    constructor(owner: Ref.BooleanRef, payload: HostActivity, extra: Any?, extra2: Any?, kind: Int) {
        this.kind = kind
        this.owner = owner
        this.payload = payload
        this.extra = extra
        this.extra2 = extra2
    }

    // Kind 2
    constructor(dialog: SportsHubActivity, index: KeyFilterDialog, view: Dialog?, player: View?) {
        this.kind = 2
        this.owner = dialog
        this.payload = index
        this.extra2 = view
        this.extra = player
    }

    @Suppress("UNCHECKED_CAST")
    override fun onDismiss(di: DialogInterface?) {
        when (kind) {
            0 -> {
                val unlocked = owner as Ref.BooleanRef
                val activity = payload as HostActivity
                val previousFocus = extra as View?
                val cancel = extra2 as () -> Any?
                ParentalGate.unlocked = false
                // Focus is restored and cancel runs only while the shared flag is still false and
                // the activity is neither finishing nor destroyed.
                if (!unlocked.element && !activity.isFinishing && !activity.isDestroyed) {
                    if (previousFocus != null && previousFocus.isAttachedToWindow) {
                        previousFocus.requestFocus()
                    }
                    cancel.invoke()
                }
            }
            1 -> {
                val entry = owner as Ref.BooleanRef
                val player = payload as PlayerActivity
                val sleepOffsetMs = extra as Ref.IntRef
                val streamId = extra2 as String
                // When the flag is true, the offset is saved globally, clamped to -500..500 ms
                // (800 is stored as 500), and this stream's own offset is dropped. When it is
                // false, the value is stored for streamId only, with no clamping.
                if (entry.element) {
                    player.liveChannelStore.prefs.edit()
                        .putInt("global_audio_offset_ms", sleepOffsetMs.element.coerceIn(-500, 500)).apply()
                    player.liveChannelStore.removeChannelAudioOffset(streamId)
                } else {
                    player.liveChannelStore.setChannelAudioOffset(sleepOffsetMs.element, streamId)
                }
            }
            else -> {
                val dialog = owner as SportsHubActivity
                val index = payload as KeyFilterDialog
                // The closed dialog leaves dialogRows before the check below, so it cannot count
                // as still listed. Its shownCallback runs afterwards, if set.
                dialog.dialogRows.remove(index)
                val view = index.shownCallback
                view?.invoke()
                val player = extra2 as Dialog?

                val shownDialog = if (player != null && !dialog.compactLayout && dialog.dialogRows.contains(player) && !dialog.isFinishing() && !dialog.isDestroyed()) {
                    player
                } else {
                    null
                }
                dialog.dialog = shownDialog
                if (shownDialog != null) {
                    shownDialog.show()
                }
                val focusView = extra as View?
                if (focusView != null && focusView.isAttachedToWindow) {
                    focusView.requestFocus()
                }
            }
        }
    }
}
