/*
 * Sizes a Coil image request to a 16:9 box 80% as wide as the screen, scaled to fill it.
 */
package app.vod

import coil.request.ImageRequest
import coil.size.Scale
import tv.mitalin.iptv.ui.vod.SeriesBrowseActivity

class BackdropRequestConfigurer(private val activity: SeriesBrowseActivity) : Function1<ImageRequest.Builder, Unit> {
    override fun invoke(request: ImageRequest.Builder) {
        val width = (activity.resources.displayMetrics.widthPixels * 0.8f).toInt()
        // A 1920 px screen gives 1536 × 864.
        val height = width * 9 / 16
        request.size(width, height)
        request.scale(Scale.FILL)
    }
}
