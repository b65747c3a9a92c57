/*
 * Holds an account's email, premium and lifetime flags, plan name and optional timestamp strings.
 */
package tv.mitalin.iptv.data

data class AccountStatus(
        val email: String,
        val isPremium: Boolean,
        val plan: String,
        val isLifetime: Boolean,
        val entitlementExpiresAt: String?,
        val serverNow: String?,
)
