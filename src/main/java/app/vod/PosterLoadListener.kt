/*
 * Listens to poster image loading on the VOD detail screen and switches between showing the logo
 * image and the text title.
 */
package app.vod

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.vod.VodDetailActivity
import tv.mitalin.iptv.util.DisplayHelper

internal class PosterLoadListener(
    private val activity: VodDetailActivity,
) : ImageRequest.Listener {
    override fun onStart(request: ImageRequest) = Unit

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        // The text title replaces the logo only when the activity has poster art on a
        // non-television device in portrait orientation; otherwise the logo stays visible.
        val shouldShowTextTitle = activity.hasPosterArt &&
            DisplayHelper.isNotTelevision(activity) &&
            DisplayHelper.isPortrait(activity)
        activity.imageLogo.visibility = if (shouldShowTextTitle) View.GONE else View.VISIBLE
        activity.textTitle.visibility = if (shouldShowTextTitle) View.VISIBLE else View.GONE
    }

    override fun onError(request: ImageRequest, result: ErrorResult) {
        // On failure the logo drawable is cleared and hidden, so the text title always stands in.
        activity.imageLogo.setImageDrawable(null)
        activity.imageLogo.visibility = View.GONE
        activity.textTitle.visibility = View.VISIBLE
    }

    override fun onCancel(request: ImageRequest) = Unit
}
