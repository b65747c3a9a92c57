/*
 * Installs an addon from a URL through the activity's repository.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonManagerActivity

internal suspend fun AddonManagerActivity.installAddonTask(url: String) =
    repository.installAddon(url)
