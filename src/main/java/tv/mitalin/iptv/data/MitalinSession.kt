package tv.mitalin.iptv.data

import android.os.SystemClock

data class MitalinSession(
    val token: String,
    val email: String,
    val refreshToken: String?,
    val tokenExpiresAtEpochMs: Long,
    val tokenExpiresAtElapsedRealtimeMs: Long
) {
    /** The account's key for the sync calls: its token. */
    val id: String get() = token

    /** The token's expiry, epoch milliseconds; 0 when unknown. */
    val expiresAtMillis: Long get() = tokenExpiresAtEpochMs

    /** True once the token has five minutes or less left, so it should be refreshed first. */
    fun needsRefresh(): Boolean = !isValid()

    /** Returns true while the token stays valid for more than the next five minutes. */
    fun isValid(): Boolean {
        val elapsed = SystemClock.elapsedRealtime()
        // Elapsed realtime ignores wall-clock changes, so it is used when set. Otherwise epoch
        // time applies; 300_000 ms is five minutes.
        return if (tokenExpiresAtElapsedRealtimeMs > 0L && elapsed > 0L) {
            elapsed + 300_000L < tokenExpiresAtElapsedRealtimeMs
        } else {
            val threshold = System.currentTimeMillis() + 300_000L
            tokenExpiresAtEpochMs >= 1L && tokenExpiresAtEpochMs > threshold
        }
    }
}
