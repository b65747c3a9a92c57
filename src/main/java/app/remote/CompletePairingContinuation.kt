/*
 * Finishes pairing by POSTing the challenge id, PIN and this device's id and name as JSON to the
 * TV's /pair/complete endpoint, then turning the reply into a PairCompleteResult. Any thrown error
 * becomes a NETWORK_ERROR result instead of propagating to the caller. Only when the reply reports
 * ok with a non-blank token and pair key does the function save the TV as remembered and mark its
 * discovery entry paired and online. It then republishes the device list and refreshes status.
 */
package app.remote

import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Completes pairing with the TV by sending the challenge id and the entered PIN.
 */
suspend fun completePairing(
    manager: DiscoveryManager,
    target: DiscoveredTvTarget,
    challengeId: String,
    pin: String,
): PairCompleteResult {
    val clientId = manager.pairedStore.getOrCreateDeviceId()
    val clientName = manager.pairedStore.getDeviceName()

    val result = try {
        val body = JSONObject().apply {
            put("challengeId", challengeId)
            put("pin", pin)
            put("clientId", clientId)
            put("clientName", clientName)
        }
        val request = Request.Builder()
            .url("http://${target.host}:${target.port}/pair/complete")
            .post(body.toString().toRequestBody(RemoteClient.jsonMediaType))
            .build()
        // execute() blocks the calling coroutine's thread until the TV replies, and use closes the
        // response on every path.
        manager.client.httpClient.newCall(request).execute().use { response ->
            // An unreadable or non-JSON body is treated as an empty object.
            val json = try {
                JSONObject(response.body?.string() ?: "")
            } catch (e: Throwable) {
                JSONObject()
            }
            // Success needs both a 2xx status and ok=true in the body, so a 200 reply without ok
            // still counts as a failure.
            if (response.isSuccessful && json.optBoolean("ok", false)) {
                PairCompleteResult(
                    true,
                    json.optString("token", ""),
                    json.optString("pairKey", ""),
                    json.optString("deviceId", ""),
                    json.optString("deviceName", "Lumora TV"),
                    "", "", 0L, 0,
                )
            } else {
                // Missing error fields fall back to a PIN-invalid code and a generic message, and
                // lock seconds default to 0.
                PairCompleteResult(
                    false, "", "", "", "",
                    json.optString("errorCode", "PAIRING_INVALID_PIN"),
                    json.optString("message", "Pairing failed."),
                    json.optLong("lockSecondsRemaining", 0L), 0,
                )
            }
        }
    } catch (e: Throwable) {
        PairCompleteResult(
            false, "", "", "", "", "NETWORK_ERROR",
            e.message ?: "TV unreachable", 0L, 0,
        )
    }

    // On success, persist the remembered TV and update in-memory state
    if (result.ok && !result.token.isNullOrBlank() && !result.pairKeyBase64.isNullOrBlank()) {
        // Blank ids or names from the TV fall back to the values seen during discovery.
        val finalDeviceId = result.deviceId.ifBlank { target.deviceId }
        val finalDeviceName = result.deviceName.ifBlank { target.name }
        val tv = PairedTvRecord(
            deviceId = finalDeviceId,
            name = finalDeviceName,
            host = target.host,
            port = target.port,
            token = result.token,
            pairKeyBase64 = result.pairKeyBase64,
            lastSeenMs = System.currentTimeMillis(),
        )
        manager.pairedStore.saveRememberedTv(tv, true)
        manager.entries[finalDeviceId] = target.copy(
            deviceId = finalDeviceId,
            name = finalDeviceName,
            paired = true,
            online = true,
        )
        // Publishing comes after the map update so that observers see the entry already marked
        // paired.
        manager.publishDevices()
        manager.refreshStatus()
    }

    return result
}
