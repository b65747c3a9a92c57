/*
 * Builds a per-row action menu for reordering or removing items in a group list. On click it
 * checks the row's adapter position against the shared list held in groupsRef, and offers Move up
 * only below the first row and Move down only above the last. Remove from group is always offered.
 * The chosen action is passed, with the constructor state, to ChannelOrderAdapter.moveItem or
 * ChannelOrderAdapter.removeItem.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.DialogHelper
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.GroupSettingsStore

internal class GroupItemMenuListener(
    private val holder: SortableRowHolder,
    private val groupsRef: Ref.ObjectRef<Any>,
    private val context: Context,
    private val popupHost: ChannelRow,
    private val owner: ChannelOrderAdapter,
    private val recycler: RecyclerView,
    private val channelGroup: GroupSettingsStore,
    private val scopeId: Long,
    private val groupId: String,
    private val callback: () -> Unit,
    private val titleView: TextView,
    private val enabledFlag: Boolean
) : View.OnClickListener {

    override fun onClick(view: View) {
        // No menu opens when the holder has no valid position, such as -1 after unbinding, or when
        // the list has shrunk below that position.
        val index = holder.bindingAdapterPosition.takeIf { it in (groupsRef.element as List<*>).indices } ?: return
        val labels = mutableListOf<String>()
        val callbacks = mutableListOf<() -> Unit>()

        if (index > 0) {
            labels += "Move up"
            // The last argument is the direction: -1 moves the row one place up and 1 moves it one
            // place down.
            callbacks += { ChannelOrderAdapter.moveItem(holder, groupsRef, owner, recycler, channelGroup, scopeId, groupId, context, callback, -1) }
        }
        if (index < (groupsRef.element as List<*>).lastIndex) {
            labels += "Move down"
            callbacks += { ChannelOrderAdapter.moveItem(holder, groupsRef, owner, recycler, channelGroup, scopeId, groupId, context, callback, 1) }
        }
        labels += "Remove from group"
        callbacks += { ChannelOrderAdapter.removeItem(holder, groupsRef, titleView, enabledFlag, owner, channelGroup, scopeId, groupId, context, callback) }

        // The chosen label's position selects the matching entry in callbacks.
        DialogHelper.showChoiceDialog(context, popupHost.name, labels, 0, holder.root) { which: Int -> callbacks[which]() }
    }
}
