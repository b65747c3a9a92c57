/*
 * Loads an item's detail with a 20-second limit and then updates the detail screen, but only if
 * the activity is still alive. A failed or timed-out load shows a message only for a series that
 * has no episodes yet. A successful load is cached, added to the library in the background and
 * bound to the views. It is then followed by episode binding for series or a playback-state load
 * for anything else.
 */
package app.addon.ui

import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import tv.mitalin.iptv.addon.AddonMetaCache
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import java.util.concurrent.CancellationException

internal class MetaDetailLoader(
    private val activity: AddonDetailActivity,
    private val messageView: TextView,
) {
    suspend fun load() {
        // Cancellation other than the timeout is rethrown so the coroutine still stops; the timeout
        // and any other exception become null and are handled like an empty result.
        val detail = try { withTimeout(20000L) { AddonDetailLoader(activity).run() } } catch (_: TimeoutCancellationException) { null } catch (e: CancellationException) { throw e } catch (_: Exception) { null }
        // This check runs after the suspension, so views of a finishing or destroyed activity are
        // never touched.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (detail == null) {
                // In any other failure case the message view keeps its current visibility.
                if (activity.contentType.equals("series", true) && activity.episodes.isEmpty()) {
                    messageView.text = "Could not load episode list. You can still select Play or go back."
                    messageView.visibility = View.VISIBLE
                }
            } else {
                AddonMetaCache.put(activity.contentType, activity.contentId, detail)
                val metaDetail = detail
                // The library insert runs in its own IO coroutine, so the binding below does not
                // wait for it or fail with it.
                activity.lifecycleScope.launch(Dispatchers.IO) { AddToLibraryJob(activity, metaDetail).addToLibrary() }
                messageView.visibility = View.GONE
                activity.detail = metaDetail
                activity.bindDetail(metaDetail)
                activity.fallbackLogo = AddonDetailActivity.firstTrailerId(metaDetail)
                activity.buttonTrailer.visibility = if (activity.addonLayout.detailPageTrailerButtonEnabled) View.VISIBLE else View.GONE
                // Either the requested content type or the loaded detail's type marks the item as
                // a series, ignoring case.
                if (activity.contentType.equals("series", true) || metaDetail.type.equals(
                        "series",
                        true
                    )
                ) {
                    activity.bindEpisodes(metaDetail)
                } else {
                    activity.loadPlaybackState()
                }
            }
        }
    }
}
