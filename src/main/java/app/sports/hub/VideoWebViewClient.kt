/*
 * Keeps the embedded video page in place. Main-frame navigations launch SportsYouTube.appIntent
 * for the activity's videoId instead of loading, and main-frame load errors show a toast that
 * points to the YouTube option.
 */
package app.sports.hub

import tv.mitalin.iptv.data.sports.SportsYouTube
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import tv.mitalin.iptv.ui.sports.SportsVideoActivity

class VideoWebViewClient(
    val activity: SportsVideoActivity,
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest,
    ): Boolean {
        // Subframe requests return false, so the WebView loads them itself.
        if (!request.isForMainFrame) return false
        // Main-frame navigation opens SportsYouTube.appIntent(videoId), and returning true stops the
        // WebView loading the URL itself.
        activity.startActivity(SportsYouTube.appIntent(activity.videoId))
        return true
    }

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Errors in subframes are ignored; only a failed main-frame load shows the toast.
        if (!request.isForMainFrame) return
        Toast
            .makeText(
                activity,
                "Embedded playback unavailable. Choose Open in YouTube.",
                Toast.LENGTH_LONG,
            ).show()
    }
}
