/*
 * Suspends the caller until the next account sync refresh event arrives.
 */
package tv.mitalin.iptv.data

class SuspendWaitLambda {

    suspend operator fun invoke() {
        AccountSyncManager.refreshEvents.receive()
    }
}
