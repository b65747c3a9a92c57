package app.settings

import android.app.Dialog
import android.content.Context
import android.view.View
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore

/**
 * Save of the "Assign to playlists" dialog: writes the "All playlists" switch and the ticked
 * playlists into the custom group, marks the change for account sync, closes the dialog and then
 * runs [onSaved].
 */
internal class SaveAssignmentListener(
    private val showInAll: Ref.BooleanRef,
    private val selectedIds: LinkedHashSet<Long>,
    private val context: Context,
    private val store: GroupSettingsStore,
    private val playlistId: Long,
    private val groupId: String,
    private val dialog: Dialog,
    private val onSaved: () -> Unit,
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val current = store.getSettings(groupId, playlistId)
        store.saveSettings(
            playlistId,
            groupId,
            current.copy(showInAllPlaylists = showInAll.element, assignedPlaylistIds = selectedIds.filter { it > 0L })
        )
        AccountSyncManager.saveAccountChange(context.applicationContext)
        dialog.dismiss()
        onSaved.invoke()
    }
}
