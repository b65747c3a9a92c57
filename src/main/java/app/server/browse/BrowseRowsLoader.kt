/*
 * Builds the library browse rows off the main thread, stores them on the activity, then merges the
 * continue-watching rows into them. The constructor only carries its inputs through unchanged to
 * LibraryRowsBuilder and ContinueWatchingLoader.
 */
package app.server.browse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Rebuilds the server browse rows for the supplied data and refreshes the continue-watching section.
 */
class BrowseRowsLoader(
    private val activity: ServersBrowseActivity,
    private val libraries: List<ServerLibrarySection>,
    private val postersByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val backdropsByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val logosByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val plotByServerTitle: HashMap<String, String>,
    private val disableLatest: Boolean,
    private val layoutStore: AddonLayoutStore,
    private val continueWatchingRows: ArrayList<ServersBrowseActivity.ServerContinueWatchingRow>,
    private val validContinueWatchingProviders: HashSet<String>,
) {

    suspend fun load() {
        // browseRows is assigned after withContext returns, back on the caller's dispatcher, and
        // before the continue-watching step, so that step receives the freshly built rows.
        activity.browseRows = withContext(Dispatchers.IO) {
            LibraryRowsBuilder(activity, libraries, postersByServer, backdropsByServer, logosByServer, plotByServerTitle, disableLatest).build()
        }
        ContinueWatchingLoader.applyContinueWatchingRows(layoutStore, continueWatchingRows, activity, validContinueWatchingProviders, activity.browseRows)
    }
}
