/*
 * Loads the detail of one VOD stream by running VodDetailResolver on the IO dispatcher while it
 * holds the repository's lock. Loads that share the same repository therefore resolve one at a
 * time. The resolver gets the stream's vod id, its name as title and its poster as fallback
 * thumbnail, along with the repository's DAO and the client.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import vod.VodDetailResolver

class VodDetailLoader(
    private val repository: VodDetailRepository,
    private val client: XtreamClient,
    private val streamId: Long,
    private val vodStream: VodStream,
) : suspend (CoroutineScope) -> VodDetail? {
    override suspend fun invoke(scope: CoroutineScope): VodDetail? {
        repository.lock.withLock {
            val dao = repository.dao
            val vodId = vodStream.vodId
            val title = vodStream.name
            val fallbackThumb = vodStream.posterUrl
            return withContext(Dispatchers.IO) {
                VodDetailResolver(
                    streamId = streamId,
                    vodId = vodId,
                    vodStream = vodStream,
                    title = title,
                    dao = dao,
                    fallbackThumb = fallbackThumb,
                    client = client,
                ).resolve()
            }
        }
    }
}
