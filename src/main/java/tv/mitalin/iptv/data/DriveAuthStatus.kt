/*
 * Snapshot of the Drive sign-in state, with token expiry in epoch milliseconds.
 */
package tv.mitalin.iptv.data

data class DriveAuthStatus(
    val connected: Boolean,
    val clientId: String,
    val hasRefreshToken: Boolean,
    val expiresAtEpochMs: Long,
    val accountLabel: String?,
)
