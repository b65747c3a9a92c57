/*
 * A Coil ImageRequest listener that handles a failed load by enqueuing one retry with a fallback
 * URL into the same ImageView. The retry shows the logo placeholder while loading and on error.
 * Its own listener has no fallback, so a failed fallback stops there.
 */
package app.ui

import app.kotlin.SupportUtils
import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils
import tv.mitalin.iptv.R

class FallbackImageListener(
    private val fallbackBaseUrl: String?,
    private val targetUrl: String?,
    private val view: ImageView
) : ImageRequest.Listener {

    override fun onStart(request: ImageRequest) = Unit

    override fun onCancel(request: ImageRequest) = Unit

    override fun onError(request: ImageRequest, result: ErrorResult) {
        val fallbackUrl = this.fallbackBaseUrl
        val failedUrl = this.targetUrl
        // No retry happens when there is no usable fallback, or when the URL that failed was
        // already the fallback; the second case is how the retry ends.
        if (fallbackUrl == null || fallbackUrl.isBlank() || failedUrl == fallbackUrl) {
            return
        }

        if (fallbackUrl != null && !fallbackUrl.isBlank()) {
            SupportUtils.getImageLoader(this.view.context).enqueue(ImageRequest.Builder(this.view.context)
                .data(fallbackUrl)
                .target(this.view)
                .apply {
                    crossfade(false)
                    placeholder(R.drawable.ic_logo_placeholder)
                    error(R.drawable.ic_logo_placeholder)
                    // The retry's listener has a null fallback, so its onError returns at the
                    // first check and cannot start a chain of retries.
                    listener(FallbackImageListener(null, fallbackUrl, this@FallbackImageListener.view))
                }
                .build()
            )
        } else {
            CoilUtils.dispose(this.view)
            this.view.setImageResource(R.drawable.ic_logo_placeholder)
        }
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
}
