/*
 * Shows WebView fullscreen video by adding the custom view over the activity's root at full size;
 * activity.exitFullscreen handles hiding it.
 */
package app.sports.hub

import android.view.View
import android.webkit.WebChromeClient
import android.widget.FrameLayout
import tv.mitalin.iptv.ui.sports.SportsVideoActivity

class VideoChromeClient(
    val activity: SportsVideoActivity,
) : WebChromeClient() {
    override fun onShowCustomView(
        view: View,
        callback: WebChromeClient.CustomViewCallback,
    ) {
        // A request that arrives while a fullscreen view is already set is declined at once
        // through its callback, so no second view is stacked.
        if (activity.fullscreenView != null) {
            callback.onCustomViewHidden()
            return
        }
        activity.fullscreenView = view
        activity.customViewCallback = callback
        activity.root.addView(
            view,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
    }

    override fun onHideCustomView() {
        activity.exitFullscreen()
    }
}
