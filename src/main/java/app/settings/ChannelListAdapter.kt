/*
 * Lists channel groups as rows so that one channel can be added to a chosen group.
 * onCreateViewHolder wraps a new LinearLayout in a SettingsRowHolder for each row, and
 * onBindViewHolder fills in the title and subtitle. A tap writes the channel into that group
 * through dataStore, saves the account change and then calls SettingsViewFactory.postPendingScroll
 * with the group's display name.
 */
package app.settings

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import app.ui.PxConverter
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel

internal class ChannelListAdapter(
    val items: List<GroupRowItem>,
    val context: Context,
    val isCompact: Boolean,
    val viewMode: PxConverter,
    val spanCount: Int,
    val label: String,
    val playlist: PlaylistEntity,
    val channel: Channel,
    val dataStore: GroupSettingsStore,
    val clickHandler: kotlin.jvm.internal.Ref.BooleanRef,
    val navigator: BackAwareDialog,
    val actionHandler: Function2<*, *, *>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return SettingsRowHolder(
            context,
            isCompact,
            viewMode,
            spanCount,
            LinearLayout(context)
        )
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder returns a SettingsRowHolder for every view
        // type.
        val holder = holder as SettingsRowHolder
        val item = items[position]
        holder.titleView.text = item.displayName
        val subtitle = holder.subtitleView
        // Both branches set visibility because holders are recycled; without the else, a row could
        // keep a subtitle from an earlier item.
        if (item.alreadyIn) {
            subtitle.text = label
            subtitle.visibility = View.VISIBLE
        } else {
            subtitle.visibility = View.GONE
        }
        holder.root.setOnClickListener {
            // A channel of this playlist is put back into the group; a channel of another
            // playlist is added by reference. A row already holding the channel changes nothing.
            if (!item.alreadyIn) {
                if (channel.playlistId == playlist.id) {
                    dataStore.updateStreamSelection(playlist.id, item.categoryId, true, listOf(channel.streamId))
                } else {
                    ChannelDialogs.addGroupRefs(dataStore, playlist.id, item.categoryId, listOf(channel.playlistId to channel.streamId))
                }
                // The save happens only when a write was made.
                AccountSyncManager.saveAccountChange(context.applicationContext)
            }
            // This runs on every tap, including rows that already hold the channel.
            SettingsViewFactory.postPendingScroll(clickHandler, context, navigator, actionHandler, item.displayName, false)
        }
    }
}
