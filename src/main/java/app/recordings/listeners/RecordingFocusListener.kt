/*
 * Reacts only to focus gain: whichever card gains focus becomes the pending recording, and its
 * details are shown.
 */
package app.recordings.listeners

import android.view.View
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class RecordingFocusListener(private val activity: RecordingsActivity, private val recording: Recording, private val id: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val activity = activity
        val recording = recording
        val i = id
        // Both branches behave the same, so the id does not change the result, and losing focus
        // does nothing.
        when (i) {
            0 -> {
                if (hasFocus) {
                    activity.pendingId = recording.id
                    activity.showDetails(recording)
                }
            }
            else -> {
                if (hasFocus) {
                    activity.pendingId = recording.id
                    activity.showDetails(recording)
                }
            }
        }
    }

}
