/*
 * Keeps auto-rotation state for a host activity. activate resets the shared OrientationGate,
 * creates an AutoRotateListener on first use and enables it only when the device can detect
 * orientation. deactivate disables the listener and clears the gate. The listener reads the
 * controller's fields back through casts, so it depends on the field types set by the first
 * constructor. A second constructor fills the same fields with a profile-installation context
 * instead (executor, diagnostics callback, name, file and a format version), which openAssetStream
 * and postResult use.
 */
package app.ui

import android.content.res.AssetManager
import android.os.Build
import androidx.profileinstaller.ProfileInstaller
import app.addon.ui.ViewActionRunnable
import app.host.HostActivity
import tv.mitalin.iptv.util.DisplayHelper
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.Serializable
import java.util.concurrent.Executor

/**
 * Drives auto-rotation through an [AutoRotateListener] and an [OrientationGate].
 * The second constructor instead holds an executor, a result callback, a name, a file
 * and a format version for the running SDK level.
 *
 * Intended call order: [activate] after activity resume, [deactivate] from onPause.
 */
class AutoRotateController {
    /**
     * Created on the first activate and kept afterwards; deactivate disables it but never sets it
     * back to null.
     */
    var listener: AutoRotateListener? = null

    /**
     * Set after enable() has been called, even if that call threw, so later activate calls skip
     * enabling again.
     */
    var enabled = false

    /**
     * Holds a HostActivity, or an Executor when built by the second constructor; each reader casts
     * it to the type it expects.
     */
    val activity: Any

    val settingsStore: Any

    val rotateAction: Any?

    val settingsCheck: Any?

    val canRotateCheck: Any?

    var orientationState: OrientationGate? = null

    /**
     * The gate starts with landscapeHeld false, which matches the state deactivate leaves behind.
     */
    constructor(
        activity: HostActivity,
        settingsStore: AutoRotateMode,
        canRotateCheck: () -> Boolean,
        settingsCheck: () -> Boolean,
        rotateAction: () -> Unit,
    ) {
        this.activity = activity
        this.settingsStore = settingsStore
        this.canRotateCheck = canRotateCheck
        this.settingsCheck = settingsCheck
        this.rotateAction = rotateAction
        val gate = OrientationGate()
        gate.landscapeHeld = false
        orientationState = gate
    }

    /**
     * Reuses the same fields: activity holds the executor, settingsStore the diagnostics callback,
     * rotateAction the name, settingsCheck the file and canRotateCheck the version bytes.
     */
    constructor(
        assetManager: AssetManager,
        executor: Executor,
        resultCallback: ProfileInstaller.DiagnosticsCallback,
        name: String,
        file: File,
    ) {
        enabled = false
        activity = executor
        settingsStore = resultCallback
        rotateAction = name
        settingsCheck = file
        val sdk = Build.VERSION.SDK_INT
        // Format version bytes for this SDK level, or null when unsupported
        var version: ByteArray? = null
        // Covers SDK 24 to 34 inclusive; on SDK 23 or SDK 35 this block is skipped and null is
        // stored.
        if (sdk >= 24 && sdk <= 34) {
            version = when (sdk) {
                // ProfileVersion's V001_N, V005_O, V009_O_MR1, V010_P and V015_S, which the
                // library keeps package-private.
                24, 25 -> byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '1'.code.toByte(), 0)
                26 -> byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '5'.code.toByte(), 0)
                27 -> byteArrayOf('0'.code.toByte(), '0'.code.toByte(), '9'.code.toByte(), 0)
                28, 29, 30 -> byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '0'.code.toByte(), 0)
                31, 32, 33, 34 -> byteArrayOf('0'.code.toByte(), '1'.code.toByte(), '5'.code.toByte(), 0)
                else -> null
            }
        }
        // In this constructor canRotateCheck is a ByteArray or null, not a lambda.
        canRotateCheck = version
    }

    @Throws(IOException::class)
    fun openAssetStream(manager: AssetManager, name: String): FileInputStream? {
        return try {
            // openFd works only for assets stored uncompressed; a compressed asset fails with
            // FileNotFoundException, which is caught below.
            manager.openFd(name).createInputStream()
        } catch (e: FileNotFoundException) {
            val message = e.message
            // Only a message that mentions compression is reported to the callback; any other
            // missing file returns null silently, and other IOExceptions propagate to the caller.
            if (message != null && message.contains("compressed")) {
                (settingsStore as ProfileInstaller.DiagnosticsCallback).onDiagnosticReceived(ProfileInstaller.DIAGNOSTIC_PROFILE_IS_COMPRESSED, null)
            }
            null
        }
    }

    /**
     * Runs on the stored executor, so it is valid only for instances built by the second
     * constructor.
     */
    fun postResult(code: Int, data: Serializable?) {
        (activity as Executor).execute(ViewActionRunnable(this, code, data, 1))
    }

    /**
     * Call from onResume when rotation may apply.
     *
     * @param landscapeHeldNow whether the activity currently holds landscape
     */
    fun activate(landscapeHeldNow: Boolean) {
        val host = activity as HostActivity
        // Televisions and tablets never get auto-rotation: the controller is deactivated and no
        // listener is created.
        if (!DisplayHelper.isNotTelevision(host) || DisplayHelper.isTablet(host)) {
            deactivate()
            return
        }
        val state = orientationState!!
        // Starts a fresh tracking window: only landscapeHeld is seeded from the caller, and every
        // other gate field is cleared.
        state.landscapeHeld = landscapeHeldNow
        state.portraitHeld = false
        state.pendingOrientation = null
        state.pendingSince = 0L
        state.fired = false
        if (listener == null) {
            listener = AutoRotateListener(this, host)
        }
        val orientationListener = listener
        if (orientationListener != null && !enabled) {
            // An exception from the sensor query counts as not detectable; enabled then stays
            // false, so a later activate tries again.
            val canDetect = runCatching { orientationListener.canDetectOrientation() }.getOrDefault(false)
            if (canDetect) {
                runCatching { orientationListener.enable() }
                enabled = true
            }
        }
    }

    fun deactivate() {
        enabled = false
        // Failures from disable are swallowed, so the gate reset below still runs.
        runCatching { listener?.disable() }
        val state = orientationState!!
        state.landscapeHeld = false
        state.portraitHeld = false
        state.pendingOrientation = null
        state.pendingSince = 0L
        state.fired = false
    }
}
