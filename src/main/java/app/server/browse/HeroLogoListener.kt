/*
 * Coil image request listener for the hero logo that acts only when the load fails.
 */
package app.server.browse

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.server.ServersBrowseActivity

/** Falls back to the text title when the hero logo fails to load. */
class HeroLogoListener(
        private val activity: ServersBrowseActivity,
    ) : ImageRequest.Listener {
        /**
         * Start, success and cancel are no-ops, so the logo and title visibility change here only
         * on error.
         */
        override fun onStart(request: ImageRequest) = Unit
        override fun onSuccess(request: ImageRequest, result: SuccessResult) = Unit
        override fun onCancel(request: ImageRequest) = Unit
        override fun onError(request: ImageRequest, result: ErrorResult) {
            activity.imageHeroLogo.visibility = View.GONE
            activity.textHeroTitle.visibility = View.VISIBLE
        }
    }
