/*
 * Builds a VodDetailLoader on the IO dispatcher and returns its non-null VodDetail; any exception
 * from load() reaches the caller.
 */
package app.vod

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.model.VodDetail
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

/**
 * Loads a single VOD stream via [VodDetailLoader] on the IO dispatcher.
 */
suspend fun VodBrowseActivity.fetchVodStream(
    source: XtreamClient?,
    playlistId: Long,
    categoryId: Int,
    categoryName: String,
    vodStreamUrl: String,
    item: VodStream?
): VodDetail = withContext(Dispatchers.IO) {
    // The constructor order differs from this function's parameters: item comes third and
    // catalogueManager fifth, so recheck positions when editing.
    VodDetailLoader(
        playlistId,
        categoryId,
        item,
        categoryName,
        catalogueManager,
        vodStreamUrl,
        source
    ).load()
}
