/*
 * Deletes an offline recording by id through the store and shows a short toast. Both branches of
 * the kind switch run the same two steps, so any kind value, including unknown ones, gives the
 * same delete-then-toast behavior.
 */
package app.addon.ui

import android.widget.Toast
import tv.mitalin.iptv.data.Recording
import tv.mitalin.iptv.data.RecordingStore
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

class DeleteDownloadAction(
    private val store: RecordingStore,
    private val activity: AddonDetailActivity,
    private val download: Recording,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                store.deleteRecording(activity, download.id)
                Toast.makeText(activity, "Offline download deleted", Toast.LENGTH_SHORT).show()
            }
            else -> {
                store.deleteRecording(activity, download.id)
                Toast.makeText(activity, "Offline download deleted", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
