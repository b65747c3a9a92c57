package app.settings

import android.content.Context
import android.view.View
import android.widget.TextView
import kotlin.jvm.internal.s_2
import tv.mitalin.iptv.data.GroupSettingsStore

class PrimaryPlaylistEntryCallback(
    private val holder: DispatchAction,
    private val state: s_2,
    private val statusLabel: TextView,
    private val keepFocus: Boolean,
    private val adapter: GroupListAdapter,
    private val store: GroupSettingsStore,
    private val itemId: Long,
    private val groupId: String,
    private val context: Context,
    private val onChanged: () -> Unit) : View.OnClickListener {
    override fun onClick(view: View) = GroupListAdapter.removeItem(holder, state, statusLabel, keepFocus, adapter, store, itemId, groupId, context, onChanged)
}
