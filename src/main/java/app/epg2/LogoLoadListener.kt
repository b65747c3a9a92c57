package app.epg2

import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult

/**
 * Records on the holder whether its channel logo loaded. A result that arrives after the holder
 * moved to another logo is ignored.
 */
class LogoLoadListener(
    private val holder: EpgChannelViewHolder,
    private val label: String?,
    private val url: String,
) : ImageRequest.Listener {
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (holder.logoUrl == url) holder.imageCached = true
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (holder.logoUrl == url) holder.imageCached = false
    }
}
