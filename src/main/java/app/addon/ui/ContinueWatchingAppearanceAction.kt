/*
 * Callable action that reapplies the layout store's settings to a card row adapter through config.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonLayoutStore

class ContinueWatchingAppearanceAction(
    private val adapter: CardRowAdapter,
    private val store: AddonLayoutStore
) : () -> Unit {
    override fun invoke() {
        adapter.config(store)
    }
}
