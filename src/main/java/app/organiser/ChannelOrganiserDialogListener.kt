/*
 * Turns a button press in one of the organiser's dialogs into an action on
 * ChannelOrganiserActivity. The action depends on the kind fixed at construction, and `which` is
 * read only by the playlist-switch kind, where it indexes the activity's groupOrder list.
 */
package app.organiser

import android.app.Activity
import android.content.DialogInterface
import app.tracking.DispatchLambda2
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Dialog button callbacks of [ChannelOrganiserActivity]:
 * 0 switches to the chosen playlist, 1 saves, any other kind leaves the screen.
 */
class ChannelOrganiserDialogListener(
    private val activity: ChannelOrganiserActivity,
    private val kind: Int
) : (DialogInterface, Int) -> Unit {

    override fun invoke(dialogInterface: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                val group: PlaylistEntity = activity.groupOrder[which]
                val snapshot = activity.organiserState?.snapshot
                // Picking the playlist that is already loaded does nothing and shows no discard
                // prompt; if there is no snapshot yet, every pick goes to the prompt.
                if (snapshot != null && group.id == snapshot.playlist.id) return
                activity.confirmDiscard(DispatchLambda2(activity, 24, group))
            }
            1 -> activity.saveChanges(true)
            else -> {
                // RESULT_OK is set only when hasChanges is true; otherwise the activity finishes
                // with whatever result was set before.
                if (activity.hasChanges) {
                    activity.setResult(Activity.RESULT_OK)
                }
                activity.finish()
            }
        }
    }
}
