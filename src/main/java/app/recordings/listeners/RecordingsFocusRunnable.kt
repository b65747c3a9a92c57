/*
 * Runs one of two deferred actions on the recordings screen: id 0 restores focus to a row, and any
 * other id reloads the list.
 */
package app.recordings.listeners

import tv.mitalin.iptv.ui.recordings.RecordingsActivity

class RecordingsFocusRunnable(private val activity: RecordingsActivity, private val id: Int) : Runnable {
    override fun run() {
        val activity = activity
        val i = id
        when (i) {
            0 -> {
                // Focus the row of the pending recording, or the first row if none matches.
                val iterator = activity.rows.iterator()
                var target: RecordingFocusTarget? = null
                while (true) {
                    if (iterator.hasNext()) {
                        val next = iterator.next()
                        val element = next
                        if (element.recordingId == activity.pendingId) {
                            target = next
                            break
                        }
                    } else {
                        break
                    }
                }
                // If there are no rows, or the chosen row has no card, nothing gets focus.
                val focus = target ?: activity.rows.firstOrNull()
                focus?.card?.requestFocus()
                return
            }
            else -> {
                // The nav listener posts this branch 350 ms after clearing playback.
                activity.reloadList()
                return
            }
        }
    }

}
