package app.ui

import android.app.Activity
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.EntitlementManager

/**
 * Asks the account service for the signed-in account's status, stores the entitlement it reports
 * and returns whether the account is premium; false when signed out. The result is untyped:
 * premiumUnlockSuspend casts it to Boolean.
 */
suspend fun `premiumStatusSuspend`(activity: Activity): Any? {
    val token = AccountSessionStore(activity).readSession()?.token ?: return false
    val status = AccountApiClient(activity).fetchAccount(token)
    EntitlementManager(activity).saveEntitlement(status.plan, token, status.entitlementExpiresAt, status.serverNow, status.isPremium)
    return status.isPremium
}
