/*
 * Reacts to the outcome of the detail screen's header image load by choosing whether the logo or
 * the title text is visible.
 */
package app.addon.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.util.DisplayHelper

/** Image listener that toggles between the logo image and the title text. */
class DetailImageListener(private val activity: AddonDetailActivity) : ImageRequest.Listener {
    /**
     * Start and cancel leave visibility unchanged.
     */
    override fun onStart(request: ImageRequest) = Unit
    override fun onCancel(request: ImageRequest) = Unit

    /**
     * On success the logo is shown, except on a non-TV portrait screen with the logo header on,
     * where the loaded logo stays hidden and the title shows.
     */
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        if (activity.useLogoHeader && DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)) {
            activity.imageLogo.visibility = View.GONE
            activity.textTitle.visibility = View.VISIBLE
        } else {
            activity.imageLogo.visibility = View.VISIBLE
            activity.textTitle.visibility = View.GONE
        }
    }

    /**
     * After a failed load, both branches hide the logo and show the title text.
     */
    override fun onError(request: ImageRequest, result: ErrorResult) {
        if (activity.useLogoHeader && DisplayHelper.isNotTelevision(activity) && DisplayHelper.isPortrait(activity)) {
            activity.imageLogo.visibility = View.GONE
            activity.textTitle.visibility = View.VISIBLE
        } else {
            activity.imageLogo.visibility = View.GONE
            activity.textTitle.visibility = View.VISIBLE
        }
    }
}
