package tv.mitalin.iptv.data

import java.util.concurrent.TimeUnit

internal suspend fun AccountApiClient.putStateCoroutine(
    payload: String,
    bearerToken: String?
): Any? {
    // The second value tells whether the body was gzip-compressed.
    val encoded = AccountApiClient.encodeBody(payload)
    val okRequest = C.e_2()
    okRequest.k("$baseUrl/api/state")
    okRequest.g("PUT", encoded.first)
    // The header is sent only when the body was actually compressed.
    if (encoded.second) okRequest.f("Content-Encoding", "gzip")
    // With no token the request is sent without an Authorization header.
    if (bearerToken != null) okRequest.f("Authorization", "Bearer $bearerToken")
    val clientBuilder = okClient.a()
    clientBuilder.b(20L, TimeUnit.SECONDS)
    return parseResponse(
        t1.C_2(clientBuilder)
            .b(okRequest.b())
            .f()
    )
}
