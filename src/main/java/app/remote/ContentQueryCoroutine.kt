/*
 * Verifies the query as a parental PIN via a ParentalPinStore built from the host's context.
 */
package app.remote

import tv.mitalin.iptv.data.ParentalPinStore

class ContentQueryCoroutine(
    private val host: RemoteControlHandler,
    private val query: String,
) {
    suspend fun run(): Any {
        val pinService = ParentalPinStore(host.appContext)
        return pinService.verifyPinAsync(query)
    }
}
