/*
 * Starts the OAuth device authorization flow with Google. It trims and saves the client ID, then
 * posts a form asking for the drive.file scope. The reply is parsed into a DeviceCodeSession. The
 * whole body runs inside runCatching, so a blank ID, a network error, an HTTP error or bad JSON
 * all come back as a failed Result instead of being thrown.
 */
package tv.mitalin.iptv.data

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

internal class GoogleDeviceCodeRequest(
    private val clientId: String,
    private val authStore: DriveBackupStore,
) {
    suspend operator fun invoke(scope: CoroutineScope): Result<DeviceCodeSession> {
        return runCatching {
            val trimmed = clientId.trim()
            require(trimmed.isNotBlank()) { "Google OAuth Client ID is required." }
            // The ID is saved before the request, so it stays stored even when the request fails.
            authStore.saveClientId(trimmed)

            val request = Request.Builder()
                .url("https://oauth2.googleapis.com/device/code")
                .post(
                    okhttp3.FormBody.Builder()
                        .add("client_id", trimmed)
                        .add("scope", "https://www.googleapis.com/auth/drive.file")
                        .build(),
                )
                .build()

            // execute blocks the calling thread, and use closes the response on every path.
            ChannelHelper.client().newCall(request).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException(
                        "Google device code request failed (HTTP ${response.code}): ${
                            DriveBackupStore.parseErrorMessage(body)
                        }",
                    )
                }
                val json = JSONObject(body)
                // A missing device_code or user_code makes getString throw, which turns into a
                // failure. The URL falls back to verification_uri and then to the fixed address.
                // Missing timings default to 1800 and 5 seconds.
                DeviceCodeSession(
                    deviceCode = json.getString("device_code"),
                    userCode = json.getString("user_code"),
                    verificationUrl = json.optString("verification_url")
                        .ifBlank { json.optString("verification_uri", "https://www.google.com/device") },
                    expiresInSeconds = json.optInt("expires_in", 1800),
                    intervalSeconds = json.optInt("interval", 5),
                )
            }
        }
    }
}
