/*
 * Suspends until one value can be received from AccountSyncManager.refreshEvents, then returns
 * without using it.
 */
package tv.mitalin.iptv.data

private class BackgroundCheck {
    suspend fun run() {
        AccountSyncManager.refreshEvents.receive()
    }
}
