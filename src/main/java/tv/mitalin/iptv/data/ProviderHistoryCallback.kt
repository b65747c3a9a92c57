package tv.mitalin.iptv.data

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ProviderHistoryCallback(
    private val continuation: CancellableContinuation<List<tv.mitalin.iptv.data.db.EpgProgrammeEntity>>,
    private val providerName: String,
    private val fromTime: Long,
    private val toTime: Long,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        continuation.resumeWith(Result.failure(e))
    }

    /**
     * Any failure inside runCatching resumes the coroutine with that exception. This covers a
     * non-2xx status, a missing body and a parse error.
     */
    override fun onResponse(call: Call, response: Response) {
        continuation.resumeWith(runCatching {
            // use() closes the response whether or not parsing succeeds.
            response.use { httpResponse ->
                require(httpResponse.isSuccessful) { "Provider history returned HTTP ${httpResponse.code}." }
                val body = checkNotNull(httpResponse.body) { "Provider history was empty." }
                // Only listings for providerName between fromTime and toTime are parsed from the
                // streamed body.
                EpgListingsParser.parseEpgListings(body.byteStream(), providerName, fromTime, toTime)
            }
        })
    }
}
