package app.organiser

import android.content.DialogInterface
import android.widget.EditText
import app.ui.OptionsDialog
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

class FavouriteDialogShowListener(
    private val dialog: OptionsDialog,
    private val nameInput: EditText,
    private val activity: ChannelOrganiserActivity,
    private val group: ChannelGroupStore,
    private val row: OrganiserRow
) : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val save = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        save.setOnClickListener {
            val email = nameInput.text.toString().trim()
            val defaultCategory = ChannelOrganiserActivity.DEFAULT_MODE
            this.group.setFavourite(row.favouriteStreamId, true)
            this.group.setModified(true)
            if (row.group.canonical == defaultCategory) {
                val placement = this.group.getManualOrderFor(row.group.key).toMutableList()
                // Removing before inserting at index 0 moves the key to the front without
                // duplicating it.
                placement.remove(row.group.key)
                placement.add(0, row.group.key)
                this.group.setManualOrderFor(row.group.key, placement)
            }
            // A blank entry keeps the current name, and reportChoice receives null.
            if (email.isNotBlank()) this.group.setChannelName(row.favouriteStreamId, email)
            this.dialog.reportChoice(email.takeIf { it.isNotBlank() })
        }
    }
}
