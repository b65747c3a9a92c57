package app.cast

import android.app.Activity
import android.widget.TextView

/**
 * Reports the result of probing a typed address for a cast device (kind 0): the status view says
 * what was found there, a Google Cast receiver or a DLNA renderer, or that nothing answered.
 */
class DispatchLambda(
    private val statusText: TextView,
    private val activity: Activity,
    private val address: String,
    private val kind: Int,
) : (Any?) -> Any? {

    override fun invoke(device: Any?): Any? {
        onDiscoveryComplete(device as CastDevice?, false)
        return Unit
    }

    fun onDiscoveryComplete(device: CastDevice?, isGoogleCast: Boolean) {
        if (activity.isFinishing || activity.isDestroyed) return
        statusText.isEnabled = true
        statusText.text = when {
            device == null -> "No cast device or smart TV answered at $address"
            isGoogleCast -> "Added ${device.name} (Google Cast)"
            else -> "Added ${device.name} (DLNA)"
        }
    }
}
