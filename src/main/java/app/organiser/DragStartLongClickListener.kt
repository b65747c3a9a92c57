package app.organiser

import android.view.View
import android.widget.Toast
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Long-press handler for an organiser row. Mode 0 starts a drag of the row when reordering is
 * allowed (otherwise it explains how to allow it); any other mode toggles the row's selection.
 * Favourites rows are left alone outside group mode.
 */
internal class DragStartLongClickListener(
    private val mode: Int,
    private val holder: ChannelRowHolder,
    private val activity: ChannelOrganiserActivity,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (mode) {
            0 -> {
                // Dragging is allowed only when nothing filters or narrows the list. Otherwise a
                // hint is shown.
                if (ChannelOrganiserActivity.isUnfiltered(activity)) {
                    // Outside group mode the favourites row shows the same hint and is never
                    // dragged.
                    if (!activity.groupMode && holder.item?.rowId == "__favourites__") {
                        Toast.makeText(
                            activity,
                            "Choose a group and clear search, filters and selection to drag",
                            Toast.LENGTH_SHORT,
                        ).show()
                        return true
                    }
                    activity.touchHelper.startDrag(holder)
                } else {
                    Toast.makeText(
                        activity,
                        "Choose a group and clear search, filters and selection to drag",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            else -> {
                // Selection changes are ignored while saving.
                if (!activity.saving) {
                    // Outside group mode the favourites row cannot be selected.
                    if (!activity.groupMode && holder.item?.rowId == "__favourites__") return true
                    val row = holder.item
                    if (row != null) {
                        ChannelOrganiserActivity.toggleSelection(activity, row.rowId)
                    }
                }
            }
        }
        // The press is always consumed, so no click follows a long press.
        return true
    }
}
