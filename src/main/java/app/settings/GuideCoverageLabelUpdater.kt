/*
 * Builds the stored guide coverage line for one source after a short pause and writes it into the
 * given TextView. The load runs on the IO dispatcher, and its result picks one of four texts:
 * unavailable, waiting for import, no listings, or a count of schedules with the end time of the
 * last programme. Any failure other than cancellation shows the unavailable text.
 */
package app.settings

import android.widget.TextView
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.GuideCoverageAwaitingImport
import tv.mitalin.iptv.data.GuideCoverageNoListings
import tv.mitalin.iptv.data.GuideCoverageStats
import tv.mitalin.iptv.data.GuideCoverageUnavailable
import tv.mitalin.iptv.data.loadGuideCoverage
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class GuideCoverageLabelUpdater(
    private val statusView: TextView,
    private val activity: SettingsHubActivity,
    private val sourceKey: String,
) {
    suspend operator fun invoke() {
        // Waits 150 ms before reading, so a cancellation in that window skips the load entirely.
        delay(150)
        val coverage = try {
            withContext(Dispatchers.IO) { loadGuideCoverage(activity, sourceKey) }
        } catch (error: CancellationException) {
            throw error
        } catch (e: Exception) {
            GuideCoverageUnavailable
        }
        statusView.text = when (coverage) {
            GuideCoverageUnavailable -> "Stored guide coverage unavailable"
            GuideCoverageAwaitingImport -> "Stored guide coverage · Waiting for guide import"
            GuideCoverageNoListings -> "No current or upcoming listings for attributable schedules"
            is GuideCoverageStats -> {
                val latest = SettingsHubActivity.formatTimestamp(coverage.latestEnd)
                // Equal ends show one timestamp; different ends show a range, e.g. earliest 20:00
                // and latest 23:30 give "20:00 – 23:30" in formatTimestamp's format.
                val range = if (coverage.earliestEnd != coverage.latestEnd) {
                    "${SettingsHubActivity.formatTimestamp(coverage.earliestEnd)} – $latest"
                } else {
                    latest
                }
                "Stored guide coverage · ${coverage.scheduleCount} distinct attributable schedules\n" +
                    "Last scheduled programme ends · $range"
            }
        }
    }
}
