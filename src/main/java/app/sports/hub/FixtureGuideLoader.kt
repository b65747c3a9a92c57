/*
 * Runs fixture discovery for a time window and renders the results into a dialog's layout, grouped
 * into live and later sections. load waits for discovery, then installs a dismiss callback that
 * shares the nextUpdate holder with the renderer. renderFixtureDiscoveryPanel redraws itself
 * through scheduleNextUpdate, so the panel keeps changing as programmes start and end. Each redraw
 * and each row tap first checks that the hub's scope and filter still match the ones the result
 * was built for.
 */
package app.sports.hub

import android.util.Log
import android.widget.LinearLayout
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import tv.mitalin.iptv.data.sports.SportsEvent
import tv.mitalin.iptv.data.sports.SportsGuideDiscovery
import tv.mitalin.iptv.data.sports.SportsWatchKind
import tv.mitalin.iptv.ui.sports.SportsHubActivity

internal object FixtureGuideLoader {
    suspend fun load(
        dialog: KeyFilterDialog,
        layout: LinearLayout,
        hub: SportsHubActivity,
        startMillis: Long,
        endMillis: Long,
        matchedChannels: List<SportsEvent>,
        favourites: Set<String>,
        activeClients: Set<String>,
        sport: String,
        filter: Triple<String, Set<String>, String>,
    ) {
        val result = try {
            // The 12_000 ms cap turns a stalled guide scan into the retry message instead of
            // leaving the dialog waiting.
            withTimeout(12_000) {
                hub.watchService.discoverFixtures(startMillis, endMillis, matchedChannels, favourites, activeClients, sport)
            }
        } catch (error: TimeoutCancellationException) {
            Log.w("SportsWatch", "Guide discovery unavailable: ${error::class.java.simpleName}")
            null
        } catch (error: CancellationException) {
            // Any other cancellation is passed on so the coroutine actually stops.
            throw error
        } catch (error: Exception) {
            Log.w("SportsWatch", "Guide discovery unavailable: ${error::class.java.simpleName}")
            null
        }
        // The dialog may have closed during the scan; drawing into it then would be wasted work.
        if (!dialog.isShowing) return
        if (result == null) {
            layout.removeAllViews()
            layout.addView(hub.createTextView("The guide check couldn’t finish. Open this list again to retry.", hub.mutedTextColor, 13f))
            return
        }
        val nextUpdate = Ref.ObjectRef<Runnable?>()
        // Stops the pending refresh once the dialog goes away.
        dialog.shownCallback = {
            nextUpdate.element?.let(layout::removeCallbacks)
            hub.expandedIds.remove(dialog)
        }
        renderFixtureDiscoveryPanel(nextUpdate, layout, hub, result, filter)
    }

    fun renderFixtureDiscoveryPanel(

        nextUpdate: Ref.ObjectRef<Runnable?>,
        layout: LinearLayout,
        hub: SportsHubActivity,
        result: SportsGuideDiscovery.Result,
        filter: Triple<String, Set<String>, String>,
    ) {
        // Cancels the previously scheduled redraw so only one timer is pending per panel.
        nextUpdate.element?.let(layout::removeCallbacks)
        layout.removeAllViews()
        // The result is tied to the scope and filter in force when discovery ran; if either
        // changed, or the hub was turned off, old fixtures are not shown.
        if (!hub.isSportsHubEnabled() || !hub.isSportsHubFeatureEnabled() || result.scope != hub.watchService.discoveryScope() || filter != hub.buildSportsFilter()) {
            layout.addView(hub.createTextView("Your guide or profile changed. Open this list again to check.", hub.mutedTextColor, 13f))
            return
        }

        // Programme times are Unix seconds, so the current time is divided down from milliseconds.
        val now = System.currentTimeMillis() / 1000L
        // A fixture stays listed while any channel's programme has not ended. For example, if one
        // channel finished at now-60 and another ends at now+3600, the fixture is kept.
        val upcoming = result.fixtures.filter { fixture -> fixture.channels.any { it.programme.endUnix > now } }
        // One live channel is enough to put a fixture under "On now". The set difference below
        // keeps it out of "Rest of today".
        val live = upcoming.filter { fixture ->
            fixture.channels.any { option -> SportsGuideDiscovery.timing(option.programme, now) == SportsWatchKind.LIVE }
        }
        val later = upcoming - live.toSet()
        addFixtureSection(layout, hub, result, filter, "On now", live)
        addFixtureSection(layout, hub, result, filter, "Rest of today", later)
        if (upcoming.isEmpty()) {
            layout.addView(hub.createTextView(
                if (result.limited && result.rowsFetched == 0) {
                    "The guide check reached its scan limit before finding listings."
                } else {
                    "No identifiable fixtures found in the checked sports channels."
                },
                hub.mutedTextColor,
                13f,
            ))
        }
        if (result.limited && result.rowsFetched > 0) {
            layout.addView(hub.createTextView("Guide check reached its limit. More listings may be available.", hub.mutedTextColor, 12f))
        }
        // The returned runnable is stored so the next redraw, or the dialog's dismiss callback,
        // can remove it. Only channels of still-upcoming fixtures are passed in.
        nextUpdate.element = SportsHubActivity.scheduleNextUpdate(layout, upcoming.flatMap(SportsGuideDiscovery.Fixture::channels)) {
            renderFixtureDiscoveryPanel(nextUpdate, layout, hub, result, filter)
        }
    }

    private fun addFixtureSection(
        layout: LinearLayout,
        hub: SportsHubActivity,
        result: SportsGuideDiscovery.Result,
        filter: Triple<String, Set<String>, String>,
        title: String,
        fixtures: List<SportsGuideDiscovery.Fixture>,
    ) {
        // Empty groups get no header.
        if (fixtures.isEmpty()) return
        layout.addView(hub.buildSectionHeader(title))
        fixtures.forEach { fixture ->
            val time = hub.createLocalDateFormat().format(Date(fixture.startUnix * 1_000L))
            layout.addView(hub.buildDrawerRow(fixture.title, time, "", 0, null, { dialog ->
                if (!hub.isSportsHubEnabled() ||
                    !hub.isSportsHubFeatureEnabled() ||
                    result.scope != hub.watchService.discoveryScope() ||
                    filter != hub.buildSportsFilter()
                ) {
                    dialog.dismiss()
                    hub.showToast("Your guide or profile changed. Open this list again to check.")
                    return@buildDrawerRow
                }
                // If the user declines, nothing opens.
                if (!dialog.requestFeatureConfirmation("${hub.emojiString(0x1F4FA)} Open fixture channels")) return@buildDrawerRow
                // A filter key of "all" becomes an empty sportKey; any other key is passed
                // through.
                hub.showDrawer(fixture.title, "Vantora checked these sources in earlier guide listings. Confirm where each can be opened now.", fixture.channels, sportKey = if (filter.first == "all") "" else filter.first)
            }))
        }
    }

}
