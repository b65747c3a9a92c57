package tv.mitalin.iptv.data

import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import app.vod.MetaLookup

/** Fetches the detail with a timeout and keeps the stream only if the
 *  provider genre matches. */
suspend fun checkVodGenre(
    text: String,
    stream: VodStream,
    sourceRepository: ItemCacheRepository,
    playlist: XtreamClient,
    timestampMs: Long,
): VodStream? {
    // If the lookup takes longer than 2.2 s, detail is null and a null genre is passed to the
    // match.
    val detail: VodDetail? = withTimeoutOrNull(2_200L) {
        sourceRepository.getVodDetail(stream.streamId, playlist, timestampMs)
    }
    return if (MetaLookup.genreMatches(detail?.genre, text)) stream else null
}
