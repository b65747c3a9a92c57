/*
 * Sends one action with its int, long and float values as JSON to the selected TV's /command path
 * and returns the result unchanged. With no target it returns a local 401 result without a network
 * call. A real 401 forgets the pairing, stops syncing and republishes the devices, while a success
 * triggers the manager's runInBackground call.
 */
package app.remote

import org.json.JSONObject

class SendCommandCoroutine(
    private val client: DiscoveryManager,
    private val action: String,
    private val valueInt: Int,
    private val valueLong: Long,
    private val valueFloat: Float
) {

    suspend fun run(): RemoteActionResult {

        // This local 401 skips the cleanup below because there is no stored TV to remove.
        val targetTv = client.pairedStore.getTargetTv()
            ?: return RemoteActionResult(
                httpStatus = 401,
                ok = false,
                errorCode = "UNAUTHORIZED",
                message = "No paired TV selected.",
                pinLockSecondsRemaining = 0L
            )

        val endpoint = TvRemoteEndpoint(
            host = targetTv.host,
            port = targetTv.port,
            token = targetTv.token,
            pairKeyBase64 = targetTv.pairKeyBase64
        )

        val payload = JSONObject().apply {

            put("action", action)

            put("valueInt", valueInt)

            put("valueLong", valueLong)

            // The float is widened to Double first, so 0.1f is written as 0.10000000149011612.
            put("valueFloat", valueFloat.toDouble())
        }

        val result = client.client.sendJson(
            endpoint = endpoint,
            path = "/command",
            json = payload
        )

        // --------------------------------------------------
        // REVOKED TOKEN
        // --------------------------------------------------

        if (result.httpStatus == 401) {

            client.pairedStore.removeRememberedTv(
                targetTv.deviceId
            )
            client.entries[targetTv.deviceId]?.let { client.entries[targetTv.deviceId] = it.copy(paired = false) }

            client.syncFlow.value = false

            client.publishDevices()
        }

        // --------------------------------------------------
        // SUCCESS
        // --------------------------------------------------

        if (result.ok) {

            client.runInBackground()
        }

        return result
    }

}
