/*
 * Coil listener for a poster load on the player activity: on error it either retries with the
 * source's fallbackUrl through loadLogo, or clears pendingImageKey, sets isRecording and sizes
 * from the view's current drawable; on success it does the same clearing and sizes from the loaded
 * drawable. Each callback first checks that lastOverlayKey still matches, so a stale request
 * changes nothing.
 */
package app.player

import android.widget.ImageView
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import tv.mitalin.iptv.ui.player.PlayerActivity

class PosterLoadListener(
  private val activity: PlayerActivity,
  private val currentKey: String,
  private val source: LoadUrl,
  private val autoPlay: Boolean,
  private val posterView: ImageView,
  private val key: String,
) : ImageRequest.Listener {
  override fun onStart(request: ImageRequest) = Unit

  override fun onCancel(request: ImageRequest) = Unit

  override fun onError(request: ImageRequest, result: ErrorResult) {
    if (activity.lastOverlayKey != currentKey) return
    val fallback = source.fallbackUrl
    if (fallback != null) {
      activity.loadLogo(fallback, null, currentKey, autoPlay)
      return
    }
    activity.pendingImageKey = null
    activity.isRecording = true
    val drawable = posterView.drawable
    // A missing drawable or a non-positive size becomes 1, e.g. an intrinsic width of -1 gives 1.
    val width = drawable?.intrinsicWidth?.takeIf { it > 0 } ?: 1
    val height = drawable?.intrinsicHeight?.takeIf { it > 0 } ?: 1
    activity.applyImageSize(width, height)
  }

  override fun onSuccess(request: ImageRequest, result: SuccessResult) {
    if (activity.lastOverlayKey != key) return
    activity.pendingImageKey = null
    activity.isRecording = true
    activity.applyImageSize(result.drawable.intrinsicWidth, result.drawable.intrinsicHeight)
  }
}
