/*
 * Sends one profile's config changes to the account server as a PATCH to "/api/config". The JSON
 * body maps profileKey to the changes under "changes" and to the sync baseline under
 * "syncBaseline". ChannelHelper.prepareBody may gzip the body, which decides the Content-Encoding
 * header. The call runs on a copy of the client's OkHttp client with a 30-second read timeout and
 * blocks until the reply arrives. It returns true only if the parsed reply has "success" true.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.util.concurrent.TimeUnit

class PushConfigChanges(private val client: AccountApiClient, private val authToken: String, private val profileKey: String, private val changes: JsonArray, private val syncBaseline: JsonArray) {
    suspend fun run(): Boolean {
        var success = false
        val payload = JsonObject().apply {
            val changesObject = JsonObject().apply {
                add(this@PushConfigChanges.profileKey, this@PushConfigChanges.changes)
            }
            add("changes", changesObject)
            val baselineObject = JsonObject().apply {
                add(this@PushConfigChanges.profileKey, this@PushConfigChanges.syncBaseline)
            }
            add("syncBaseline", baselineObject)
        }
        // The second value tells whether the body was gzip-compressed
        val result = ChannelHelper.prepareBody(payload.toString())
        val body = result.component1() as okhttp3.RequestBody
        val gzipped = result.component2() as Boolean
        val request = okhttp3.Request.Builder().url(client.baseUrl + "/api/config").method("PATCH", body).header("Authorization", "Bearer $authToken").apply {
            if (gzipped) {
                header("Content-Encoding", "gzip")
            }
            val grantToken = IptvSettings.lastErrorMessage
            if (grantToken != null) {
                header("X-Parental-Grant", grantToken)
            }
        }.build()
        // newBuilder keeps the shared client's pool and settings and changes only the read timeout
        // for this call.
        val client = this@PushConfigChanges.client.apiClient.newBuilder().readTimeout(30, TimeUnit.SECONDS).build()
        // Network errors from execute() propagate to the caller rather than returning false.
        val response = client.newCall(request).execute()
        val json = AccountApiClient.parseResponse(response)
        if (json != null) {
            val updatedAtElem = json.get("updatedAt")
            if (updatedAtElem != null && !updatedAtElem.isJsonNull) {
                updatedAtElem.asString?.let { newUpdatedAt ->
                    this@PushConfigChanges.client.currentUserId = newUpdatedAt
                }
            }
        }
        // success stays false when parsing gives null or the field is absent.
        if (json != null) {
            val successElem = json.get("success")
            if (successElem != null && successElem.asBoolean) {
                success = true
            }
        }
        return success
    }
}
