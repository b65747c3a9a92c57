/*
 * Handles the result of a preview logo image request for the VOD browse screen. Both outcomes
 * first cancel the activity's pending preview task on its main handler. A failure blocklists the
 * content key and falls back to the text title. A success shows the logo and hides the title.
 */
package app.vod

import android.view.View
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.vod.VodBrowseActivity

class PreviewRequestListener(
    val previewActivity: VodBrowseActivity,
    val contentKey: String
) : ImageRequest.Listener {

    override fun onError(request: ImageRequest, result: ErrorResult) {
        previewActivity.previewTask?.let { previewActivity.mainHandler.removeCallbacks(it) }
        // The key is trimmed, and a blank key is never added to the shared blocklist.
        contentKey.trim().takeIf { it.isNotEmpty() }?.let {
            MetaLookup.logoBlocklist.add(it)
        }
        previewActivity.imagePreviewLogo.setImageDrawable(null)
        previewActivity.imagePreviewLogo.visibility = View.GONE
        previewActivity.textPreviewTitle.visibility = View.VISIBLE
    }

    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
        previewActivity.previewTask?.let { previewActivity.mainHandler.removeCallbacks(it) }
        previewActivity.imagePreviewLogo.visibility = View.VISIBLE
        previewActivity.textPreviewTitle.visibility = View.GONE
    }
}
