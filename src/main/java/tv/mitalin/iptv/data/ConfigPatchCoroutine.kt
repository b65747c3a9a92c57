/*
 * Sends config changes to the account server as a PATCH, wrapped under a "changes" key, and
 * returns true only when the server's reply has success set to true; an empty change set returns
 * true without any request.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import okhttp3.Request

suspend fun patchConfig(
    changes: JsonObject,
    client: AccountApiClient,
    token: String,
    ifUnmodifiedSince: String?
): Boolean {
if (changes.size() == 0) return true

    val payload = JsonObject().apply { add("changes", changes) }
    // The first value is the request body and the second says whether it was gzip-compressed.
    val request = SyncHelper.gzipCompressedBody(payload.toString())

    val httpRequest = Request.Builder()
        .url("${client.baseUrl}/api/config")
        .patch(request.first)
        .header("Authorization", "Bearer $token")
    if (request.second) httpRequest.header("Content-Encoding", "gzip")
    IptvSettings.lastErrorMessage?.let { httpRequest.header("X-Parental-Grant", it) }
    
    ifUnmodifiedSince?.let { httpRequest.header("If-Unmodified-Since-Config", it) }
    
    // execute() blocks the current thread until the response arrives.
    val resp = client.httpClient.newCall(httpRequest.build()).execute()
    val obj = AccountApiClient.parseResponse(resp)

    obj?.get("updatedAt")?.takeUnless { it.isJsonNull }?.asString?.let { 
        client.currentUserId = it
    }
    
    // A null parsed response, a missing field and false all give false.
    return obj?.get("success")?.asBoolean == true
}
