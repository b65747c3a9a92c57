/*
 * Posts a batch of field-page requests, wrapped as a JSON body {"requests": [...]}, with the
 * profile token. A null reply becomes an IOException.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.io.IOException

class ProfileFieldsFetcher(private val client: AccountApiClient, private val profileToken: String) {

    suspend fun fetch(requests: JsonArray): JsonObject =
        client.postJson(
            "/api/config/field-pages",
            JsonObject().apply { add("requests", requests) }.toString(),
            profileToken,
        ) ?: throw IOException("Missing profile fields")
}
