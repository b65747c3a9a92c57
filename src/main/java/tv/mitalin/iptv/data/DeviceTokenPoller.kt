/*
 * Polls the Google OAuth token endpoint once with a device code, using the client id and decrypted
 * client secret kept in the DriveBackupStore preferences. On success it encrypts and stores the
 * access token, the refresh token when one is returned, and the expiry time, then returns the
 * store's account state. Any failure, such as a missing client id, an HTTP error or malformed
 * JSON, comes back as a failed Result instead of being thrown.
 */
package tv.mitalin.iptv.data

import androidx.core.content.edit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException

class DeviceTokenPoller(
    private val tokenStore: DriveBackupStore,
    private val deviceCode: String,
) {
    suspend fun poll(): Result<DriveAuthStatus> = withContext(Dispatchers.IO) {
        runCatching {
            val (clientId, secret) = tokenStore.prefs.let { prefs ->
                val ctx = tokenStore.appContext
                (prefs.getString("client_id", "")?.trim().orEmpty()) to
                    SecureStringStore.decrypt(ctx, prefs.getString("client_secret", "")).trim()
            }
            // require throws before any request is made, and runCatching turns that into a failed
            // Result.
            require(clientId.isNotBlank()) { "Configure a Google OAuth Client ID first." }
            val form = FormBody.Builder()
                .add("client_id", clientId)
                .add("device_code", deviceCode.trim())
                .add("grant_type", "urn:ietf:params:oauth:grant-type:device_code")
            // The secret is optional and is sent only when a non-blank one is stored.
            if (secret.isNotBlank()) form.add("client_secret", secret)
            val request = Request.Builder()
                .url("https://oauth2.googleapis.com/token")
                .post(form.build())
                .build()
            ChannelHelper.client().newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    throw IOException(DriveBackupStore.parseErrorMessage(raw))
                }
                val json = JSONObject(raw)
                val accessToken = json.getString("access_token")
                val refreshToken = json.optString("refresh_token", "")
                // expires_in defaults to 3600 seconds, so a response without it is treated as
                // expiring one hour from now.
                val expiresMs = System.currentTimeMillis() +
                    json.optLong("expires_in", 3600) * 1000L
                tokenStore.prefs.edit {
                    putString("access_token", SecureStringStore.encrypt(tokenStore.appContext, accessToken))
                    // A missing or blank refresh token leaves any previously stored one in place.
                    if (refreshToken.isNotBlank()) {
                        putString("refresh_token", SecureStringStore.encrypt(tokenStore.appContext, refreshToken))
                    }
                    putLong("expires_at_ms", expiresMs)
                }
                tokenStore.getAccountState()
            }
        }
    }
}
