/*
 * Captures every input needed to rebuild the search result rows and, when invoked, builds them and
 * hands them to the results page. The programme keys are read at call time rather than at
 * construction, so each invocation sees the activity's latest key state.
 */
package app.search

import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchFilterApplier(
    private val onResults: ChannelListPage,
    private val activity: SearchActivity,
    private val groups: List<ChannelGroup>,
    private val channels: List<Channel>,
    private val programmes: List<Any>,
    private val channelProgrammes: Map<String, List<Any>>,
    private val catchupItems: List<Any>,
    private val includeLive: Boolean,
    private val includeMovies: Boolean,
    private val includeSeries: Boolean,
    private val filterOptions: EventDialog,
    private val selectedTypes: List<Any>,
    private val sortByName: Boolean,
) : Function0<Unit> {
    override fun invoke() {
        // Converting to a set collapses duplicate keys and freezes a snapshot for this build.
        val programmeKeys = activity.programmeKeyState.value.toSet()
        val result = SearchResultsLoader.buildResultRows(
            groups, channels, programmes, channelProgrammes, catchupItems,
            includeLive, includeMovies, includeSeries,
            filterOptions, activity, selectedTypes, sortByName, programmeKeys,
        )
        onResults.submit(result)
    }
}
