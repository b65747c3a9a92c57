/*
 * Runs two lookups concurrently and returns them as a pair. The first is the detail fetched from
 * the client when none was passed in, and the second is a metadata lookup keyed by title. Either
 * side yields null on timeout, and coroutineScope waits for both.
 */
package app.vod

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.VodDetailInfo
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream

class ParallelLoadTask(
    private val detail: VodDetail?,
    private val source: XtreamClient?,
    private val index: Int,
    private val isSeries: Boolean,
    private val title: String?,
    private val rating: Int?,
    private val stream: VodStream?
) {
    suspend fun run() = coroutineScope {
        val typeDeferred = async {
            // Skips the fetch when a detail is already known or no client is given; otherwise a
            // fetch slower than 1400 ms gives null.
            if (detail != null) return@async null
            val src = source ?: return@async null
            @Suppress("UNCHECKED_CAST")
            return@async withTimeoutOrNull(1400L, FetchOrNullCoroutine(src, index, null) as suspend CoroutineScope.() -> VodDetailInfo?)
        }

        val tmdbJob = async {
            val metaDelay = if (isSeries) 550L else 1200L
            withTimeoutOrNull(metaDelay) {
                val synopsis = detail?.synopsis ?: stream?.synopsis
                // A synopsis that is null or blank in both the detail and the stream is reported
                // to the lookup as missing.
                val synopsisMissing = synopsis == null || synopsis.isBlank()
                MetaLookup.resolveMetaDetail("movie", title.orEmpty(), rating, synopsisMissing)
            }
        }

        return@coroutineScope Pair(
            typeDeferred.await(),
            tmdbJob.await()
        )
    }
}
