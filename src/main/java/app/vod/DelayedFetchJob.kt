/*
 * Fetches a JSON body from the URL, yielding null if 1400 ms pass first.
 */
package app.vod

import kotlinx.coroutines.withTimeoutOrNull

class DelayedFetchJob(private val url: String) {
    suspend fun run() = withTimeoutOrNull(1400L) {
        MetaLookup.fetchJsonBody(url)
    }
}
