/*
 * Suspends until the repository has ensured the default addon is installed.
 */
package app.addon.ui

import tv.mitalin.iptv.ui.addon.AddonsBrowseActivity

suspend fun AddonsBrowseActivity.ensureAddonCoroutine() = repository.ensureDefaultAddonInstalled()
