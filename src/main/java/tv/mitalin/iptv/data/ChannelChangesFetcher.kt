/*
 * Fetches channel changes between two tokens for a profile. A null client result becomes an
 * IOException, so callers always get a JsonObject.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import java.io.IOException

class ChannelChangesFetcher(private val client: AccountApiClient, private val profileToken: String) {

    suspend fun fetch(fromToken: String?, untilToken: String?): JsonObject =
        client.sendRequest(
            "/api/config/channel-changes?after=$fromToken&until=$untilToken",
            profileToken,
        ) ?: throw IOException("Missing channel changes")
}
