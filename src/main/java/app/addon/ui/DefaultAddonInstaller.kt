package app.addon.ui

import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.ui.addon.AddonManagerActivity

/**
 * Installs the default addon through the activity's repository.
 */
class DefaultAddonInstaller(val activity: AddonManagerActivity) {
    /**
     * Suspends until ensureDefaultAddonInstalled finishes and returns its result.
     */
    suspend operator fun invoke(scope: CoroutineScope) = activity.repository.ensureDefaultAddonInstalled()
}
