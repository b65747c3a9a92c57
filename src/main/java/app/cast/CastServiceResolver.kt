/*
 * Builds a CastDevice from a resolved NSD service, taking the name, model and id from its TXT
 * attributes, and passes it to the owning CastDiscoveryManager through addDevice.
 */
package app.cast

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo

/** One-shot resolve of a found Cast service; hands the resolved device to the manager. */
class CastServiceResolver(private val owner: CastDiscoveryManager) : NsdManager.ResolveListener {
    /**
     * Failures are ignored, so no device is added and nothing retries.
     */
    override fun onResolveFailed(serviceInfo: NsdServiceInfo?, errorCode: Int) {}

    override fun onServiceResolved(serviceInfo: NsdServiceInfo?) {
        serviceInfo ?: return
        val host = serviceInfo.host?.hostAddress ?: return
        // Skip loopback and IPv6 addresses.
        if (host.startsWith("127.") || host.contains(':')) return
        // A port of zero or less falls back to 8009.
        val port = if (serviceInfo.port > 0) serviceInfo.port else 8009
        val attrs = serviceInfo.attributes
        val friendly = (attrs["fn"] as? ByteArray)?.let { String(it) }?.takeUnless { it.isBlank() } ?: serviceInfo.serviceName
        val model = (attrs["md"] as? ByteArray)?.let { String(it) } ?: ""
        val id = "cast:" + ((attrs["id"] as? ByteArray)?.let { String(it) } ?: "$host:$port")
        owner.addDevice(CastDevice(id, friendly, model, port, host))
    }
}
