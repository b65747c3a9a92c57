/*
 * Turns a click on a sortable row into a call to ChannelOrderAdapter.removeItem. It passes every
 * captured value through unchanged, including the holder, the state, the item and group ids, the
 * store and the change callback.
 */
package app.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.GroupSettingsStore

internal class PrimaryPlaylistEntryCallback(
    private val holder: SortableRowHolder,
    private val state: Ref.ObjectRef<Any>,
    private val statusLabel: TextView,
    private val keepFocus: Boolean,
    private val adapter: ChannelOrderAdapter,
    private val store: GroupSettingsStore,
    private val itemId: Long,
    private val groupId: String,
    private val context: Context,
    private val onChanged: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) = ChannelOrderAdapter.removeItem(holder, state, statusLabel, keepFocus, adapter, store, itemId, groupId, context, onChanged)
}
