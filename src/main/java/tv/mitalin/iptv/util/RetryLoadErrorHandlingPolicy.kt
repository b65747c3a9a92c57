package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy
import tv.mitalin.iptv.data.DiagnosticLog
import java.net.SocketTimeoutException

/**
 * Load error handling policy with retry backoff, HTTP error categorization,
 * DataType-aware logic, and track fallback.
 *
 * DataType-aware 404 handling:
 * - Media: 3 retries at 500ms * attempt
 * - Manifest: 2 retries at 400ms * attempt
 *
 * Transient HTTP codes (408, 500, 502, 503, 504): 500ms * attempt, 4 retries.
 *
 * Permanent errors (400, 401, 403, 404, 410): immediate fail (C.TIME_UNSET).
 *
 * Socket timeout: backoff 750ms/1500ms/3000ms.
 *
 * Track fallback catches 404s on media loads when a track fallback is available,
 * excluding the track for 60 seconds (FallbackSelection.FALLBACK_TYPE_TRACK).
 */
class RetryLoadErrorHandlingPolicy : DefaultLoadErrorHandlingPolicy(6) {

    /**
     * A 404 is in both the 404 rules and PERMANENT_CODES. The when in getRetryDelayMsFor checks
     * the 404 rules first, so PERMANENT_CODES only stops retries once their attempt limits are
     * used up.
     */
    companion object {
        private val TRANSIENT_CODES = setOf(500, 502, 503, 504, 408)
        private val PERMANENT_CODES = setOf(400, 401, 403, 404, 410)
        private const val BLACKLIST_POSITION_MS = 60_000L
    }

    override fun getFallbackSelectionFor(
        fallbackOptions: LoadErrorHandlingPolicy.FallbackOptions,
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): LoadErrorHandlingPolicy.FallbackSelection? {
        // Walks the cause chain, so an HTTP error wrapped in other exceptions is still recognised.
        val httpError = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        val code = httpError?.responseCode
        val data = loadErrorInfo.mediaLoadData

        val canFallback = fallbackOptions.isFallbackAvailable(LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK)

        // A 404 on a media segment with another track available excludes the current track for 60
        // s instead of retrying it. Any other error gets the default choice.
        if (code == 404
            && data.dataType == C.DATA_TYPE_MEDIA
            && canFallback
        ) {
            return LoadErrorHandlingPolicy.FallbackSelection(
                LoadErrorHandlingPolicy.FALLBACK_TYPE_TRACK,
                BLACKLIST_POSITION_MS,
            )
        }

        return super.getFallbackSelectionFor(fallbackOptions, loadErrorInfo)
    }

    override fun getRetryDelayMsFor(
        loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo,
    ): Long {
        val httpError = generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
            .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
            .firstOrNull()
        val code = httpError?.responseCode
        val errCount = loadErrorInfo.errorCount
        val data = loadErrorInfo.mediaLoadData

        // Branch order matters. A media 404 on attempt 4, or a manifest 404 on attempt 3, falls
        // through to PERMANENT_CODES and stops. A transient code past attempt 4 falls through to
        // the timeout check or the default delay. Example: a 503 on attempt 3 waits 1500 ms.
        val result: Long = when {
            // 404 on media: up to 3 retries at 500ms * attempt
            code == 404 && data.dataType == C.DATA_TYPE_MEDIA && errCount <= 3 -> {
                errCount * 500L
            }
            // 404 on manifest: up to 2 retries at 400ms * attempt
            code == 404 && data.dataType == C.DATA_TYPE_MANIFEST && errCount <= 2 -> {
                errCount * 400L
            }
            // Transient server errors: backoff 500ms * attempt, up to 4 retries
            code != null && code in TRANSIENT_CODES && errCount <= 4 -> {
                errCount * 500L
            }
            // Permanent errors: don't retry
            code != null && code in PERMANENT_CODES -> {
                C.TIME_UNSET
            }
            // Socket read timeout: backoff up to 3 seconds
            generateSequence<Throwable>(loadErrorInfo.exception) { it.cause }
                .any { it is SocketTimeoutException } -> {
                // The delay doubles per attempt and is capped at 3000 ms from the third attempt
                // on.
                when (errCount) {
                    1 -> 750L
                    2 -> 1500L
                    else -> 3000L
                }
            }
            // Default: DefaultLoadErrorHandlingPolicy's delay
            else -> super.getRetryDelayMsFor(loadErrorInfo)
        }
        // Log every scheduled retry; permanent failures (C.TIME_UNSET) are not logged.
        if (result != C.TIME_UNSET) {
            // Logging errors are swallowed so they cannot change the retry decision.
            runCatching {
                val http = if (code != null) " http=$code" else ""
                DiagnosticLog.log("load-retry", 20,
                    "type=${data.dataType} err=$errCount delayMs=$result$http" +
                        " cause=${loadErrorInfo.exception.javaClass.simpleName}",
                    "load-retry")
            }
        }
        return result
    }
}
