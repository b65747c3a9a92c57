/*
 * Starts and stops the pairing server as the app becomes visible or hidden on TV devices, and
 * tracks the foreground activity. startedCount counts started activities. The first start launches
 * startServer on PairingController's scope. The last stop stops the server under
 * PairingController.lock, unless a configuration change caused it. On devices not recognised as
 * TVs neither step runs.
 */
package app.remote

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import java.lang.ref.WeakReference
import kotlinx.coroutines.launch

internal class TvModeLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
            val ctx = activity.applicationContext
            if (!ctx.isLeanbackDevice()) return
            PairingController.started = true
            PairingController.scope.launch { PairingController.startServer(ctx) }
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero so an unmatched stop cannot push the count negative and delay the next
        // start.
        startedCount = (startedCount - 1).coerceAtLeast(0)
        if (startedCount == 0 && !activity.isChangingConfigurations) {
            val ctx = activity.applicationContext.applicationContext
            if (!ctx.isLeanbackDevice()) return
            PairingController.started = false
            PairingController.scope.launch { synchronized(PairingController.lock) { PairingController.stopServer() } }
        }
    }

    override fun onActivityResumed(activity: Activity) {
        activity.applicationContext
        PairingController.activityRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Cleared only when the pausing activity is the recorded one, so a pause never wipes a
        // reference set by a different activity's resume.
        if (PairingController.activityRef?.get() === activity) {
            PairingController.activityRef = null
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit

    override fun onActivityDestroyed(activity: Activity) = Unit

    // A TV is recognised by its UI mode or by the leanback / television system features.
    private fun Context.isLeanbackDevice(): Boolean {
        // If the service is missing, the check falls through to the system features.
        val uiModeManager = getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
            return true
        }
        val pm = packageManager
        return pm.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            pm.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }
}
