/*
 * Carries one account grant: access and refresh tokens, expiry time, username, and three flags
 * that default on.
 */
package tv.mitalin.iptv.data.tracking

class SimklDeviceAuth {
    data class Grant(
        val access: String,
        val refresh: String,
        val expiresAt: Long,
        val username: String = "",
        val enabled: Boolean = true,
        val scrobble: Boolean = true,
        val history: Boolean = true,
    )
}
