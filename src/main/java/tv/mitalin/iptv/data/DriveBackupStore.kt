/*
 * Keeps Google Drive OAuth settings and tokens in private preferences and uses them for the backup
 * calls. The access token, refresh token and client secret pass through SecureStringStore when
 * read, and a refreshed token passes through it when stored. getValidAccessToken returns the
 * stored token, or near expiry posts the refresh token to Google's token endpoint and stores the
 * new token and expiry. Most suspend methods move their work onto the IO dispatcher and return a
 * Result. parseErrorMessage reduces Google's error bodies to one message line.
 */
package tv.mitalin.iptv.data

import android.content.Context
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class DriveBackupStore(context: Context) {
    /**
     * Holding the application context keeps the store from holding on to an Activity passed in.
     */
    internal val appContext = context.applicationContext
    internal val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Returns the stored access token, refreshing it when it is missing or expires within a minute. */
    fun getValidAccessToken(): String {
        val token = SecureStringStore.decrypt(appContext, prefs.getString(KEY_ACCESS_TOKEN, "")).trim()
        val expiresAtMs = prefs.getLong(KEY_EXPIRES_AT_MS, 0L)
        val now = System.currentTimeMillis()
        // A stored expiry of 0 counts as unknown, and the token is used as it is. Otherwise the
        // token needs a minute of slack: with 30 s left, now + 60 000 ms passes the expiry, and a
        // refresh follows.
        if (token.isNotEmpty() && (expiresAtMs == 0L || now + 60_000L < expiresAtMs)) {
            return token
        }

        val refreshToken = SecureStringStore.decrypt(appContext, prefs.getString(KEY_REFRESH_TOKEN, "")).trim()
        val clientId = prefs.getString(KEY_CLIENT_ID, "")?.trim().orEmpty()
        val clientSecret = SecureStringStore.decrypt(appContext, prefs.getString(KEY_CLIENT_SECRET, "")).trim()
        // Without a refresh token or client id no refresh can happen, so a present token is
        // returned even if it has expired. The call fails only when no token is stored at all.
        if (refreshToken.isEmpty() || clientId.isEmpty()) {
            if (token.isNotEmpty()) return token
            throw IllegalStateException("Google Drive is not connected. Connect your Google account or supply an access token first.")
        }

        val form = FormBody.Builder()
            .add("client_id", clientId)
            .add("refresh_token", refreshToken)
            .add("grant_type", "refresh_token")
        if (clientSecret.isNotEmpty()) form.add("client_secret", clientSecret)
        val request = Request.Builder()
            .url("https://oauth2.googleapis.com/token")
            .post(form.build())
            .build()
        // execute() blocks the calling thread, so callers must already be off the main thread, as
        // downloadBackup is inside withContext(IO).
        val rawResponse = ChannelHelper.client()
            .newCall(request)
            .execute()
        rawResponse.use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IOException("Google Drive token refresh failed (HTTP ${response.code}): ${Companion.parseErrorMessage(body)}")
            }
            // A non-JSON body or a missing access_token throws here. expires_in defaults to 3600
            // s, which sets the stored expiry to now + 3 600 000 ms. The refresh token stays as
            // stored.
            val json = JSONObject(body)
            val refreshed = json.getString("access_token")
            val expiresIn = json.optLong("expires_in", 3600L)
            prefs.edit()
                .putString(KEY_ACCESS_TOKEN, SecureStringStore.encrypt(appContext, refreshed))
                .putLong(KEY_EXPIRES_AT_MS, System.currentTimeMillis() + expiresIn * 1000L)
                .apply()
            return refreshed
        }
    }

    /** The OAuth client id the user entered. */
    var clientId: String
        get() = prefs.getString(KEY_CLIENT_ID, "")?.trim().orEmpty()
        set(value) = saveClientId(value)

    /** [getStatus] under the names the settings screens call it by. */
    fun state(): DriveAuthStatus = getStatus()

    fun getAccountState(): DriveAuthStatus = getStatus()

    fun getStatus(): DriveAuthStatus {
        val clientId = prefs.getString(KEY_CLIENT_ID, "")?.trim().orEmpty()
        val accessToken = SecureStringStore.decrypt(appContext, prefs.getString(KEY_ACCESS_TOKEN, "")).trim()
        val refreshToken = SecureStringStore.decrypt(appContext, prefs.getString(KEY_REFRESH_TOKEN, "")).trim()
        val expiresAtMs = prefs.getLong(KEY_EXPIRES_AT_MS, 0L)
        val accountLabel = prefs.getString(KEY_ACCOUNT_LABEL, null)
        // connected ignores the expiry, so an expired access token with no refresh token still
        // reports connected.
        return DriveAuthStatus(
            connected = accessToken.isNotBlank() || refreshToken.isNotBlank(),
            clientId = clientId,
            hasRefreshToken = refreshToken.isNotBlank(),
            expiresAtEpochMs = expiresAtMs,
            accountLabel = accountLabel,
        )
    }

    fun saveClientId(clientId: String) {
        val editor = prefs.edit()
        editor.putString(KEY_CLIENT_ID, clientId.trim())
        editor.apply()
    }

    /** Starts the device sign-in for [clientId]: the code the user enters at Google's page. */
    suspend fun startDeviceCode(clientId: String): Result<DeviceCodeSession> = withContext(Dispatchers.IO) {
        GoogleDeviceCodeRequest(clientId, this@DriveBackupStore)(this)
    }

    /** Exchanges the device code for tokens once the user approved it, and stores them. */
    suspend fun pollDeviceToken(deviceCode: String): Result<DriveAuthStatus> = DeviceTokenPoller(this, deviceCode).poll()

    /** Uploads [json] as the Drive file [fileName]. */
    suspend fun uploadBackup(json: String, fileName: String): Result<DriveBackupFile> = withContext(Dispatchers.IO) {
        DriveBackupUploader(this@DriveBackupStore, json, fileName).upload()
    }

    /** The newest backups, at most [limit]. */
    suspend fun listBackups(limit: Int): Result<List<DriveBackupFile>> = withContext(Dispatchers.IO) {
        DriveBackupLister(this@DriveBackupStore, limit).list()
    }

    /** The backup JSON of the Drive file [fileId]; a failure, including a non-success status, comes back as one. */
    suspend fun downloadBackup(fileId: String): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val id = fileId.trim()
            // A blank id, after trimming, fails before any token refresh or request.
            require(id.isNotBlank()) { "Google Drive file ID is required." }
            val token = getValidAccessToken()
            val request = Request.Builder()
                .url("https://www.googleapis.com/drive/v3/files/$id?alt=media")
                .header("Authorization", "Bearer $token")
                .get()
                .build()
            ChannelHelper.httpClient().newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // peekBody reads at most 8192 bytes of the error body to build the message.
                    throw IOException("Google Drive download failed (HTTP ${response.code}): " + parseErrorMessage(response.peekBody(8192L).string()))
                }
                // A response without a body yields an empty string as a success.
                response.body?.byteStream()?.use { BackupManager.readBackupJson(it) }.orEmpty()
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "google_drive_backup_prefs"
        private const val KEY_CLIENT_ID = "client_id"
        private const val KEY_CLIENT_SECRET = "client_secret"
        private const val KEY_ACCESS_TOKEN = "access_token"
        private const val KEY_REFRESH_TOKEN = "refresh_token"
        private const val KEY_EXPIRES_AT_MS = "expires_at_ms"
        private const val KEY_ACCOUNT_LABEL = "account_label"

        /**
         * Returns the first match in this order: error_description, a nested error.message, a
         * plain error field, or else the first 180 characters. A non-JSON body gives its first 180
         * characters, or a fixed message when those are blank.
         */
        internal fun parseErrorMessage(body: String): String =
            runCatching {
                val json = JSONObject(body)
                when {
                    json.has("error_description") -> json.getString("error_description")
                    json.optJSONObject("error")?.has("message") == true -> json.getJSONObject("error").getString("message")
                    json.has("error") -> json.getString("error")
                    else -> body.take(180)
                }
            }.getOrElse { body.take(180).ifBlank { "Unknown Google Drive error" } }
    }
}
