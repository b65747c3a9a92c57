package app.remote

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import kotlinx.coroutines.launch

/**
 * Resolve listener for the NSD discovery queue; services are resolved one at a time.
 */
class NsdResolveListener(
    private val controller: DiscoveryManager,
    private val nsdManager: NsdManager,
) : NsdManager.ResolveListener {

    override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
        controller.resolving.set(false)
        if (controller.pendingServices.isNotEmpty()) {
            DiscoveryManager.resolveNext(controller, nsdManager)
        }
    }

    override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
        val host = serviceInfo.host?.hostAddress
        val port = serviceInfo.port
        if (host.isNullOrBlank() || port < 1024 || port >= 65536) {
            // Skip services with a missing host or an unusable port.
        } else {
            controller.scope.launch { resolveHost(controller, host, port) }
        }
        controller.resolving.set(false)
        // Drain the pending queue.
        if (controller.pendingServices.isNotEmpty()) {
            DiscoveryManager.resolveNext(controller, nsdManager)
        }
    }

}
