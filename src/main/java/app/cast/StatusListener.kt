/*
 * Forwards every status, together with its device, to CastDiscoveryManager.applyStatus.
 */
package app.cast

class StatusListener(val manager: CastDiscoveryManager, val session: CastDevice, val kind: Int) : Function1<CastRemoteStatus, Unit> {

    override fun invoke(status: CastRemoteStatus) {
        CastDiscoveryManager.applyStatus(manager, session, status)
    }
}
