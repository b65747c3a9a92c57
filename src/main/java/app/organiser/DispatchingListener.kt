package app.organiser

import android.view.View
import android.widget.LinearLayout
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.AdViewProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.Timeline
import androidx.media3.common.TrackGroup
import androidx.media3.common.util.Consumer
import androidx.media3.exoplayer.hls.HlsInterstitialsAdsLoader
import androidx.media3.exoplayer.source.MediaLoadData
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.MediaSourceEventListener
import androidx.media3.exoplayer.source.ads.AdsMediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * One class serves three interfaces. What first, second and third must hold depends on the
 * interface method called, and a wrong type throws ClassCastException at the cast.
 */
class DispatchingListener(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val mode: Int,
) : OnApplyWindowInsetsListener, Consumer<Any?>, DefaultTrackSelector.TrackInfo.Factory {
    override fun accept(value: Any?) {
        // Mode is only consulted here. Any value other than 1 or 2 takes the event dispatcher
        // branch.
        when (mode) {
            1 -> {
                val timeline = third as Timeline?
                val listener = value as HlsInterstitialsAdsLoader.Listener?
                HlsInterstitialsAdsLoader.e(
                    first as AdsMediaSource?,
                    second,
                    timeline,
                    listener
                )
            }

            2 -> {
                val listener = value as HlsInterstitialsAdsLoader.Listener?
                HlsInterstitialsAdsLoader.a(first as MediaItem?, second, third as AdViewProvider?, listener)
            }

            else -> {
                val listener = value as MediaSourceEventListener?
                MediaSourceEventListener.EventDispatcher.d(
                    first as MediaSourceEventListener.EventDispatcher?,
                    second as MediaSource.MediaPeriodId?,
                    third as MediaLoadData?,
                    listener
                )
            }
        }
    }

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        // This path requires an activity and two LinearLayouts, whatever the mode is.
        val activity = first as ChannelOrganiserActivity
        val rootLayout = second as LinearLayout
        val toolbar = third as LinearLayout

        // 8 is WindowInsetsCompat.Type.ime(). 15 combines status bars, navigation bars, caption
        // bar and IME, so the padding also lifts content above the keyboard.
        val imeVisible = insets.isVisible(8)
        val barInsets = insets.getInsets(15)
        v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom)

        // Collapse the side panes while the keyboard is open on short screens
        val hideBars = if (imeVisible) {
            val density = activity.resources.displayMetrics.density
            // Density is floored at 1.0. For example, 1080 px at density 2.0 gives 540, which is
            // short, and 1920 px gives 960, which is tall.
            val scaleFactor = if (density < 1.0f) 1.0f else density
            val screenHeight = DisplayHelper.getScreenHeight(activity)
            val isTallScreen = (screenHeight / scaleFactor).toInt() >= 650
            !isTallScreen
        } else {
            false
        }
        rootLayout.visibility = if (hideBars) View.GONE else View.VISIBLE
        activity.playlistButton.visibility = if (hideBars) View.GONE else View.VISIBLE

        toolbar.visibility = if (hideBars) View.GONE else View.VISIBLE
        // The group button stays hidden outside group mode even when the bars are shown.
        val groupButtonVisible = !hideBars && activity.groupMode
        activity.groupButton.visibility =
            if (groupButtonVisible) View.VISIBLE else View.GONE

        // Insets are returned unconsumed, so child views still receive them.
        return insets
    }

    override fun create(
        rendererIndex: Int,
        trackGroup: TrackGroup?,
        formatSupport: IntArray?
    ): List<DefaultTrackSelector.TrackInfo?> {
        // The parameters come from first, and the two strings from second and third.
        return DefaultTrackSelector.f(
            first as DefaultTrackSelector.Parameters?,
            second as String?,
            third as String?,
            rendererIndex,
            trackGroup,
            formatSupport
        )
    }
}
