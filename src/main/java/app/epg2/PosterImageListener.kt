/*
 * Tracks whether a row's logo loaded, and after a failed load it may retry with the poster URL.
 */
package app.epg2

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

class PosterImageListener(
    private val rowHolder: EpgChannelViewHolder,
    private val posterUrl: String?,
    private val fallbackUrl: String?,
) : ImageRequest.Listener {
    override fun onCancel(request: ImageRequest) = Unit

    override fun onError(request: ImageRequest, result: ErrorResult) {
        // The flag is cleared on every error, even when no retry follows.
        rowHolder.imageCached = false
        val poster = posterUrl
        if (poster.isNullOrBlank()) return
        if (poster == fallbackUrl) return
        // The retry happens only when the poster is not blank, differs from the fallback, and the
        // holder's title still equals the fallback URL.
        if (rowHolder.title == fallbackUrl) {
            rowHolder.loadLogo(poster, null)
        }
    }

    override fun onStart(request: ImageRequest) = Unit

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        rowHolder.imageCached = true
    }
}
