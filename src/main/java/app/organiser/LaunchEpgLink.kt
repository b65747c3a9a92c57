/*
 * Links a channel to a chosen guide channel. On invoke it launches a coroutine in host that
 * applies a GuideChoice built from the match id and the EPG source id. It then shows a toast, runs
 * onDone and dismisses the dialog, in that order.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.Toast
import kotlin.jvm.internal.Lambda
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel

/**
 * Both kinds make the same applyEpgSelection call. Instances serve as zero-argument click handlers
 * for guide rows.
 */
class LaunchEpgLink(private val kind: Int,
    private val host: CoroutineScope, private val activity: Activity,
    private val channel: Channel, private val match: EpgSourceChannel,
    private val epgSource: RegisteredEpgSource, private val epgName: String,
    private val onDone: () -> Unit, private val dialog: Dialog)
    : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        // These steps run after applyEpgSelection returns; if it throws, the toast, onDone and the
        // dismissal are skipped and the dialog stays open.
        host.launch {
            when (kind) {
                0 -> EpgAssignDialogs.applyEpgSelection(activity, channel, GuideChoice(match.id, epgSource.id,
                        0))
                else -> EpgAssignDialogs.applyEpgSelection(activity, channel, GuideChoice(match.id, epgSource.id,
                        0))
            }
            Toast.makeText(activity, "Linked $epgName → ${match.name}", Toast.LENGTH_SHORT).show()
            onDone()
            dialog.dismiss()
        }
    }
}
