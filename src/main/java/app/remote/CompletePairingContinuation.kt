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
    val clientId = manager.store.getOrCreateDeviceId()
    val clientName = manager.store.getDeviceName()

    val result = try {
        val body = JSONObject().apply {
            put("challengeId", challengeId)
            put("pin", pin)
            put("clientId", clientId)
            put("clientName", clientName)
        }
        val request = Request.Builder()
            .url("http://${target.host}:${target.port}/pair/complete")
            .post(body.toString().toRequestBody(RemoteHttpClient.JSON_MEDIA_TYPE))
            .build()
        manager.api.client.newCall(request).execute().use { response ->
            // An unreadable or non-JSON body is treated as an empty object.
            val json = try {
                JSONObject(response.body?.string() ?: "")
            } catch (e: Throwable) {
                JSONObject()
            }
            if (response.isSuccessful && json.optBoolean("ok", false)) {
                PairCompleteResult(
                    ok = true,
                    token = json.optString("token", ""),
                    pairKeyBase64 = json.optString("pairKey", ""),
                    deviceId = json.optString("deviceId", ""),
                    deviceName = json.optString("deviceName", "Lumora TV"),
                )
            } else {
                PairCompleteResult(
                    ok = false,
                    errorCode = json.optString("errorCode", "PAIRING_INVALID_PIN"),
                    message = json.optString("message", "Pairing failed."),
                    lockSecondsRemaining = json.optLong("lockSecondsRemaining", 0L),
                )
            }
        }
    } catch (e: Throwable) {
        PairCompleteResult(
            ok = false,
            message = e.message ?: "TV unreachable",
        )
    }

    // On success, persist the remembered TV and update in-memory state
    if (result.ok && !result.token.isNullOrBlank() && !result.pairKeyBase64.isNullOrBlank()) {
        val finalDeviceId = result.deviceId.ifBlank { target.deviceId }
        val finalDeviceName = result.deviceName.ifBlank { target.deviceName }
        val tv = PairedTvRecord(
            deviceId = finalDeviceId,
            deviceName = finalDeviceName,
            address = target.host,
            port = target.port,
            token = result.token,
            pairKeyBase64 = result.pairKeyBase64,
            pairedAtEpochMs = System.currentTimeMillis(),
        )
        manager.store.saveRememberedTv(tv, setActive = true)
        manager.targets[finalDeviceId] = target.copy(
            deviceId = finalDeviceId,
            deviceName = finalDeviceName,
            isPaired = true,
            isOnline = true,
        )
        manager.refreshTargets()
        manager.refreshStatus()
    }

    return result
}
