/*
 * Carries an account sign-in's token and plan data; the expiry, server-time and refresh-token
 * fields may be null.
 */
package tv.mitalin.iptv.data

data class AccountSignInResult(
    val token: String,
    val email: String,
    val isPremium: Boolean,
    val plan: String,
    val isLifetime: Boolean,
    val entitlementExpiresAt: String?,
    val serverNow: String?,
    val refreshToken: String?,
    val tokenExpiresAt: String?
)
