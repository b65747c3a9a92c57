/*
 * Binds a recording action as a no-argument function. Branch 0 exports it in a lifecycle-bound
 * coroutine, and any other branch deletes it from the store and reloads the list.
 */
package app.recordings.listeners

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class RecordingActionCallback(
    private val activity: RecordingsActivity,
    private val recording: Recording,
    private val branch: Int,
) : () -> Unit {
    override fun invoke() {
        when (branch) {
            0 -> activity.lifecycleScope.launch { exportRecording(activity, recording) }
            else -> {
                RecordingStore(activity).deleteRecording(activity, recording.id)
                activity.reloadList()
            }
        }
    }
}
