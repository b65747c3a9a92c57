/*
 * Reacts to the outcome of a Coil image request on the series detail screen by choosing whether
 * the logo image or the text title is shown.
 */
package app.vod

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.util.DisplayHelper

class SeriesDetailImageListener(private val activity: SeriesDetailActivity) : ImageRequest.Listener {
    override fun onCancel(request: ImageRequest) {}
    override fun onError(request: ImageRequest, result: ErrorResult) {
        // On failure the drawable is also cleared, so no earlier logo stays attached to the hidden
        // view.
        activity.imageLogo.setImageDrawable(null)
        activity.imageLogo.visibility = View.GONE
        activity.textTitle.visibility = View.VISIBLE
    }
    override fun onStart(request: ImageRequest) {}
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // The text title is kept only for a touch device in portrait with useLogoTitle set. Every
        // other success, including useLogoTitle false, shows the logo.
        val isPortrait = activity.useLogoTitle &&
            DisplayHelper.isTouchDevice(activity) &&
            DisplayHelper.isPortrait(activity)

        if (isPortrait) {
            // Phone portrait: show text header instead of logo
            activity.imageLogo.visibility = View.GONE
            activity.textTitle.visibility = View.VISIBLE
        } else {
            // Logo loaded and will be shown
            activity.imageLogo.visibility = View.VISIBLE
            activity.textTitle.visibility = View.GONE
        }
    }
}
