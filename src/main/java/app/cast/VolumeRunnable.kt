/*
 * Sets the volume on whichever controllers are active, clamping the fraction to 0..1. For Cast it
 * updates local status, treats 0.001 or below as muted, and sends SET_VOLUME to receiver-0. For
 * DLNA it updates state and sends a RenderingControl SetVolume as a whole percent.
 */
package app.cast

import java.util.Locale

class VolumeRunnable(val manager: CastDiscoveryManager, val volume: Float) : Runnable {

    override fun run() {
        val volume = volume
        manager.castController?.let { channel ->
            val clamped = volume.coerceIn(0f, 1f)
            val requestId = channel.requestIds.getAndIncrement()
            val level = String.format(Locale.US, "%.2f", clamped)
            channel.mediaStatus = channel.mediaStatus.copy(volumeFraction = clamped, isMuted = clamped <= 0.001f)
            channel.statusListener.invoke(channel.mediaStatus)
            // muted is sent as false even when the local status marks the device muted.
            channel.send(
                "receiver-0", "urn:x-cast:com.google.cast.receiver",
                "{\"type\":\"SET_VOLUME\",\"volume\":{\"level\":" + level + ",\"muted\":false},\"requestId\":" + requestId + "}"
            )
        }
        manager.dlnaController?.let { controller ->
            val renderingControlUrl = controller.device.renderingControlUrl ?: return
            // The value is truncated, so 0.756 gives 75, and 1.5 clamps to 1.0, giving 100.
            val percent = (volume.coerceIn(0f, 1f) * 100f).toInt().coerceIn(0, 100)
            controller.state = controller.state.copy(volumeFraction = volume.coerceIn(0f, 1f))
            controller.stateListener.invoke(controller.state)
            controller.invokeAction(
                controlUrl = renderingControlUrl,
                serviceType = "urn:schemas-upnp-org:service:RenderingControl:1",
                action = "SetVolume",
                args = """<InstanceID>0</InstanceID><Channel>Master</Channel><DesiredVolume>$percent</DesiredVolume>"""
            )
        }
    }
}
