/*
 * Renders the guide-channel picker for one channel. refreshGuideMatches waits briefly on a
 * non-empty query and computes suggestions and results with searchResults off the main thread. It
 * then rebuilds resultsContainer and the status line. Each row's click creates a LaunchEpgLink
 * that links the channel and closes the dialog. Because views are changed after withContext
 * returns, the caller's coroutine must run where views may be touched.
 */
package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.ScaleFunction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.model.Channel

/** Suggested matches, then all guide channels or search results, then the status line. */
 suspend fun refreshGuideMatches(
    query: String,
    resultsContainer: LinearLayout,
    activity: Activity,
    styles: ScaleFunction,
    channelName: String,
    guideChannels: List<EpgSourceChannel>,
    rateText: TextView,
    epgSource: RegisteredEpgSource,
    scope: CoroutineScope,
    channel: Channel,
    onDone: () -> Unit,
    dialog: Dialog,
) {
    // The 120 ms pause debounces typing: if the caller cancels this coroutine on the next
    // keystroke, it stops here, before any view changes.
    if (query.isNotEmpty()) delay(120)

    // Filtering may cover many guide channels, so it runs on Dispatchers.Default. Execution comes
    // back to the caller's dispatcher for the view updates.
    val (suggested, results) = withContext(Dispatchers.Default) {  searchResults(channelName,
        guideChannels, query) }

    // The container is cleared only once results are ready, so the old rows stay visible during
    // the delay and the filtering.
    resultsContainer.removeAllViews()

    if (suggested.isNotEmpty()) {
        EpgAssignDialogs.addSectionHeader(activity, resultsContainer, styles, "Suggested matches for $channelName")
        for (match in suggested) {
            resultsContainer.addView(
                EpgAssignDialogs.createGuideRow(
                    activity, styles, "★  ${match.name}",
                    match.id, true
                ) {
                   // channelName is passed as epgName, so the toast names this channel.
                   LaunchEpgLink( 0,scope, activity, channel,
                       match, epgSource, channelName, onDone, dialog
                   ).invoke()
                }
            )
        }
    }

    if (results.isNotEmpty()) {
        val header = when {
            // With an empty query the results are the first 80 guide channels, yet the header
            // counts all of them: "All guide channels (250)" sits above 80 rows.
            query.isEmpty() -> "All guide channels (${guideChannels.size})"
            else            -> "Search results (${results.size})"
        }
        EpgAssignDialogs.addSectionHeader(activity, resultsContainer, styles, header)
        for (match in results) {
            resultsContainer.addView(
                EpgAssignDialogs.createGuideRow(
                    activity, styles, match.name,
                    match.id, false,
                ) {
                    LaunchEpgLink(1,scope, activity, channel,
                        match, epgSource, channelName, onDone, dialog
                    ).invoke()
                }
            )
        }
    }

    // The cases are checked in order, so an empty guide list wins even though results is empty
    // too. 100 results of 500 give "Showing 100 of 500 channels in" followed by the source name.
    rateText.text = when {
        guideChannels.isEmpty() -> "No guide channels loaded yet."
        results.isEmpty() -> "No matches for '$query'. Try another search or switch EPG source."
        else -> "Showing ${results.size} of ${guideChannels.size} channels in " +
                epgSource.name
    }
}

/**
 * The suggestions and the rows for [query]. Suggestions are only made for an empty query: up to
 * 10 guide channels whose normalised name equals or contains the channel's, or is contained in it.
 * An empty query lists the first 80 guide channels; otherwise up to 100 whose name or id contains
 * the query.
 */
internal fun searchResults(
    channelName: String,
    guideChannels: List<EpgSourceChannel>,
    query: String,
): Pair<List<EpgSourceChannel>, List<EpgSourceChannel>> {
    val normalized = EpgAssignDialogs.normalizeChannelName(channelName)
    // Suggestions need a normalised name of at least two characters, so a one-letter name gets
    // none. Entries with an empty normalised name are skipped, since every string contains the
    // empty string.
    val suggested = if (query.isEmpty() && normalized.length >= 2) {
        guideChannels.filter { entry ->
            val name = EpgAssignDialogs.normalizeChannelName(entry.name)
            name.isNotEmpty() && (name == normalized || name.contains(normalized) || normalized.contains(name))
        }.take(10)
    } else emptyList()
    val results = if (query.isEmpty()) guideChannels.take(80)
    else guideChannels.filter { it.name.contains(query, true) || it.id.contains(query, true) }.take(100)
    return suggested to results
}
