/*
 * Confirms a playlist selection for one group. It saves the choice to the group settings store,
 * records an account change, dismisses the dialog and then runs the follow-up action.
 */
package app.settings

import android.view.View
import android.widget.Toast
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.ui.home.TvHomeActivity

internal class PlaylistSelectionConfirmListener(
    private val guard: Ref.BooleanRef,
    private val selected: LinkedHashSet<String>,
    private val activity: TvHomeActivity,
    private val repository: GroupSettingsStore,
    private val groupKey: Long,
    private val groupId: String,
    private val dialog: DismissingDialog,
    private val onConfirm: PermissionRequestAction
) : View.OnClickListener {

    override fun onClick(view: View) {
        // Proceeds when "All playlists" is on or at least one playlist id is chosen; otherwise it
        // only shows a toast and leaves the dialog open.
        if (guard.element || selected.isNotEmpty()) {
            val allPlaylists = guard.element
            // The set keeps insertion order, so the saved ids follow the order in which they were
            // chosen.
            val selectedIds = selected.toList()
            repository.updateStreamSelection(groupKey, groupId, allPlaylists, selectedIds)
            AccountSyncManager.saveAccountChange(activity.applicationContext)
            // Saving happens before dismissal, and the confirm action runs last, after the new
            // selection is stored.
            dialog.dismiss()
            onConfirm.invoke()
        } else {
            Toast.makeText(activity, "Select at least \"All playlists\" or one playlist", Toast.LENGTH_SHORT).show()
        }
    }
}
