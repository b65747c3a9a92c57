/*
 * Collects sync status updates from the activity's watch service while the activity is at least
 * started. Each status becomes a load or a re-evaluation of sync state. The collector reduces each
 * status to three flags and compares them with the triple stored on the activity before storing
 * the new one. That change flag, together with the activity's loaded, restart, hint and tab state,
 * picks one of three actions.
 */
package app.sports.hub

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.FlowCollector
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class StartedLifecycleLauncher internal constructor(
    private val activity: SportsHubActivity
) {

        suspend fun launch() {
            // Collection is cancelled when the activity drops below STARTED and starts again from
            // a fresh collect on the next start.
            activity.repeatOnLifecycle(Lifecycle.State.STARTED) {
                activity.watchService.getUpdates().collect(
                    SyncStatusCollector(activity)
                )
            }
        }

        class SyncStatusCollector internal constructor(
            private val activity: SportsHubActivity
        ) : FlowCollector<SportsSyncStatus> {

            override suspend fun emit(value: SportsSyncStatus) {
                val syncStatus = value
                var changed = true
                // Cloud data counts as present when cloud works now or a last success time is
                // recorded.
                val hasCloudData = syncStatus.cloudWorks || syncStatus.lastSuccessAt != null
                val isGuestLocal = syncStatus.backupScope == SportsBackupScope.GUEST_LOCAL
                // Only these three flags decide whether a status counts as changed, so updates in
                // other fields compare equal.
                val newKey = Triple(syncStatus.cloudWorks, hasCloudData, isGuestLocal)
                val hub = activity

                if (newKey == hub.lastSyncAffectingStatus) {
                    changed = false
                }

                // Stored after the comparison, so the next emission is compared with this one.
                hub.lastSyncAffectingStatus = newKey

                when (true) {
                    true -> {
                        // First load on a fresh start, with false passed to loadJobSafe.
                        if (!hub.alreadyLoaded && !hub.isRestart) {
                            hub.loadJobSafe(false) {
                                hub.reEvaluateSyncState()
                            }
                        } else if (changed && hub.syncHintCache != 2 && hub.currentTab == "Games") {
                            hub.loadJobSafe(true) {
                                hub.reEvaluateSyncState()
                            }
                        } else {
                            // Any other emission only re-evaluates sync state without starting a
                            // load.
                            hub.reEvaluateSyncState()
                        }
                    }
                }
            }
        }
    }
