/*
 * Turns sensor angles into coarse orientations and decides when to rotate. Each callback returns
 * early for an activity that is finishing, destroyed, unfocused, a television, a tablet, or in
 * picture-in-picture or multi-window mode. When system auto-rotate is off, or either controller
 * check fails, it reports UNKNOWN to the gate instead. Otherwise the angle is bucketed and passed
 * to OrientationGate.applyOrientation with the elapsed-realtime clock, and a true result runs the
 * controller's rotate action on the main thread.
 */
package app.ui

import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.OrientationEventListener
import app.dispatch2.DispatchRunnable
import app.host.HostActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Orientation listener for [AutoRotateController]: maps angles to coarse orientations,
 * feeds them to [OrientationGate] and triggers the rotate action once the gate allows it.
 */
class AutoRotateListener(
    private val owner: AutoRotateController,
    activity: HostActivity,
) : OrientationEventListener(activity) {

    override fun onOrientationChanged(angle: Int) {
        val controller = owner
        val activity = controller.activity as HostActivity
        if (activity.isFinishing || activity.isDestroyed || !activity.hasWindowFocus()) return
        if (!DisplayHelper.isNotTelevision(activity) || DisplayHelper.isTablet(activity)) return
        if (Build.VERSION.SDK_INT >= 24) {
            if (activity.isInPictureInPictureMode || activity.isInMultiWindowMode) return
        }

        // A missing or unreadable setting counts as auto-rotate off.
        val rawAutoRotate = runCatching {
            Settings.System.getInt(activity.contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
        }.getOrDefault(false)

        val gate = controller.settingsStore as AutoRotateMode
        val state = controller.orientationState!!
        if (!rawAutoRotate) {
            state.applyOrientation(DeviceOrientation.UNKNOWN, SystemClock.elapsedRealtime(), gate)
            return
        }
        // canRotateCheck and settingsCheck must hold the lambdas from the first controller
        // constructor; either one returning false is handled like auto-rotate being off.
        if (!(controller.canRotateCheck as () -> Boolean).invoke()) {
            state.applyOrientation(DeviceOrientation.UNKNOWN, SystemClock.elapsedRealtime(), gate)
            return
        }
        if (!(controller.settingsCheck as () -> Boolean).invoke()) {
            state.applyOrientation(DeviceOrientation.UNKNOWN, SystemClock.elapsedRealtime(), gate)
            return
        }

        // OrientationEventListener passes a negative angle when no orientation can be determined,
        // such as when the device lies flat.
        val newOrientation = if (angle < 0) {
            DeviceOrientation.UNKNOWN
        } else {
            // Folds any angle into 0..359, so 725 becomes 5. The buckets are then: 100 is
            // LANDSCAPE, 45 is UNKNOWN, and 350 or 20 is PORTRAIT.
            val normalized = ((angle % 360) + 360) % 360
            when {
                // Landscape: around 90° / 270°.
                normalized in 60..120 || normalized in 240..300 -> DeviceOrientation.LANDSCAPE
                // Between the landscape bands and away from upright: no clear orientation.
                normalized in 31..329 -> DeviceOrientation.UNKNOWN
                else -> DeviceOrientation.PORTRAIT
            }
        }

        if (state.applyOrientation(newOrientation, SystemClock.elapsedRealtime(), gate)) {
            // On the main thread the rotate action runs inline; from any other thread it is posted
            // through DispatchRunnable with code 12.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                (controller.rotateAction as () -> Unit).invoke()
            } else {
                activity.runOnUiThread(DispatchRunnable(12, controller))
            }
        }
    }
}
