/*
 * Coil listener for the player's logo image: when the load fails, the logo view is hidden and the
 * text title is shown in its place. Cancel, start and success need no action.
 */
package app.player

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.player.AddonPlayerActivity

class LogoImageListener(private val activity: AddonPlayerActivity) : ImageRequest.Listener {
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {
        activity.imageLogo.visibility = View.GONE
        activity.textTitle.visibility = View.VISIBLE
    }
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {}
}
