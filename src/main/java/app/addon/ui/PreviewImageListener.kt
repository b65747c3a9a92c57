package app.addon.ui

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

/**
 * Coil listener that swaps the preview's logo <-> title text visibility
 * once the logo image resolves. On error the text title is shown instead.
 */
internal class PreviewImageListener(
    private val browseActivity: AddonsBrowseActivity,
) : ImageRequest.Listener {
    /**
     * Start and cancel leave the current visibility unchanged.
     */
    override fun onStart(request: ImageRequest) = Unit
    /**
     * Logo and title text are never both visible.
     */
    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        browseActivity.imagePreviewLogo.visibility = View.VISIBLE
        browseActivity.textPreviewTitle.visibility = View.GONE
    }
    override fun onError(request: ImageRequest, result: ErrorResult) {
        browseActivity.imagePreviewLogo.visibility = View.GONE
        browseActivity.textPreviewTitle.visibility = View.VISIBLE
    }
    override fun onCancel(request: ImageRequest) = Unit
}
