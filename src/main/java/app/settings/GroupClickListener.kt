/*
 * Click handler for a row in the sortable group list. It forwards every constructor value
 * unchanged to ChannelOrderAdapter.moveItem, adding a step that depends on mode. Mode 0 passes -1
 * and every other mode passes 1.
 */
package app.settings

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * Moves a group row up (mode 0) or down (any other mode) when clicked.
 */
internal class GroupClickListener(
    private val holder: SortableRowHolder,
    private val groupRef: kotlin.jvm.internal.Ref.ObjectRef<Any>,
    private val owner: ChannelOrderAdapter,
    private val recyclerView: RecyclerView,
    private val groups: GroupSettingsStore,
    private val itemId: Long,
    private val groupId: String,
    private val context: Context,
    private val callback: () -> Unit,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            // The last argument is the step. Here -1 is passed, matching the class comment's move
            // up.
            0 -> ChannelOrderAdapter.moveItem(holder, groupRef, owner, recyclerView, groups, itemId, groupId, context, callback, -1)
            else -> ChannelOrderAdapter.moveItem(holder, groupRef, owner, recyclerView, groups, itemId, groupId, context, callback, 1)
        }
    }
}
