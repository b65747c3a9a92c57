/*
 * Runs a Trakt sync with images for one row key on the IO dispatcher and clears the shared
 * in-progress flag. Only if the row is still attached does it toast the movie and episode counts
 * or the failure message and redraw the Trakt page.
 */
package app.settings

import android.widget.LinearLayout
import android.widget.Toast
import app.tracking.TraktSync
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.TraktSyncCoroutine(rowKey: String, syncInProgress: Ref.BooleanRef, rowLayout: LinearLayout, refreshBinding: () -> Any?) {
            val result = withContext(Dispatchers.IO) {
                TraktSync.syncTraktData(this@TraktSyncCoroutine, rowKey, includeImages = true)
            }
            // The flag is cleared whatever the result and whether or not the row is still shown.
            syncInProgress.element = false
            if (rowLayout.isAttachedToWindow) {
                val message = if (result.ok) {
                    "Trakt synced: ${result.summary.movies} movies, ${result.summary.episodes} episodes"
                } else {
                    result.message
                }
                Toast.makeText(this@TraktSyncCoroutine, message, Toast.LENGTH_LONG).show()
                // The Trakt page is drawn again so its sync status shows the new counts.
                SettingsHubActivity.showTrakt(this@TraktSyncCoroutine, rowKey, refreshBinding)
            }
        }
