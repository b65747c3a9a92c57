/*
 * Suspending block that looks up guide programmes matching a sports event and fills a highlights
 * row with watch options. If there are none, it shows an empty-state message instead. Choices are
 * ordered by SportsBrowsePolicy using the user's channel quality priority.
 */
package app.sports.hub

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import tv.mitalin.iptv.data.sports.SportsBrowsePolicy
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class GuideHighlightsLoader(
    completion: Any?,
    private val container: LinearLayout,
    private val highlightsRow: LinearLayout,
    private val emptyText: TextView,
    private val event: SportsEvent,
    private val hub: SportsHubActivity,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
    override suspend fun invoke(scope: kotlinx.coroutines.CoroutineScope) {

        // Cancellation is rethrown. Any other failure is treated as no highlights, so the user
        // sees the empty message.
        val result = runCatching {
            hub.watchService.findHighlightsInGuide(event, hub.allSports)
        }.onFailure { if (it is kotlinx.coroutines.CancellationException) throw it }
            .getOrDefault(emptyList())
        // The screen may have been closed while the lookup ran, so detached views are left alone.
        if (!container.isAttachedToWindow) return
        highlightsRow.removeAllViews()
        if (result.isEmpty()) {
            emptyText.text = "No highlight programmes found in your EPG yet."
            emptyText.visibility = View.VISIBLE
            highlightsRow.visibility = View.GONE
        } else {
            emptyText.visibility = View.GONE
            SportsBrowsePolicy.watchChoices(result, true, hub.preferences.channelQualityPriority).forEach { option ->
                highlightsRow.addView(
                    hub.buildWatchOptionRow(option, emptyList()),
                )
            }
            highlightsRow.visibility = View.VISIBLE
        }
    }
}
