/*
 * Sends a batch of config operations to the account API as one POST. It returns the server's
 * success flag, or null when the server or the staging path is unavailable. upload first derives a
 * stable operation id by hashing the token, the If-Unmodified-Since value and the streamed
 * operations JSON, and measures the JSON size in the same pass. Payloads above 800000 bytes are
 * streamed again in chunks through a staging action, and the POST then only names the staged
 * operation.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import kotlinx.coroutines.ensureActive
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import app.settings.ConfigStagingAction
import com.google.gson.Gson
import java.io.IOException
import java.io.OutputStreamWriter
import java.security.MessageDigest
import java.util.UUID
import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.Ref

class OperationsUploader(
    private val operations: JsonArray,
    private val token: String,
    private val ifUnmodifiedSince: String,
    private val client: AccountApiClient
) {
    /**
     * Empty input succeeds without any request. Returns null when staging reports itself
     * unsupported or the server answers 404, 405 or 409. Returns false when parseResponse yields
     * nothing.
     */
    suspend fun upload(): Boolean? {
        if (operations.size() == 0) return true
        // Captured so that it can be passed to the staging action and checked for cancellation
        // before the blocking call.
        val context = coroutineContext
        val gson = Gson()

        // The operation id is a name-based UUID over the credentials and the serialized operations.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(gson.toJson(listOf(token, ifUnmodifiedSince)).toByteArray(Charsets.UTF_8))
        // The digest stream fills this as the JSON is written, and it is read afterwards as the
        // payload size.
        val byteCount = Ref.LongRef()
        OutputStreamWriter(BatchLimitDigestStream(byteCount, digest), Charsets.UTF_8).use {
            gson.toJson(operations, it)
        }
        // The same token, timestamp string and operations yield the same id, so repeating the
        // upload reuses it.
        val operationId = UUID.nameUUIDFromBytes(digest.digest()).toString()
        val size = byteCount.element
        val plan = Plan(operationId, size)

        // Large payloads are uploaded in staged chunks before the commit request.
        if (size > 800000L) {
            // Set by the staging action; it decides whether an IOException ends quietly with null
            // or propagates.
            val stagingUnsupported = Ref.BooleanRef()
            try {
                val stageStream = ChunkingOutputStream(
                    ConfigStagingAction(context, client, token, ifUnmodifiedSince, plan, stagingUnsupported)
                )
                OutputStreamWriter(stageStream, Charsets.UTF_8).use { gson.toJson(operations, it) }
                // Pushes out bytes still held in the buffer once the writer has closed.
                stageStream.flushBuffer()
            } catch (e: IOException) {
                if (!stagingUnsupported.element) throw e
                return null
            }
        }

        val body = JsonObject().apply {
            addProperty("operationId", operationId)
            // This must match the staging test: at size 800001 the body carries staged=true
            // instead of the operations, while at 800000 they go inline.
            if (size > 800000L) {
                addProperty("staged", true)
            } else {
                add("operations", operations)
            }
        }.toString()
        // Throws if the coroutine was cancelled, so no request is sent after cancellation.
        context.ensureActive()

        val postBuilder = Request.Builder().apply {
            url("${client.baseUrl}/api/config/operations")
            header("Authorization", "Bearer $token")
            header("If-Unmodified-Since-Config", ifUnmodifiedSince)
            post(body.toRequestBody(client.requestMediaType))
            val cfgGrant = IptvSettings.lastErrorMessage
            if (cfgGrant != null) header("X-Parental-Grant", cfgGrant)
        }
        // execute() blocks the calling thread until the response arrives.
        val response = client.apiClient.newCall(postBuilder.build()).execute()
        if (response.code == 404 || response.code == 405 || response.code == 409) {
            // Closed here because this path returns before parseResponse sees the response.
            response.close()
            return null
        }
        val responseJson = AccountApiClient.parseResponse(response) ?: return false
        responseJson.get("updatedAt")?.takeIf { !it.isJsonNull }?.asString?.let { client.currentUserId = it }
        // A missing success field counts as false.
        return responseJson.get("success")?.asBoolean == true
    }
}
