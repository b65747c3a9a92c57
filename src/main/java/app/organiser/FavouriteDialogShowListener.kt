/*
 * Handles the dialog's positive button when a row is added to favourites. The click marks the
 * row's stream in the shared PlaylistOverrides and, when the active group is DEFAULT_MODE, moves
 * it to the front of that group's manual order. It keeps a non-blank typed name, then dismisses
 * the dialog and reloads the activity.
 */
package app.organiser

import android.content.DialogInterface
import android.widget.EditText
import app.ui.OptionsDialog
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class FavouriteDialogShowListener(
    private val dialog: OptionsDialog,
    private val nameInput: EditText,
    private val activity: ChannelOrganiserActivity,
    private val group: PlaylistOverrides,
    private val row: OrganiserRow
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val save = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        save.setOnClickListener {
            val email = nameInput.text.toString().trim()
            val defaultCategory = ChannelOrganiserActivity.DEFAULT_MODE
            val streamId = row.rowId.toInt()
            this.group.favourites[streamId] = true
            ChannelOrganiserActivity.notifyChange(activity, 3)
            // Inside the favourites group the channel moves to the top of its manual order.
            if (activity.activeGroupId == defaultCategory) {
                // With no override yet, the snapshot's stored order is copied instead, so the edit
                // starts from what the user sees.
                val placement = (this.group.manualOrders[defaultCategory]
                    ?: this.group.snapshot.groups[defaultCategory]?.manualOrder.orEmpty()).toMutableList()
                // Removing before inserting keeps the stream from appearing twice. For example,
                // [5, 7, 9] with stream 9 becomes [9, 5, 7].
                placement.remove(streamId)
                placement.add(0, streamId)
                this.group.manualOrders[defaultCategory] = placement
            }
            // Blank input leaves any existing custom name in place rather than clearing it.
            if (email.isNotBlank()) this.group.channelNames[streamId] = email
            this.dialog.dismiss()
            activity.reloadWithScroll(3)
        }
    }
}
