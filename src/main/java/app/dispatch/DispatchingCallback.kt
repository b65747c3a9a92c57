/*
 * Routes activity results and window-inset callbacks for several screens through one class. The
 * integer kind chooses the handler, and the stored target is cast to the receiver that kind
 * expects. A kind paired with the wrong target or value type fails with ClassCastException, and
 * any unlisted kind falls into the else branch of each method.
 */
package app.dispatch

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

import app.home.channels.LiveTvController

import app.ui.VoiceSearchUtil

import tv.mitalin.iptv.ui.addon.AddonSearchActivity
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.ui.vod.VodSearchActivity
import tv.mitalin.iptv.util.DisplayHelper

import app.remote.DpToPxConverter2

/**
 * One callback object for many call sites: [kind] selects the behaviour and [target] is the captured receiver.
 */
class DispatchingCallback(val kind: Int, val target: Any) :
    ActivityResultCallback<Any?>,
    OnApplyWindowInsetsListener {

    override fun onActivityResult(value: Any?) {
        // Kind 2 and the else branch both turn a speech-recognizer result into text; a null or
        // blank transcript, as from a cancelled prompt, starts no search.
        when (kind) {
            2 -> {
                val result = value as ActivityResult
                val activity = target as AddonSearchActivity
                val spokenText = VoiceSearchUtil.parseSpeechResult(result.data, result.resultCode)
                if (!spokenText.isNullOrBlank()) {
                    activity.runSearch(spokenText)
                }
            }
            7 -> {
                val result = value as ActivityResult
                val activity = target as LoginActivity
                val intent = result.data
                // A result without an intent or without a data uri, such as a cancelled document
                // picker, leaves the login screen unchanged.
                if (intent != null) {
                    val uri = intent.data
                    if (uri != null) {
                        // takePersistableUriPermission throws when no persistable grant is
                        // offered. That failure is swallowed, and the picked uri is still passed
                        // to the playlist setup dialog.
                        runCatching {
                            activity.contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        }
                        activity.stateLazy.value.onUriSelected(uri)
                    }
                }
            }
            8 -> {
                val uri = value as Uri?
                val activity = target as ChannelOrganiserActivity
                val callback = activity.pendingImportCallback
                // The pending callback is cleared before use, so it fires at most once and a later
                // result cannot reach a stale import; a null uri discards it without calling it.
                activity.pendingImportCallback = null
                if (uri != null && callback != null) {
                    callback(uri)
                }
            }
            20 -> {
                val granted = value as Boolean
                val activity = target as SportsHubActivity
                val action = activity.pendingPermissionAction
                // The stored action is cleared whether or not permission was granted, so after a
                // denial the user must trigger it again.
                activity.pendingPermissionAction = null
                if (granted) {
                    action?.invoke()
                } else {
                    activity.showMessage("Sports alerts need notification permission. You can enable it in Android app settings.")
                }
            }
            else -> {
                val result = value as ActivityResult
                val activity = target as VodSearchActivity
                val spokenText = VoiceSearchUtil.parseSpeechResult(result.data, result.resultCode)
                if (!spokenText.isNullOrBlank()) {
                    activity.search(spokenText)
                }
            }
        }
    }

    /**
     * Every branch returns the insets it received, without consuming them.
     */
    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat = when (kind) {
        3 -> {
            val activity = target as AddonSettingsActivity
            val bars = insets.getInsets(135)
            // Top and bottom add 16 dp to the bar insets while the sides take the bar insets
            // alone; if dp(16) returns 32 and the bar top is 48, top padding is 80.
            val top = activity.dp(16) + bars.top
            val bottom = bars.bottom
            val paddedBottom = activity.dp(16) + bottom
            view.setPadding(bars.left, top, bars.right, paddedBottom)
            insets
        }
        4 -> {
            val converter = target as DpToPxConverter2
            val bars = insets.getInsets(7)
            // The converter returns a boxed number that is narrowed to Int, and top padding is
            // forced to 0.
            val bottom = (converter.invoke(12) as Number).toInt() + bars.bottom
            view.setPadding(bars.left, 0, bars.right, bottom)
            insets
        }
        5 -> {
            val activity = target as Activity
            val bars = insets.getInsets(135)
            // Only left and top add the bar insets; right and bottom are fixed 14 dp and 8 dp
            // values.
            view.setPadding(
                DisplayHelper.dpToPx(activity, 14) + bars.left,
                DisplayHelper.dpToPx(activity, 8) + bars.top,
                DisplayHelper.dpToPx(activity, 14),
                DisplayHelper.dpToPx(activity, 8),
            )
            insets
        }
        else -> {
            val controller = target as LiveTvController
            val bars = insets.getInsets(135)
            // The bars are kept on the controller as well as applied at once.
            controller.systemInsets = bars
            controller.applyInsets(bars)
            insets
        }
    }
}
