/*
 * Sends a state payload to the account API as a PUT to /api/state. The body is gzip-compressed
 * when SyncHelper chooses to, and a bearer token is attached when present. The response goes to
 * parseResponse.
 */
package tv.mitalin.iptv.data

import java.util.concurrent.TimeUnit

internal suspend fun AccountApiClient.putStateCoroutine(
    payload: String,
    bearerToken: String?
): Any? {
    // The second value tells whether the body was gzip-compressed.
    val encoded = SyncHelper.gzipCompressedBody(payload)
    val okRequest = okhttp3.Request.Builder()
    okRequest.url("$baseUrl/api/state")
    okRequest.method("PUT", encoded.first)
    if (encoded.second) okRequest.header("Content-Encoding", "gzip")
    if (bearerToken != null) okRequest.header("Authorization", "Bearer $bearerToken")
    // newBuilder gives this call a 20-second timeout without changing the shared httpClient.
    // execute() blocks the calling thread, because no dispatcher switch happens here.
    val clientBuilder = httpClient.newBuilder()
    clientBuilder.callTimeout(20L, TimeUnit.SECONDS)
    return AccountApiClient.parseResponse(
        clientBuilder.build()
            .newCall(okRequest.build())
            .execute()
    )
}
