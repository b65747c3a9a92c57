package app.ui

import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.addon.ui.KeyEventListener
import app.host.HostActivity
import kotlinx.coroutines.launch
import tv.mitalin.iptv.util.AppUpdater
import tv.mitalin.iptv.util.BannerState
import tv.mitalin.iptv.util.DisplayHelper

/**
 * The update banner at the top of a screen: a bar in [container] that names the offered version,
 * fills with the download progress and holds the "Update", "What's new" and "Ignore" buttons.
 * It follows AppUpdater's state while the screen is started. [onVisibilityChanged] is told when
 * the bar shows or hides; [focusLostCallback] gets the view that focus should return to when it
 * leaves the banner.
 */
class UpdateBanner(
    val activity: HostActivity,
    val container: ViewGroup,
    val onVisibilityChanged: (Boolean) -> Unit,
    val focusLostCallback: (View?) -> Unit,
) {
    val isTouchDevice: Boolean = DisplayHelper.isTouchDevice(activity)

    /** The last banner state bound to the views. */
    var info: BannerState? = null

    /** The download progress the bar shows, animated towards the state's progress. */
    var progress: Float = 0f
    var progressAnimator: ValueAnimator? = null
    var installDialog: Dialog? = null

    /** Set by a BACK press on a banner button; the matching release returns focus. */
    var isShowing: Boolean = false

    /** The view that had focus before it moved into the banner. */
    var pendingFocus: View? = null

    /** Where focus goes when the banner hides while it holds focus. */
    val anchorView: View? get() = pendingFocus

    val progressBar = GradientProgressLayout(this, activity)
    val titleView = TextView(activity)
    val statusView = TextView(activity)
    val updateButton = createTextButton("Update", primary = true) { AppUpdater.startDownload(activity, RefreshCallbackLambda(this, 0)) }
    val notesButton = createTextButton("What's new", primary = false) {}
    val ignoreButton = createTextButton("Ignore", primary = false) {}

    init {
        notesButton.setOnClickListener(UpdateDialogClickListener(this, 0))
        ignoreButton.setOnClickListener(UpdateDialogClickListener(this, 2))
        progressBar.orientation = LinearLayout.HORIZONTAL
        progressBar.gravity = Gravity.CENTER_VERTICAL
        progressBar.setPadding(dp(24), dp(8), dp(24), dp(8))
        titleView.apply {
            textSize = 15f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
        }
        statusView.apply {
            textSize = 13f
            setTextColor(Color.parseColor("#B0BEC5"))
        }
        val texts = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
        texts.addView(titleView)
        texts.addView(statusView)
        progressBar.addView(texts, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        for (button in listOf(updateButton, notesButton, ignoreButton)) {
            button.setOnKeyListener(KeyEventListener(3, this))
            progressBar.addView(button, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(36)).also { it.marginStart = dp(10) })
        }
        progressBar.visibility = View.GONE
        container.addView(progressBar, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        // Focus entering the banner from the screen remembers where it came from.
        progressBar.viewTreeObserver.addOnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (newFocus != null && isInside(newFocus) && oldFocus != null && !isInside(oldFocus)) pendingFocus = oldFocus
        }
        activity.lifecycle.addObserver(ScreenLifecycleObserver(0, this))
        activity.lifecycleScope.launch { lifecycleCollectCoroutine(this@UpdateBanner) }
    }

    fun dp(value: Int): Int = DisplayHelper.dpToPx(activity, value)

    /** A focusable text button; the primary one is filled, the others outlined. */
    fun createTextButton(label: String, primary: Boolean, onClick: () -> Unit): TextView =
        TextView(activity).apply {
            text = label
            textSize = 14f
            gravity = Gravity.CENTER
            isFocusable = true
            isClickable = true
            setPadding(dp(16), 0, dp(16), 0)
            setTextColor(if (primary) Color.parseColor("#0B1220") else Color.WHITE)
            val fill = if (primary) Color.parseColor("#00E5FF") else Color.TRANSPARENT
            background = GradientDrawable().apply {
                cornerRadius = dp(8).toFloat()
                setColor(fill)
                setStroke(dp(1), Color.parseColor("#6600E5FF"))
            }
            setOnFocusChangeListener { view, hasFocus ->
                (view.background as GradientDrawable).setStroke(dp(if (hasFocus) 2 else 1), if (hasFocus) Color.WHITE else Color.parseColor("#6600E5FF"))
            }
            setOnClickListener { onClick() }
        }

    /** The buttons that can take focus, left to right. */
    fun getFocusableButtons(): List<View> =
        listOf(updateButton, notesButton, ignoreButton).filter { it.visibility == View.VISIBLE && it.isEnabled }

    fun isFocusInside(): Boolean = progressBar.hasFocus()

    private fun isInside(view: View): Boolean {
        var v: View? = view
        while (v != null) {
            if (v === progressBar) return true
            v = v.parent as? View
        }
        return false
    }

    /** Shows [state] in the banner: hidden without an offered update, else version, status and progress. */
    fun bindUpdateInfo(state: BannerState) {
        val update = state.update
        val show = state.showBanner && update != null
        if (!show) {
            if (progressBar.visibility == View.VISIBLE) {
                if (isFocusInside()) focusLostCallback(anchorView)
                progressBar.visibility = View.GONE
                onVisibilityChanged(false)
            }
            return
        }
        titleView.text = "Update available: v${update!!.serverVersionName}"
        val percent = ((state.downloadProgress ?: 0f) * 100).toInt()
        statusView.text = when {
            state.isDownloading -> "Downloading… $percent%"
            state.awaitingUnknownSourcesPermission -> "Allow installing apps from this source, then press Install"
            state.errorMessage != null -> state.errorMessage
            else -> "Installed: v${update.installedVersionName}"
        }
        val downloaded = state.downloadedApkFile?.exists() == true
        updateButton.text = if (downloaded) "Install" else "Update"
        updateButton.isEnabled = !state.isDownloading
        updateButton.alpha = if (state.isDownloading) 0.5f else 1f
        val target = if (downloaded) 1f else state.downloadProgress ?: 0f
        if (target != progress) {
            progressAnimator?.cancel()
            progressAnimator = ValueAnimator.ofFloat(progress, target).apply {
                duration = 300L
                addUpdateListener(AnimationUpdateListener(0, this@UpdateBanner))
                start()
            }
        }
        if (progressBar.visibility != View.VISIBLE) {
            progressBar.visibility = View.VISIBLE
            onVisibilityChanged(true)
        }
    }

    companion object {
        /** Binds AppUpdater's current state again, after the installer was started or refused. */
        fun refresh(banner: UpdateBanner) {
            banner.bindUpdateInfo(AppUpdater.stateReader.value)
        }
    }
}
