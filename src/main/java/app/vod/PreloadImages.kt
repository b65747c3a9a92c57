/*
 * Warms the image loader for the first three rows of the grid. The loop stops once the adapter's
 * dataVersion differs from the value captured at start, so a data change drops the stale work.
 */
package app.vod

import android.content.Context
import coil.ImageLoader
import coil.request.ImageRequest
import kotlinx.coroutines.yield

internal class PreloadImages(
    private val adapter: VodGridAdapter,
    private val preloadKeys: List<ContentItem>,
    private val dataVersionAtStart: Int,
    private val imageLoader: ImageLoader,
    private val context: Context
) {

    suspend fun run() {
        // With spanCount 4 this allows 12 items, and a shorter key list lowers that cap.
        val limit = adapter.spanCount * 3
        val preloadCount = minOf(limit, preloadKeys.size)

        for (index in 0 until preloadCount) {
            if (adapter.dataVersion != dataVersionAtStart) break
            val url = preloadKeys[index].title
            if (url == null) continue

            // Records the row index as a string: index 5 with spanCount 4 gives "1".
            adapter.loadingKeys.add((index / adapter.spanCount).toString())

            try {
                val request = ImageRequest.Builder(context)
                    .data(url)
                    .size(adapter.itemWidth, adapter.itemHeight)
                    .allowRgb565(true)
                    .build()
                // Errors are caught so one failed image does not end the loop.
                imageLoader.execute(request)
            } catch (exception: Throwable) {
                // pre-load failure is non-fatal
            }

            // Give other coroutines a chance to run once per row
            if (index % adapter.spanCount == 0) {
                yield()
            }
        }
    }
}
