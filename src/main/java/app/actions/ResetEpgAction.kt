package app.actions

import android.app.Activity
import android.app.Dialog
import app.organiser.resetEpg
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.model.Channel

/** "Reset automatic" in the EPG assignment dialog: drops the channel's manual guide choice. */
class ResetEpgAction(
    private val scope: CoroutineScope,
    private val activity: Activity,
    private val channel: Channel,
    private val onDone: () -> Unit,
    private val dialog: Dialog,
) : () -> Unit {
    override fun invoke() {
        scope.launch { resetEpg(activity, channel, onDone, dialog) }
    }
}
