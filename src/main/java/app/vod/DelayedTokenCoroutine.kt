package app.vod

import kotlinx.coroutines.withTimeout

/**
 * Runs [resolveToken] with an 1800 ms timeout.
 */
suspend fun delayedToken(token: String): Any? {
    // Going past 1800 ms throws TimeoutCancellationException rather than returning null.
    return withTimeout(1800) {
        resolveToken(token)
    }
}
