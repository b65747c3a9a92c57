/*
 * Reloads a playlist's channel entries off the main thread and stores them in the shared
 * channelsRef. It then rewrites the count line and tells the adapter to redraw, always in that
 * order, so the text and the redraw both see the new list.
 */
package app.settings

import android.content.Context
import android.widget.TextView
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelGroupStore

internal class ChannelCountUpdater(
    private val channelsRef: Ref.ObjectRef<List<ChannelEntry>>,
    private val countView: TextView,
    private val editMode: Boolean,
    private val adapter: ChannelOrderAdapter,
    private val context: Context,
    private val provider: ChannelGroupStore,
    private val playlistId: Long,
    private val query: String
) {
    suspend fun run() {
        channelsRef.element = withContext(Dispatchers.IO) {
            ChannelLabelLoader(context, provider, playlistId, query).run()
        }
        // With one channel this gives "1 channel · Select a channel to move or remove". With 3
        // channels in edit mode it gives "3 channels · Use arrows to reorder or ✕ to remove".
        countView.text = if (channelsRef.element.isEmpty()) {
            "No channels yet · Tap \"+ Add channels from any playlist\" above."
        } else {
            "${channelsRef.element.size} channel${if (channelsRef.element.size == 1) "" else "s"}" +
                if (editMode) " · Use arrows to reorder or ✕ to remove"
                else " · Select a channel to move or remove"
        }
        // A full refresh, since the whole list may have changed size or order.
        adapter.notifyDataSetChanged()
    }
}
