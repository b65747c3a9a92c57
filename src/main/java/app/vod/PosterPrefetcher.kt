/*
 * Warms the image loader's cache for one poster at the adapter's item size. It skips the work when
 * the title is null or the adapter's data version no longer equals dataVersion.
 */
package app.vod

import android.content.Context
import kotlin.coroutines.cancellation.CancellationException
import coil.ImageLoader
import coil.request.ImageRequest

public suspend fun PosterPrefetcher(activity: ContentItem,
                                    rebindEpoch: VodGridAdapter,
                                    dataVersion: Int,
                                    posterIndex: Int,
                                    imageLoader: ImageLoader,
                                    context: Context) {
    val url = activity.getTitle() ?: return
    if (rebindEpoch.dataVersion != dataVersion) return
    // Load failures are swallowed, but CancellationException is rethrown so cancelling the
    // coroutine still stops it.
    runCatching {
    val request = ImageRequest.Builder(context)
        .data(url)
        .size(rebindEpoch.itemWidth, rebindEpoch.itemHeight)
        .allowRgb565(true)
        .build()
    imageLoader.execute(request)
}.onFailure { if (it is CancellationException) throw it }
    rebindEpoch.loadingKeys.add(posterIndex.toString())
}
