/*
 * Shows one sports video in an embedded YouTube player whose whole layout is built in code: a
 * title, a two-button control row, a notice, and a bordered frame that holds a WebView. onCreate
 * normalises the video id and checks the parental policy, and finishes early if either fails.
 * onResume repeats the policy check. The lifecycle methods share webView and playerUnloaded:
 * outside multi-window mode, onPause blanks the page and sets the flag, and onResume reloads the
 * embed URL. Fullscreen state lives in fullscreenView and customViewCallback, and exitFullscreen
 * clears it from both Back and onDestroy.
 */
package tv.mitalin.iptv.ui.sports

import app.sports.hub.ButtonFocusBackgroundListener
import app.sports.hub.SportsVideoCommand
import app.sports.hub.VideoChromeClient
import app.sports.hub.VideoWebViewClient
import app.remote.FocusChangeDispatcher
import app.ui.KeyHandler
import android.app.UiModeManager
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import app.host.HostActivity
import java.util.Locale
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.sports.SportsYouTube
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Reads EXTRA_VIDEO_ID and EXTRA_TITLE from its intent.
 */
class SportsVideoActivity : HostActivity() {
    /**
     * This is assigned only after the id and policy checks pass. exitFullscreen touches it only
     * when fullscreenView is non-null, so the early finish path in onCreate never reaches it
     * unassigned.
     */
    lateinit var root: FrameLayout
    var webView: WebView? = null
    var fullscreenView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Stays empty until onCreate fills it. onResume reuses it to rebuild the embed URL.
     */
    var videoId: String = ""
    /**
     * Set by onPause when it blanks the page, and consumed by onResume so the reload happens once
     * per unload.
     */
    private var playerUnloaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra and a null result from SportsYouTube.videoId both end up as an empty
        // string, which the check below treats as having no video.
        videoId = SportsYouTube.videoId(intent.getStringExtra(EXTRA_VIDEO_ID).orEmpty()).orEmpty()
        // Finishes before any view is built, so nothing below runs for a rejected video.
        if (videoId.isEmpty() || !isPlaybackAllowed()) {
            finish()
            return
        }
        root = FrameLayout(this).apply { setBackgroundColor(Color.rgb(9, 13, 22)) }
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dpToPx(20), dpToPx(14), dpToPx(20), dpToPx(14))
        }
        val title = intent.getStringExtra(EXTRA_TITLE) ?: "Highlights"
        content.addView(TextView(this).apply {
            text = title
            textSize = 20f
            setTextColor(Color.WHITE)
            setPadding(0, dpToPx(4), 0, dpToPx(4))
            typeface = Typeface.DEFAULT_BOLD
        })
        val controls = LinearLayout(this).apply {
            setPadding(0, dpToPx(4), 0, dpToPx(6))
        }
        val openButton = createButton(this, "Open in YouTube", true, SportsVideoCommand(this, 1))
        val backButton = createButton(this, "Back", false, SportsVideoCommand(this, 0))
        controls.addView(openButton)
        controls.addView(backButton)
        content.addView(controls)
        // Pointing left from the first button and right from the last button back at themselves
        // keeps D-pad focus from leaving the row sideways.
        openButton.nextFocusLeftId = openButton.id
        backButton.nextFocusRightId = backButton.id
        content.addView(TextView(this).apply {
            text = "YouTube player. For your signed-in account and YouTube Premium benefits, open YouTube. Embedded playback may show ads."
            textSize = 12f
            setTextColor(Color.rgb(148, 163, 184))
            setPadding(0, dpToPx(4), 0, dpToPx(4))
        })
        val playerFrame = FrameLayout(this).apply {
            background = GradientDrawable().apply {
                cornerRadius = dpToPx(10).toFloat()
                setColor(Color.BLACK)
                setStroke(dpToPx(1), Color.rgb(34, 46, 66))
            }
            setPadding(dpToPx(2), dpToPx(2), dpToPx(2), dpToPx(2))
        }
        // A height of 0 with weight 1 gives the player frame all the vertical space left after the
        // title, the control row and the notice.
        content.addView(playerFrame, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f
        ))
        root.addView(
            content,
            FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(root)

        // If creating, configuring or loading the WebView throws, the catch puts a text message in
        // the player frame instead. The Open in YouTube button stays usable either way.
        try {
            val nextWebView = WebView(this).apply {
                // A generated id is required because the focus links below refer to the WebView by
                // id.
                id = View.generateViewId()
                setBackgroundColor(Color.BLACK)
                isFocusable = true
                isFocusableInTouchMode = true
                isClickable = true
                onFocusChangeListener = FocusChangeDispatcher(playerFrame, 11, this@SportsVideoActivity)
                setOnKeyListener(KeyHandler(6))
            }
            webView = nextWebView
            // Up/down moves between the player and the control row.
            openButton.nextFocusDownId = nextWebView.id
            backButton.nextFocusDownId = nextWebView.id
            // Up from either button points back at the same button, so focus cannot climb above
            // the control row.
            openButton.nextFocusUpId = openButton.id
            backButton.nextFocusUpId = backButton.id
            nextWebView.nextFocusUpId = openButton.id
            nextWebView.settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                allowFileAccess = false
                allowContentAccess = false
                mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
                // Requiring a user gesture matches autoplay=0 in the embed URL, so playback starts
                // only when the user presses play.
                mediaPlaybackRequiresUserGesture = true
                setSupportMultipleWindows(false)
            }
            nextWebView.webViewClient = VideoWebViewClient(this)
            nextWebView.webChromeClient = VideoChromeClient(this)
            playerFrame.addView(
                nextWebView,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
            )
            // The Referer is built from the app's package name.
            nextWebView.loadUrl(
                "https://www.youtube-nocookie.com/embed/$videoId?playsinline=1&autoplay=0",
                mapOf("Referer" to "https://${packageName.lowercase(Locale.ROOT)}/")
            )
        } catch (_: Exception) {
            // Reached only through the catch, so the frame shows either the player or this
            // message.
            playerFrame.addView(TextView(this).apply {
                text = "Embedded playback is unavailable on this device. Choose Open in YouTube."
                textSize = 14f
                setTextColor(Color.WHITE)
                setPadding(0, dpToPx(4), 0, dpToPx(4))
            })
        }

        // On TV devices, start focus on the Open button.
        val modeManager = getSystemService(UI_MODE_SERVICE) as? UiModeManager
        // Any one of the three checks is enough to move the initial focus to the Open button.
        if (modeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature("android.hardware.type.television")
        ) openButton.requestFocus()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Content insets are reapplied only on devices that DisplayHelper reports as non-TV.
        if (DisplayHelper.isNotTelevision(this)) DisplayHelper.applyContentInsets(this, true)
    }

    /**
     * Both fields are cleared before onCustomViewHidden runs, so a nested call made from inside
     * that callback finds nothing left to remove. It does nothing when no fullscreen view is
     * showing.
     */
    fun exitFullscreen() {
        fullscreenView?.let { root.removeView(it) }
        fullscreenView = null
        val callback = customViewCallback
        customViewCallback = null
        callback?.onCustomViewHidden()
    }

    override fun onBackPressed() {
        // Back first leaves fullscreen and only closes the screen when no fullscreen view is
        // shown.
        if (fullscreenView != null) exitFullscreen() else super.onBackPressed()
    }

    override fun onResume() {
        super.onResume()
        if (!isPlaybackAllowed()) {
            finish()
            return
        }
        webView?.onResume()
        // The player is reloaded only after onPause has unloaded it and the activity is not
        // finishing. In multi-window mode the page is never blanked, so it just resumes.
        if (playerUnloaded && !isFinishing) {
            playerUnloaded = false
            webView?.loadUrl(
                "https://www.youtube-nocookie.com/embed/$videoId?playsinline=1&autoplay=0",
                mapOf("Referer" to "https://${packageName.lowercase(Locale.ROOT)}/")
            )
        }
    }

    override fun onPause() {
        // Outside multi-window mode the player is unloaded when leaving.
        if (!isInMultiWindowMode) {
            webView?.loadUrl("about:blank")
            playerUnloaded = true
            webView?.onPause()
        }
        super.onPause()
    }

    override fun onStop() {
        // Blanks the page again on stop outside multi-window mode, without touching
        // playerUnloaded.
        if (!isInMultiWindowMode) webView?.loadUrl("about:blank")
        super.onStop()
    }

    override fun onRestart() {
        super.onRestart()
        // Returning from a stop outside multi-window mode closes the screen. As a result,
        // onResume's reload path only runs after a pause that had no stop.
        if (!isInMultiWindowMode) finish()
    }

    override fun onDestroy() {
        // Fullscreen is left first. The WebView is then detached from its parent before destroy,
        // and the field is nulled so later calls through webView do nothing.
        exitFullscreen()
        webView?.let { (it.parent as? ViewGroup)?.removeView(it) }
        webView?.destroy()
        webView = null
        super.onDestroy()
    }

    /**
     * Playback needs all three conditions: the active policy's live flag, a passing rating check
     * with a null rating, and a policy that does not block external video.
     */
    fun isPlaybackAllowed(): Boolean {
        val parentalControl = ParentalControl(this)
        return parentalControl.activePolicy().live &&
            parentalControl.isRatingAllowed(null) &&
            !parentalControl.activePolicy().blocksExternalVideo()
    }

    /**
     * Converts dp to pixels and truncates the result. At density 1.5, 14 dp gives 21 px; at
     * density 2.0 it gives 28 px.
     */
    fun dpToPx(value: Int): Int = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP,
        value.toFloat(),
        resources.displayMetrics
    ).toInt()

    /**
     * Each button starts with its unfocused background, and ButtonFocusBackgroundListener handles
     * focus changes. The 10 dp end margin spaces the buttons in the row.
     */
    fun createButton(
        activity: SportsVideoActivity,
        label: String,
        primary: Boolean,
        onClick: () -> Unit
    ): TextView = TextView(activity).apply {
        id = View.generateViewId()
        text = label
        textSize = 14f
        setTextColor(Color.WHITE)
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        isFocusable = true
        isClickable = true
        minHeight = activity.dpToPx(42)
        setPadding(activity.dpToPx(18), activity.dpToPx(9), activity.dpToPx(18), activity.dpToPx(9))
        background = createBackground(activity, false, primary)
        setOnFocusChangeListener(ButtonFocusBackgroundListener(primary, activity))
        setOnClickListener { onClick.invoke() }
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            marginEnd = activity.dpToPx(10)
        }
    }

    /**
     * Picks one of four fills from the focused and primary flags. A focused primary button gets
     * the bright blue fill. Focused buttons also get a 2 dp light-blue stroke instead of a 1 dp
     * dark one.
     */
    fun createBackground(
        activity: SportsVideoActivity,
        focused: Boolean,
        primary: Boolean
    ): GradientDrawable = GradientDrawable().apply {
        cornerRadius = activity.dpToPx(10).toFloat()
        setColor(
            when {
                focused && primary -> Color.rgb(34, 165, 225)
                focused -> Color.rgb(28, 41, 62)
                primary -> Color.rgb(18, 52, 74)
                else -> Color.rgb(19, 27, 43)
            }
        )
        setStroke(activity.dpToPx(if (focused) 2 else 1), if (focused) Color.rgb(56, 189, 248) else Color.rgb(42, 62, 88))
    }

    companion object {
        const val EXTRA_VIDEO_ID = "video_id"
        const val EXTRA_TITLE = "title"
    }
}
