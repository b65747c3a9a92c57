/*
 * Runs a play request for a paired TV on the IO dispatcher, then, back on the caller's context,
 * reports success or handles the failure by its error code. A PIN request opens a PIN dialog with
 * a ChannelActionLambda as its callback, an unauthorized result republishes the device list, and
 * other failures show a message.
 */
package app.remote

import android.widget.Toast
import app.cast.ChannelActionLambda
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends a play request to a TV and reports the outcome to the user.
 */
internal suspend fun playOnTv(
    discovery: DiscoveryManager,
    request: PlayMediaRequest,
    pinEnvelope: String,
    pinNonce: String,
    activity: androidx.appcompat.app.AppCompatActivity,
    onPlaying: (() -> Unit)?,
    device: PairedTvRecord,
) {
    val result = withContext(Dispatchers.IO) {
        playRequest(discovery, pinEnvelope, pinNonce, request)
    }
    // The activity may have closed during the request; no UI is shown then.
    if (activity.isFinishing || activity.isDestroyed) {
        return
    }
    val deviceName = device.name
    if (result.ok) {
        onPlaying?.invoke()
        Toast.makeText(activity, "Playing on $deviceName", Toast.LENGTH_SHORT).show()
        return
    }
    val message = result.message
    when (result.errorCode) {
        "PIN_REQUIRED" -> {
            // The result's nonce, or an empty string if absent, is handed to the dialog callback
            // along with the same request and device.
            val nonce = result.pinNonce ?: ""
            val title = "Unlock $deviceName"
            val prompt = if (message.isBlank()) "Enter your 4-digit Family PIN to switch profile on TV." else message
            val onPin = ChannelActionLambda(nonce, activity, discovery, request, onPlaying, device, 1)
            RemoteDialogs.showPinDialog(activity, title, prompt, result.pinLockSecondsRemaining, onPin)
        }
        "NETWORK_ERROR" -> {
            Toast.makeText(activity, "$deviceName is offline or Nuvexa isn't open on the TV.", Toast.LENGTH_LONG).show()
        }
        "UNAUTHORIZED" -> {
            Toast.makeText(activity, "Pairing expired on $deviceName. Please pair again.", Toast.LENGTH_SHORT).show()
            discovery.publishDevices()
        }
        else -> {
            Toast.makeText(
                activity,
                if (message.isBlank()) "Could not play on $deviceName." else message,
                Toast.LENGTH_LONG,
            ).show()
        }
    }
}
