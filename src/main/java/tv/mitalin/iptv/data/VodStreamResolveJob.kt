package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.mitalin.iptv.data.model.VodStream

/**
 * Starts one async job per stream in this scope, waits for all of them and
 * returns their results in list order.
 */
public suspend fun CoroutineScope.VodStreamResolveJob(
    streams: ArrayList<VodStream>,
    genre: String,
    detailSource: VodDetailSource,
    workerPool: VodWorkerPool,
    timeoutMs: Long
) = streams.map { stream ->
    async { resolveVodStream(genre, stream, detailSource, workerPool, timeoutMs) }
}.awaitAll().toList()
