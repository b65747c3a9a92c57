/*
 * Sends one verify or set call to the parental endpoint and returns the JSON reply tagged with its
 * HTTP status.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

internal suspend fun parentalPinRequest(
    settings: AccountApiClient,
    accountToken: String,
    newPin: String?,
    pin: String
): JsonObject {
    val payload = JsonObject().apply {
        // A null newPin means verify; otherwise both PINs are sent.
        addProperty("action", if (newPin == null) "verify" else "set")
        addProperty("pin", pin)
        newPin?.let { addProperty("newPin", it) }
    }
    val request = Request.Builder()
        .url("${settings.baseUrl}/api/parental")
        .header("Authorization", "Bearer $accountToken")
        .post(payload.toString().toRequestBody(settings.requestMediaType))
        .build()
    // Only the read timeout changes, to 8 seconds.
    val pinClient = settings.apiClient.newBuilder().readTimeout(8, TimeUnit.SECONDS).build()
    val result = pinClient.newCall(request).execute()
    return result.use { response ->
        if (response.code >= 500) {
            throw IOException("Parental service is temporarily unavailable.")
        }
        (response.body?.string()?.let(JsonParser::parseString)?.asJsonObject ?: JsonObject())
            .apply { addProperty("httpStatus", response.code) }
    }
}
