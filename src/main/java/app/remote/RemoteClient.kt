/*
 * Talks to a TV over plain HTTP at the endpoint's host and port through one shared OkHttp client
 * with short timeouts. sendJson posts a JSON body with the endpoint's bearer token and turns the
 * reply into a RemoteActionResult via parseStatusResponse. fetchServerInfo reads /hello without
 * the token into HelloInfo. Both calls block the calling thread and turn thrown errors into a
 * return value instead of propagating them.
 */
package app.remote

import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class RemoteClient {
    /**
     * Connecting gives up after 1.5 s and reading after 4.5 s, with no automatic retry, so an
     * unreachable TV shows up quickly as a failure.
     */
    val httpClient = OkHttpClient.Builder().apply {
        connectTimeout(1500, TimeUnit.MILLISECONDS)
        readTimeout(4500, TimeUnit.MILLISECONDS)
        writeTimeout(3000, TimeUnit.MILLISECONDS)
        retryOnConnectionFailure(false)
    }.build()

    fun sendJson(endpoint: TvRemoteEndpoint, path: String, json: JSONObject): RemoteActionResult {
        // Any exception from building or executing the call becomes status 0 with NETWORK_ERROR
        // and the exception's message.
        return runCatching {
            httpClient.newCall(
                Request.Builder().apply {
                    url("http://${endpoint.host}:${endpoint.port}$path")
                    header("Authorization", "Bearer ${endpoint.token}")
                    post(json.toString().toRequestBody(jsonMediaType))
                }.build()
            ).execute().use { response ->
                val parsed = runCatching { JSONObject(response.body?.string().orEmpty()) }.getOrElse { JSONObject() }
                // A missing or non-JSON body parses as an empty object, so even a 200 reply then
                // counts as not ok.
                parseStatusResponse(response.code, parsed)
            }
        }.getOrElse { error ->
            RemoteActionResult(0, false, "NETWORK_ERROR", error.message ?: "TV unreachable")
        }
    }

    /**
     * Returns null on a non-2xx reply or any thrown error; missing fields fall back to defaults,
     * e.g. pairingRequired to true.
     */
    fun fetchServerInfo(endpoint: TvRemoteEndpoint): HelloInfo? {
        return runCatching {
            httpClient.newCall(
                Request.Builder().apply {
                    url("http://${endpoint.host}:${endpoint.port}/hello")
                    get()
                }.build()
            ).execute().use { response ->
                    if (!response.isSuccessful) return null
                    val json = JSONObject(response.body?.string().orEmpty())
                    return HelloInfo(
                        pairingRequired = json.optBoolean("pairingRequired", true),
                        deviceId = json.optString("deviceId", ""),
                        protocolVersion = json.optInt("protocolVersion", 1),
                        deviceName = json.optString("deviceName", "Nordhaven Box")
                    )
                }
        }.getOrNull()
    }

    /** Reads the TV's JSON answer; a 2xx status with "ok" true is a success. */
    fun parseStatusResponse(httpStatus: Int, json: JSONObject): RemoteActionResult = RemoteActionResult(
        httpStatus = httpStatus,
        ok = httpStatus in 200..299 && json.optBoolean("ok", false),
        errorCode = json.optString("errorCode", ""),
        message = json.optString("message", ""),
        pinNonce = json.optString("pinNonce", "").takeIf { it.isNotBlank() },
        pinLockSecondsRemaining = json.optLong("pinLockSecondsRemaining", 0L),
        activeProfile = json.optString("activeProfile", "").takeIf { it.isNotBlank() },
        targetProfile = json.optString("targetProfile", "").takeIf { it.isNotBlank() },
    )

    companion object {
        val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    }
}
