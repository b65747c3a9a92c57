package app.organiser

import android.app.Activity
import android.app.Dialog
import android.widget.LinearLayout
import android.widget.TextView
import app.ui.UiStyles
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
    styles: UiStyles,
    channelName: String,
    guideChannels: List<GuideChannel>,
    rateText: TextView,
    epgSource: RegisteredEpgSource,
    scope: CoroutineScope,
    channel: Channel,
    onDone: () -> Unit,
    dialog: Dialog,
) {
    // An empty query runs at once, while a typed one waits 120 ms. If the caller's job is
    // cancelled during the wait, no search runs.
    if (query.isNotEmpty()) delay(120)

    // Matching runs off the main thread. Views are changed only after withContext returns to the
    // caller's context.
    val (suggested, results) = withContext(Dispatchers.Default) {  searchResults(channelName,
        guideChannels, query) }

    // Old rows are cleared first so sections never pile up across refreshes.
    resultsContainer.removeAllViews()

    if (suggested.isNotEmpty()) {
        EpgAssignDialogs.addSectionHeader(activity, resultsContainer, styles, "Suggested matches for $channelName")
        for (match in suggested) {
            resultsContainer.addView(
                EpgAssignDialogs.createChannelRow(
                    activity, styles, "★  ${match.name}",
                    match.guideId, suggested = true
                ) {
                   LaunchEpgLink( 0,scope, activity, channel,
                       match, epgSource, channelName, onDone, dialog
                   ).invoke()
                }
            )
        }
    }

    if (results.isNotEmpty()) {
        // With no query the header counts every guide channel, and with a query it counts the
        // matches.
        val header = when {
            query.isEmpty() -> "All guide channels (${guideChannels.size})"
            else            -> "Search results (${results.size})"
        }
        EpgAssignDialogs.addSectionHeader(activity, resultsContainer, styles, header)
        for (match in results) {
            resultsContainer.addView(
                EpgAssignDialogs.createChannelRow(
                    activity, styles, match.name,
                    match.guideId, suggested = false,
                ) {
                    LaunchEpgLink(1,scope, activity, channel,
                        match, epgSource, channelName, onDone, dialog
                    ).invoke()
                }
            )
        }
    }

    rateText.text = when {
        // This is checked first, so "No matches" appears only when guide channels exist.
        guideChannels.isEmpty() -> "No guide channels loaded yet."
        results.isEmpty() -> "No matches for '$query'. Try another search or switch EPG source."
        else -> "Showing ${results.size} of ${guideChannels.size} channels in " +
                epgSource.name
    }
}
