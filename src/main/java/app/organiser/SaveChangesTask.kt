/*
 * Commits the organiser draft to the catalogue, then rebuilds a snapshot on the IO dispatcher and
 * replaces the activity's organiserState with it, so later edits start from what was saved. When
 * channelMoves is non-empty, an EPG refresh is queued as unique work per playlist. organiserState
 * is only replaced after every step succeeds. The finally block clears the saving flag and, unless
 * the activity is finishing, re-enables the list and redraws it.
 */
package app.organiser

import android.app.Activity
import android.widget.Toast
import androidx.work.ExistingWorkPolicy
import androidx.work.WorkManager
import app.kotlin.SyncCoordinator
import app.ui.AlertDialogBuilder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/** Saves the organiser draft, schedules an EPG refresh when guide picks were
 *  staged, reloads the saved state and restores the list afterwards. */
internal class SaveChangesTask(
    private val activity: ChannelOrganiserActivity,
    private val draft: PlaylistOverrides,
    private val finishAfterSave: Boolean
) {
    suspend fun run() {
        try {
            // refresh runs first; if it throws, no work is queued and resultChanged and the result
            // code are left unset.
            activity.catalogueLazy.value.refresh(draft)
            activity.resultChanged = true
            activity.setResult(Activity.RESULT_OK)
            if (draft.channelMoves.isNotEmpty()) {
                val workManager = WorkManager.getInstance(activity)
                // The work name includes the playlist id, so saves of one playlist share one
                // chain. APPEND_OR_REPLACE queues the new request after pending work, or starts a
                // new chain if earlier work failed or was cancelled.
                workManager.enqueueUniqueWork(
                    "organiser_epg_" + draft.snapshot.playlist.id,
                    ExistingWorkPolicy.APPEND_OR_REPLACE,
                    SyncCoordinator.buildEpgRefreshRequest(
                        activity.applicationContext, draft.snapshot.playlist.id
                    )
                )
            }
            val catalogue = activity.catalogueLazy.value
            val playlist = draft.snapshot.playlist
            // The new state is rebuilt from the catalogue rather than copied from the draft.
            val snapshot = withContext(Dispatchers.IO) {
                ChannelSnapshotLoader(catalogue, playlist).load()
            }
            activity.organiserState = PlaylistOverrides(snapshot)
            activity.status.text = "Saved on this device"
            AccountSyncManager.recordLocalEdit("Saved on this device")
            Toast.makeText(activity, "Changes saved", Toast.LENGTH_SHORT).show()
            // finishAfterSave only takes effect on success; on failure the activity stays open
            // behind the dialog.
            if (finishAfterSave) {
                activity.finish()
            }
        } catch (ce: CancellationException) {
            throw ce
        } catch (e: Exception) {
            AlertDialogBuilder(activity).apply {
                title="Changes not saved"
                message=e.message ?: "Please retry. Your draft is still here."
                positiveButton("OK", null)
            }.show()
        } finally {
            activity.saving = false
            // A finishing activity's views are left alone; otherwise the list is re-enabled and
            // the toolbar, list and bottom bar redraw.
            if (!activity.isFinishing) {
                activity.recycler.isEnabled = true
                activity.updateToolbar()
                ChannelOrganiserActivity.reloadWithScroll(activity, 3)
                activity.updateBottomBar()
            }
        }
    }
}
