/*
 * Routes NsdManager discovery callbacks to one of two owners, chosen by which public constructor
 * built the listener. For Cast, each found service gets its own resolve with a new
 * CastServiceResolver. For the LAN remote, matching services are queued on the DiscoveryManager
 * and resolveNext is called. The stop and failure callbacks either clear the Cast owner's started
 * flag or null the remote owner's discoveryListener.
 */
package app.cast

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import app.remote.DiscoveryManager

/**
 * NsdManager discovery listener shared by Cast discovery and LAN-remote
 * discovery; [kind] selects which owner the callbacks act on.
 */
class NsdDiscoveryListener private constructor(
    private val kind: Kind,
    private val nsdManager: NsdManager,
    private val target: Any,
) : NsdManager.DiscoveryListener {

    constructor(owner: DiscoveryManager, nsdManager: NsdManager) : this(Kind.REMOTE, nsdManager, owner)

    constructor(nsdManager: NsdManager, owner: CastDiscoveryManager) : this(Kind.CAST, nsdManager, owner)

    private enum class Kind { CAST, REMOTE }

    override fun onDiscoveryStarted(serviceType: String) {}

    override fun onServiceFound(info: NsdServiceInfo?) {
        when (kind) {
            Kind.CAST -> if (info != null) {
                val owner = target as CastDiscoveryManager
                // An exception from resolveService is swallowed, so that service is simply
                // skipped.
                runCatching {
                    nsdManager.resolveService(info, CastServiceResolver(owner))
                }
            }
            Kind.REMOTE -> {
                if (info != null && info.serviceType.contains("_mitalin-remote")) {
                    val dm = target as DiscoveryManager
                    // The service is queued before resolveNext runs, so it is already pending when
                    // the owner resolves.
                    dm.pendingServices.offer(info)
                    dm.resolveNext(nsdManager)
                }
            }
        }
    }

    override fun onServiceLost(info: NsdServiceInfo?) {}

    override fun onDiscoveryStopped(serviceType: String) {
        when (kind) {
            // For Cast, a stop and both failure callbacks clear the started flag; the remote owner
            // does nothing on a normal stop.
            Kind.CAST -> (target as CastDiscoveryManager).started.set(false)
            Kind.REMOTE -> {}
        }
    }

    override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        when (kind) {
            Kind.CAST -> (target as CastDiscoveryManager).started.set(false)
            // For the remote owner, a failed start or stop drops its listener reference instead of
            // changing a flag.
            Kind.REMOTE -> (target as DiscoveryManager).discoveryListener = null
        }
    }

    override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
        when (kind) {
            Kind.CAST -> (target as CastDiscoveryManager).started.set(false)
            Kind.REMOTE -> (target as DiscoveryManager).discoveryListener = null
        }
    }
}
