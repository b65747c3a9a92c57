/*
 * Applies a settings switch to the debrid store. Kind 0 turns debrid on or off, and any other kind
 * sets cached-only. In both cases the activity is then told that settings changed.
 */
package app.settings

import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

final
class DebridToggleListener(private val debridStore: DebridStore, private val activity: SettingsHubActivity, private val kind: Int) : (Boolean) -> Unit {

    override fun invoke(value: Boolean) {
        when (kind) {
            0 -> {
                debridStore.enabled = value
                // Cache entries gathered under the previous debrid state are discarded before the
                // page is redrawn.
                StreamPrefetchCache.clear()
                activity.onSettingsChanged()
                activity.showDebridSettings("debrid:enabled")
            }
            else -> {
                debridStore.cachedOnly = value
                activity.onSettingsChanged()
            }
        }
    }
}
