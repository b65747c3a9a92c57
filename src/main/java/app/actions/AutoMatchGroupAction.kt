package app.actions

import android.app.Activity
import android.app.Dialog
import app.organiser.EpgAssignDialogs
import tv.mitalin.iptv.data.model.Channel

/** "Auto-match group EPG" in the EPG assignment dialog: closes it and matches the channel's group. */
class AutoMatchGroupAction(
    private val dialog: Dialog,
    private val activity: Activity,
    private val channel: Channel,
    private val onDone: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        EpgAssignDialogs.startAutoMatch(activity, channel.playlistId, channel.categoryId, onDone)
    }
}
