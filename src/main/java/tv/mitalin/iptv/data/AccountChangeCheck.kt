package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import java.io.IOException

/** Requests the live account state (or only its revision); fails when no response is available. */
internal suspend fun AccountApiClient.AccountChangeCheck(
    revisionOnly: Boolean,
    clientVersion: String
): JsonObject {
    // The query is appended only when revisionOnly is set.
    val path = "/api/account/live" + if (revisionOnly) "?revisionOnly=1" else ""
    // A null response becomes an IOException, so callers handle one failure type.
    return postJsonGet(path, clientVersion)
        ?: throw IOException("Account change check unavailable")
}
