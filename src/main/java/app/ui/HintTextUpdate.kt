/*
 * Counts the stored playlists off the main thread. If the dialog and activity are still alive and
 * there is at most one playlist, it replaces the texts of the container's first two children with
 * hint texts.
 */
package app.ui

import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.db.AppDatabase

class HintTextUpdate(private val dialog: Dialog, private val activity: HostActivity, private val container: LinearLayout) {
    suspend fun run() {
        // The playlist count is read on the IO dispatcher; only its numeric value is used.
        val totalCount = withContext(Dispatchers.IO) { AppDatabase.getInstance(activity).playlistDao().countDirect() }
        val count = (totalCount as Number).toInt()

        // This check follows the IO call, because the dialog may have closed or the activity
        // finished while the count was read.
        if (!dialog.isShowing || activity.isFinishing || activity.isDestroyed) return

        if (count <= 1) {
            val title = container.getChildAt(0) as? TextView
            title?.text = activity.getString(R.string.epg_empty_hint_tv)

            val subtitle = container.getChildAt(1) as? TextView
            subtitle?.text = "Search channels in your playlist and copy a logo"
        }
    }
}
