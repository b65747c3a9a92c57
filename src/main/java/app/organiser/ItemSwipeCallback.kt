/*
 * ItemTouchHelper callback for the organiser list that allows up/down drag only while the list is
 * unfiltered, and in channel mode never for the favourites row. onMove refuses every move. When a
 * drag ends, clearView puts back the saved elevation, zeroes the translation and calls
 * reloadWithScroll with scroll 3.
 */
package app.organiser

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

// vertical drag only, no swipe
internal class ItemSwipeCallback(private val activity: ChannelOrganiserActivity) :
    ItemTouchHelper.Callback() {

    override fun getMovementFlags( recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
        val movementFlags = ItemTouchHelper.Callback.makeMovementFlags(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0)
        // bindingAdapterPosition can be NO_POSITION (-1) while the holder is rebinding. getOrNull
        // then gives null, and the null itemId still passes the favourites check.
        val position = viewHolder.bindingAdapterPosition
        val item = activity.adapter.items.getOrNull(position)
        val itemId = item?.rowId
        val isUnfiltered = ChannelOrganiserActivity.isUnfiltered(activity)
        // Zero flags disable dragging. A filtered list gives 0, and so does the "__favourites__"
        // row in channel mode; in group mode every row of an unfiltered list can move.
        return movementFlags
            .takeIf { isUnfiltered && (activity.groupMode ||
                    itemId != "__favourites__") } ?:
            0
    }

    override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
        viewHolder.itemView.also { view ->
            (view.getTag(R.id.tag_saved_z) as? Float)?.let {
                    ViewCompat.setElevation(view,
                        it
                    )
                }
            view.setTag(R.id.tag_saved_z, null)
            view.translationX = 0F
            view.translationY = 0F
        }
        ChannelOrganiserActivity.reloadWithScroll( activity, scroll = 3)
    }

    override fun onMove(
        recyclerView: RecyclerView,
        viewHolder: RecyclerView.ViewHolder,
        target: RecyclerView.ViewHolder
    ): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
    }

}
