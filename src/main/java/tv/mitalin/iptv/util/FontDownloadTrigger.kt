/*
 * Starts font loading for a subtitle session on its own thread, at most once per session.
 */
package tv.mitalin.iptv.util

import android.net.Uri
import androidx.media3.common.util.UnstableApi
import androidx.media3.datasource.DataSource
import app.home.channels.ScrollFocusOrPrefetchTask
import app.subtitle.AssSession

@OptIn(UnstableApi::class)
class FontDownloadTrigger(
    private val uri: Uri?, private val dataSourceFactory: DataSource.Factory?,
    private val fontLoader: AssSession,
) :
    (Long) -> Unit {
    override fun invoke(durationMs: Long) {
        val uri = uri ?: return
        val factory = dataSourceFactory ?: return
        // compareAndSet lets just one caller flip the flag; closed sessions and later calls
        // return.
        if (fontLoader.closed.get() || !fontLoader.initialized.compareAndSet(
                false, true
            )
        ) return
        // Negative durations or ones above this bound start nothing.
        if (durationMs !in 0L..9223372036821221375L) return
        val thread = Thread(
            ScrollFocusOrPrefetchTask(
                factory, fontLoader, uri, durationMs
            ), "MitalinAssFonts"
        )
        // Daemon, so it never holds the process open.
        thread.isDaemon = true
        thread.start()
    }
}
