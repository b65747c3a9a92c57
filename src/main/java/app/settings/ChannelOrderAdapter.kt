/*
 * Shows a group's channels from a list held in a shared ObjectRef and binds each row either to
 * arrow and remove buttons or to a single row click, depending on arrowMode. The companion's
 * moveItem and removeItem change that same list in place, save it through
 * ChannelDialogs.saveGroupChannels and then call notifyDataSetChanged. Because the adapter reads
 * the list on every call, the count and rows follow these edits without a copy.
 */
package app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.RecyclerFocusRunnable
import app.ui.PxConverter
import kotlin.jvm.internal.Ref.ObjectRef
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * Lists the channels of a group; in arrow mode each row gets move and remove buttons,
 * otherwise selecting a row opens its actions.
 */
internal class ChannelOrderAdapter(
    private val channelsState: ObjectRef<Any>,
    private val context: Context,
    private val arrowMode: Boolean,
    private val handler: PxConverter,
    private val viewType: Int,
    private val list: RecyclerView,
    private val playlist: GroupSettingsStore,
    private val playlistId: Long,
    private val playlistUrl: String,
    private val onChanged: () -> Unit,
    private val summaryView: TextView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        // Reads the shared list each time, so edits made through channelsState show up at once.
        val channels = channelsState.element as List<*>
        return channels.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val sortableRowHolder = holder as SortableRowHolder
        val channels = channelsState.element as List<*>
        val row = channels[position] as ChannelRow
        // The shown index is one-based: position 0 is displayed as "1".
        sortableRowHolder.indexText.text = (position + 1).toString()
        sortableRowHolder.titleText.text = row.name
        sortableRowHolder.subtitleText.text = row.playlistLabel
        val viewObject: View = sortableRowHolder.root
        if (arrowMode) {
            val viewObject2: View = sortableRowHolder.moveUpBtn
            // The up button on the first row and the down button on the last row are only dimmed
            // to 0.3 alpha. Their listeners stay attached, and a move past either end is ignored
            // by the bounds check in moveItem.
            viewObject2.setAlpha(if (position > 0) 1.0f else 0.3f)
            val viewObject3: View = sortableRowHolder.moveDownBtn
            viewObject3.setAlpha(if (position < channels.lastIndex) 1.0f else 0.3f)
            val viewObject4: View = sortableRowHolder.moveUpBtn
            viewObject4.setOnClickListener(GroupClickListener(sortableRowHolder, channelsState, this, list, playlist, playlistId, playlistUrl, context, onChanged, 0))
            val viewObject5: View = sortableRowHolder.moveDownBtn
            viewObject5.setOnClickListener(GroupClickListener(sortableRowHolder, channelsState, this, list, playlist, playlistId, playlistUrl, context, onChanged, 1))
            val viewObject6: View = sortableRowHolder.removeBtn
            viewObject6.setOnClickListener(PrimaryPlaylistEntryCallback(sortableRowHolder, channelsState, summaryView, arrowMode, this, playlist, playlistId, playlistUrl, context, onChanged))
            // The row itself gets no click action here, so in arrow mode only the buttons act.
            viewObject.setOnClickListener(null)
            return
        }
        viewObject.setOnClickListener(GroupItemMenuListener(sortableRowHolder, channelsState, context, row, this, list, playlist, playlistId, playlistUrl, onChanged, summaryView, arrowMode))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Uses the constructor's viewType rather than the parameter, and builds each row on a new
        // LinearLayout.
        return SortableRowHolder(context, arrowMode, handler, this.viewType, LinearLayout(context))
    }

    companion object {
        @JvmStatic
        fun moveItem(sortableRowHolder: SortableRowHolder, channelsState: ObjectRef<Any>, channelOrderAdapter: ChannelOrderAdapter, recyclerView: RecyclerView, groupSettingsStore: GroupSettingsStore, playlistId: Long, playlistUrl: String, context: Context, onChanged: () -> Unit, offset: Int) {
            // bindingAdapterPosition is read at click time, not bind time, so it reflects the
            // current list after earlier moves.
            val position = sortableRowHolder.bindingAdapterPosition
            val targetIdx = position + offset
            val channels = channelsState.element as MutableList<ChannelRow>
            // Both indices must be inside the list. For example, position 0 with targetIdx -1
            // fails and nothing changes, and so does a holder whose position is NO_POSITION (-1).
            if (position in 0..<channels.size && targetIdx in 0..<channels.size) {
                // Removes the row and then inserts it at the target. With [A,B,C], position 1 and
                // target 2, B is removed to give [A,C] and inserted at 2 to give [A,C,B].
                channels.add(targetIdx, channels.removeAt(position))
                ChannelDialogs.saveGroupChannels(groupSettingsStore, playlistId, playlistUrl, channelsState, context, onChanged)
                channelOrderAdapter.notifyDataSetChanged()
                // Posted so that the focus request runs after the full rebind has been queued.
                recyclerView.post(RecyclerFocusRunnable(recyclerView, targetIdx, 9))
            }
        }

        @JvmStatic
        fun removeItem(sortableRowHolder: SortableRowHolder, channelsState: ObjectRef<Any>, textView: TextView, arrowMode: Boolean, channelOrderAdapter: ChannelOrderAdapter, groupSettingsStore: GroupSettingsStore, playlistId: Long, playlistUrl: String, context: Context, onChanged: () -> Unit) {
            val position = sortableRowHolder.bindingAdapterPosition
            val channels = channelsState.element as MutableList<ChannelRow>
            if (position in 0..<channels.size) {
                channels.removeAt(position)
                ChannelDialogs.saveGroupChannels(groupSettingsStore, playlistId, playlistUrl, channelsState, context, onChanged)
                // Rebuilds the summary from the new size, for example 1 gives "1 channel · …" and
                // 3 gives "3 channels · …", with the hint text chosen by arrowMode.
                textView.text = if (channels.isEmpty()) "No channels yet · Tap \"+ Add channels from any playlist\" above." else channels.size.toString() + " channel" + (if (channels.size == 1) "" else "s") + (if (arrowMode) " · Use arrows to reorder or ✕ to remove" else " · Select a channel to move or remove")
                channelOrderAdapter.notifyDataSetChanged()
            }
        }
    }
}
