/*
 * Wraps the static ServersBrowseActivity.buildLibraryRows call in an object so BrowseRowsLoader
 * can run it inside its IO context.
 */
package app.server.browse

import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/**
 * Builds the library browse rows for the supplied data via [ServersBrowseActivity.buildLibraryRows].
 */
class LibraryRowsBuilder(
    private val activity: ServersBrowseActivity,
    private val libraries: List<ServerLibrarySection>,
    private val postersByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val backdropsByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val logosByServer: LinkedHashMap<String, HashMap<String, String>>,
    private val plotByServerTitle: HashMap<String, String>,
    private val disableLatest: Boolean,
) {

    /**
     * Forwards every input unchanged; being suspend lets the caller run it under withContext,
     * though this method switches no dispatcher itself.
     */
    suspend fun build(): List<ServersBrowseActivity.ServerBrowseRow> {
        return ServersBrowseActivity.buildLibraryRows(activity, libraries, postersByServer, backdropsByServer, logosByServer, plotByServerTitle, disableLatest)
    }
}
