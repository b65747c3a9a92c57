/*
 * Forwards the activity and the linked account's token to a single addon import call and returns
 * whatever that import returns.
 */
package app.addon.ui

import tv.mitalin.iptv.data.AccountLink
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

internal class AddonInstallCoroutine(
    private val activity: AddonManagerActivity,
    private val link: AccountLink,
) {
    suspend fun run(): Any? {
        return AccountSyncManager.importAddons(this.activity, this.link.token)
    }
}
