/*
 * Finishes a profile switch inside a coroutine. It loads access information on the IO dispatcher,
 * then on the calling dispatcher it releases playback, passes the profile name to the repository,
 * stores it in `IptvSettings.lastSourceTag`, and starts a separate playlist refresh if a session
 * exists. When the profile may open `section`, it dismisses the dialog, calls `onComplete` and
 * navigates. Otherwise it clears `busy`, calls `onComplete`, and replaces `container` with a
 * restriction notice whose Continue button carries the fallback section. `onDone` is set to true
 * on both paths.
 */
package app.profile

import android.app.Dialog
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import app.cast.ClickDispatcher
import app.dialog.FocusRequester
import app.host.HostActivity
import app.kotlin.AppHelpers
import app.ui.LayoutFactory
import app.ui.AppearanceHelper
import kotlin.jvm.internal.Ref.BooleanRef
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ProfileAvatars
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.util.PlaybackState

/** Completes a profile switch; if the new profile cannot open the current section, shows a restriction notice instead. */
class RestrictedSectionScreen(
    private val profileName: String,
    private val repository: ProfileRepository,
    private val onDone: BooleanRef,
    private val dialog: Dialog,
    private val onComplete: () -> Unit,
    private val onNavigate: (String) -> Unit,
    private val busy: BooleanRef,
    private val profileStore: ParentalControl,
    private val context: HostActivity,
    private val section: String?,
    private val container: InputBlockingLayout,
    private val scale: Float,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // `yield` suspends once so other work queued on this dispatcher gets a turn before the
        // switch goes on.
        yield()
        val access = withContext(Dispatchers.IO) { ProfilePermissionsLoader(repository, profileName, context, section) }
        // Both values are unchecked casts: a non-Boolean `first`, or a `second` that is not a
        // non-null String, throws here even when access is granted.
        val hasAccess = access.first as Boolean
        val fallbackSection = access.second as String
        // Playback is released before the repository and `lastSourceTag` move to the new profile.
        PlaybackState.release(false)
        repository.runOnIo(profileName)
        IptvSettings.lastSourceTag = profileName
        val session = AccountSessionStore(context).readSession()
        // The refresh runs in its own job on the activity scope, so this coroutine does not wait
        // for it. Without a stored session, no refresh is started.
        if (session != null) context.lifecycleScope.launch(Dispatchers.IO) { PlaylistRefreshCoroutine(true, context, session) }
        onDone.element = true
        // Only the denied path reaches the view-building code below. The granted path returns
        // after navigating.
        if (hasAccess) {
            dialog.dismiss()
            onComplete()
            onNavigate(profileName)
            return
        } else {
            // Clearing `busy` lets `ProfileSwitchAction` run again. The dialog stays open and
            // still cannot be cancelled.
            busy.element = false
            onComplete()
        }
        container.removeAllViews()
        val page = LinearLayout(context).also {
            it.orientation = LinearLayout.VERTICAL
            it.gravity = Gravity.CENTER
            it.setPadding(AppHelpers.scaleToPixels(scale, 48), AppHelpers.scaleToPixels(scale, 48), AppHelpers.scaleToPixels(scale, 48), AppHelpers.scaleToPixels(scale, 48))
        }
        val avatar = ImageView(context).apply {
            setImageResource(ProfileAvatars.avatarFor(context, profileName).drawableRes)
        }
        page.addView(avatar, LinearLayout.LayoutParams(AppHelpers.scaleToPixels(scale, 72), AppHelpers.scaleToPixels(scale, 72)).apply { gravity = Gravity.CENTER; bottomMargin = AppHelpers.scaleToPixels(scale, 16) })
        page.addView(TextView(context).apply { text = "Section Restricted"; textSize = 24f; setTypeface(typeface, Typeface.BOLD); setTextColor(Color.WHITE); gravity = Gravity.CENTER })
        // Known section keys map to display names, and any other key is shown as is. A null
        // `section` appears as "null" in the message text.
        val label = when (section) { "live" -> "Live TV"; "vod" -> "Movies"; "series" -> "Series"; "recordings" -> "Recordings"; "addons" -> "Add-ons"; "servers" -> "Media Servers"; else -> section }
        page.addView(TextView(context).apply { text = "$profileName does not have access to $label.\nReturning to an available section."; textSize = 15f; setTextColor(Color.parseColor("#94A3B8")); gravity = Gravity.CENTER; setPadding(0, AppHelpers.scaleToPixels(scale, 10), 0, AppHelpers.scaleToPixels(scale, 24)) })
        val btn = TextView(context).apply {
            id = View.generateViewId()
            text = "Continue"
            textSize = 15f
            setTypeface(typeface, Typeface.BOLD)
            setTextColor(Color.parseColor("#0F172A"))
            gravity = Gravity.CENTER
            isFocusable = true
            // Touch-mode focus only on TV devices
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            isFocusableInTouchMode = (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        }
        val shape = LayoutFactory.createButtonDrawable(btn, AppHelpers.scaleToPixels(scale, 36), AppHelpers.scaleToPixels(scale, 12), AppHelpers.scaleToPixels(scale, 36), AppHelpers.scaleToPixels(scale, 12)).apply {
            cornerRadius = AppHelpers.scaleToPixels(scale, 10).toFloat()
            setColor(AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccent, Color.parseColor("#38BDF8")))
            setStroke(AppHelpers.scaleToPixels(scale, 2), AppearanceHelper.resolveColorWithFallback(context, R.attr.themeAccent, Color.parseColor("#38BDF8")))
        }
        btn.background = shape
        btn.onFocusChangeListener = StyledFocusListener(shape, context, btn, scale, 1)
        // The dispatcher is given the dialog and the fallback section loaded above.
        btn.setOnClickListener(ClickDispatcher(dialog, fallbackSection, context, 18))
        page.addView(btn, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        container.addView(page, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))
        // Focus is requested after the page is attached, so the Continue button is the first
        // target for key navigation.
        container.post(FocusRequester(btn, 1))
    }
}
