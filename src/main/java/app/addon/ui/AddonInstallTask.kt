package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonManagerActivity

internal suspend fun AddonManagerActivity.installAddonTask(addonId: String) =
    repository.installAddon(addonId)
