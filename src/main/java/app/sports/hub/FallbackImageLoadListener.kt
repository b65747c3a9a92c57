/*
 * Handles the outcome of a Coil image load. On success it hides the placeholder text and clears
 * its parent's background. On failure it reloads the image once from [target] through
 * SportsHubActivity.loadImageInto, passing along the same [retried] flag.
 */
package app.sports.hub

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class FallbackImageLoadListener(private val retried: Ref.BooleanRef, private val expected: String, private val target: String, private val image: ImageView, private val index: Int, private val title: TextView, private val placeholder: TextView) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    /**
     * No retry happens when the failed address already equals the fallback. The retry passes
     * [target] as both addresses, so a second failure stops here.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // Retry once with the fallback address
        if (!retried.element && expected != target) { retried.element = true; SportsHubActivity.loadImageInto(image, index, retried, target, title, target) }
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        placeholder.visibility = View.GONE
        (placeholder.parent as? View)?.background = null
    }
}
