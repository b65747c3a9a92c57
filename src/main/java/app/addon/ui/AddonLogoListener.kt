package app.addon.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

/** Logo-load listener: falls back to the plain text title when the logo fails to load. */
class AddonLogoListener(
    val activity: AddonStreamsActivity,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) {}
    override fun onCancel(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
    /**
     * Only errors act here: the logo is hidden and the text title shown. Start, cancel and success
     * leave visibility untouched.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        activity.imageLogo.visibility = View.GONE
        activity.textTitle.visibility = View.VISIBLE
    }
}
