package app.organiser

import android.widget.ListView
import android.widget.TextView
import android.widget.ArrayAdapter
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity

/**
 * Runs a source search after a short pause and shows the matches in the list.
 */
class SearchResultsLoader(resultsRef: ObjectRef<List<SearchMatch>>, listView: ListView, activity: ChannelOrganiserActivity, statusView: TextView, sources: List<*>, query: String) : suspend (CoroutineScope) -> Unit {
    private val activity: ChannelOrganiserActivity
    private val listView: ListView
    private val query: String
    private val resultsRef: ObjectRef<List<SearchMatch>>
    private val sources: List<*>
    private val statusView: TextView

    init {
        this.resultsRef = resultsRef
        this.listView = listView
        this.activity = activity
        this.statusView = statusView
        this.sources = sources
        this.query = query
    }

    override suspend fun invoke(scope: CoroutineScope) {
        // Brief pause before running the search
        delay(150L)
        // The search runs on the Default pool; the view updates below resume on the caller's
        // context, which must be the main thread.
        val results = withContext(Dispatchers.Default, SourceSearch(sources, query))
        // Set before the adapter so list positions map onto the same matches.
        resultsRef.element = results
        val lines = results.map { match -> "${match.title}\n${match.detail}" }
        listView.adapter = ArrayAdapter(activity, android.R.layout.simple_list_item_1, lines)
        // The hint appears only at exactly 100 results, when more matches may exist.
        statusView.text = if (results.isEmpty()) "No matches. Try another source or search."
        else "${results.size} results" + (if (results.size == 100) " (refine search for more)" else "")
    }
}

/** One guide channel found by a source search: its id, and the two lines the list shows. */
data class SearchMatch(val id: String, val title: String, val detail: String)

/** Finds up to 100 guide channels of [sources] whose name or id contains [query], ignoring case. */
class SourceSearch(private val sources: List<*>, private val query: String) : suspend (CoroutineScope) -> List<SearchMatch> {
    override suspend fun invoke(scope: CoroutineScope): List<SearchMatch> =
        sources.filterIsInstance<XmltvChannel>()
            .filter { it.name.contains(query, true) || it.tvgId.contains(query, true) }
            .take(100)
            .map { SearchMatch(it.tvgId, it.name, it.tvgId) }
}
