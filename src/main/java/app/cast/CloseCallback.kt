/*
 * Resets the manager's session only if the closed device is still current, compared by id.
 */
package app.cast

class CloseCallback(val manager: CastDiscoveryManager, val session: CastDevice, val kind: Int) : Function0<Unit> {

    override fun invoke() {
        if (manager.currentDevice?.id == session.id) {
            CastDiscoveryManager.resetSession(manager)
        }
    }
}
