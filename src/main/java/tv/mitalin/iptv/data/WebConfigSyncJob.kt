/*
 * Fetches the web config with the given license key and applies it. It skips when signed out, when
 * syncing is disabled, when the entitlement is invalid or when the fetch returns null.
 */
package tv.mitalin.iptv.data

import android.content.Context

internal suspend fun syncWebConfig(context: Context, licenseKey: String) {
    val appContext = context.applicationContext
    val sessions = AccountSessionStore(appContext.applicationContext)
    val session = sessions.readSession()
    // Web sync counts as enabled when the preference was never set, and a blank token stops here.
    if (session == null || session.token.isBlank() || !appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) return
    if (!EntitlementManager(context).isEntitlementValid()) return
    val config = AccountSyncManager.fetchWebConfig(AccountApiClient(context.applicationContext), licenseKey, "security") ?: return
    // Only applies the config if the account has not changed during the fetch.
    if (AccountSessionStore(context).readSession()?.token != licenseKey) return
    AccountSyncManager.applyWebConfig(context, config)
}
