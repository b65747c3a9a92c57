/*
 * Merges the account's web "servers" config into local profile settings, but first runs gates in
 * order. A blank session token, web sync turned off (the setting defaults to on), an invalid
 * entitlement or a null fetch each return false before anything is written. applyServerConfig runs
 * after the profile loop whenever those gates pass.
 */
package tv.mitalin.iptv.data

import android.content.Context

class WebProfileSyncCheck(private val context: Context, private val accountKey: String) {
    /**
     * Fetches the account's "servers" config and copies each profile's catalog
     * order and disabled catalogs into local profiles without a local override.
     * Returns true when the active profile changed or applying the config
     * reported a change.
     */
    suspend fun check(): Boolean {
        val appContext = context.applicationContext
        if (AccountSessionStore(appContext.applicationContext).readSession()
                ?.token
                .isNullOrBlank()
        ) {
            return false
        }
        if (!appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
        ) {
            return false
        }
        if (!EntitlementManager(context).isEntitlementValid()) return false
        val config = AccountSyncManager.fetchWebConfig(
            AccountApiClient(context.applicationContext),
            accountKey,
            "servers",
        ) ?: return false
        val orderStore = ProfileSourceOrderStore(context)
        val nameByStableId =
            context.getSharedPreferences("profile_id_map", Context.MODE_PRIVATE)
        var activeOrderChanged = false
        val activeProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"

        for (profile in config.profiles) {
            // A config id "p1" mapped to "Kids" edits the local "Kids" profile. With no mapping,
            // the config's own name is used, and a blank name skips the profile.
            val profileName = nameByStableId.getString(profile.id, null) ?: profile.name
            if (profileName.isBlank()) continue

            // A dirty local list wins over the server. A null list in the config also leaves the
            // local list alone, and only a differing list is saved.
            if (!orderStore.isDirty(profileName, "server_catalog_order")) {
                profile.serverCatalogOrder?.let { names ->
                    val current = orderStore.loadList(profileName, "server_catalog_order")
                    if (current != names) {
                        orderStore.saveList(profileName, "server_catalog_order", names)
                        // Only changes to the active profile, read with "Default" as the fallback,
                        // count toward the return value.
                        if (profileName == activeProfile) activeOrderChanged = true
                    }
                }
            }
            if (!orderStore.isDirty(profileName, "server_disabled_catalogs")) {
                profile.disabledServerCatalogs?.let { names ->
                    val current = orderStore.loadList(profileName, "server_disabled_catalogs")
                    if (current != names) {
                        orderStore.saveList(profileName, "server_disabled_catalogs", names)
                        if (profileName == activeProfile) activeOrderChanged = true
                    }
                }
            }
        }

        val applied = AccountSyncManager.applyServerConfig(config, context)
        // applyServerConfig is called before the || is evaluated, so it runs even when an active
        // order has already changed.
        return applied || activeOrderChanged
    }
}
