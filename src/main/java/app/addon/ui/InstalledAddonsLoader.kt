/*
 * Requests the installed addons from the manager activity's repository, passing true, and returns
 * that result.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonRepository
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

class InstalledAddonsLoader(private val activity: AddonManagerActivity) {
    suspend operator fun invoke() = run {
        val repository: AddonRepository = activity.repository
        repository.installedAddons(true)
        }
    }
