/*
 * Checks a Plex URL and token by requesting the server root, then builds a server config from the
 * reply.
 */
package tv.mitalin.iptv.server

import java.util.UUID

suspend fun PlexClient.verifyServerBody(
    rawUrl: String,
    token: String,
    customName: String,
): Result<MediaServerConfig> = runCatching {
    val url = ServerStore.normalizeBaseUrl(rawUrl, 32400)
    require(url.isNotBlank()) { "Plex Server URL is required" }
    val tok = token.trim()
    require(tok.isNotBlank()) { "X-Plex-Token is required" }
    // The id is the first 10 hex characters of a random UUID.
    val id = UUID.randomUUID().toString().replace("-", "").take(10)
    val cfg = MediaServerConfig(
        id = id,
        type = ServerType.PLEX,
        name = customName.ifBlank { "Plex" },
        baseUrl = url,
        accessToken = tok,
        candidateUrls = listOf(url),
    )

    val body = PlexClient.http.newCall(buildRequest("$url/", cfg)).execute().use { rsp ->
        val code = rsp.code
        // Status 401 or 403 means a bad token, and any other failure is reported as a connection
        // problem. A missing body parses as {}.
        if (code == 401 || code == 403) error("HTTP $code: Invalid X-Plex-Token")
        if (!rsp.isSuccessful) error("HTTP $code: Unable to connect to Plex server")
        rsp.body?.string() ?: "{}"
    }
    val (serverName, machineIdentifier) = PlexClient.parseServerIdentity(body)

    // A non-blank custom name wins, then the reported server name, then Plex Server.
    cfg.copy(
        name = customName.trim().ifBlank { serverName ?: "Plex Server" },
        machineIdentifier = machineIdentifier ?: "",
    )
}
