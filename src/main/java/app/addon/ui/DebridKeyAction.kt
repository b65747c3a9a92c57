/*
 * Acts as a click callback for one debrid provider's API key setting, and which of two actions it
 * takes depends on the constructor used. The secondary constructor, taking the activity first,
 * opens a text dialog prefilled with the current key and hands the entered value to
 * SettingsActionHandler. The primary constructor instead clears the key, saves the account change,
 * empties the stream prefetch cache, shows a toast and rebuilds the streams section.
 */
package app.addon.ui

import android.widget.Toast
import app.remote.SettingsActionHandler
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.ui.addon.AddonSettingsActivity

internal class DebridKeyAction(
    private val store: DebridStore,
    private val provider: DebridProvider,
    private val activity: AddonSettingsActivity,
    private val addonId: String
) : () -> Unit {
    // 0 opens the API key editor, 1 removes the stored key
    private var kind = 1

    constructor(
        activity: AddonSettingsActivity,
        provider: DebridProvider,
        store: DebridStore,
        addonId: String
    ) : this(store, provider, activity, addonId) {
        // Runs after the primary constructor has left kind at 1, so only this argument order
        // produces the editor.
        kind = 0
    }

    override fun invoke() {
        when (this.kind) {
            0 -> {
                val displayName = this.provider.displayName + " API Key"
                val listener = SettingsActionHandler(this.store, this.provider, this.activity, this.addonId, 1)
                this.activity.showTextInputDialog(
                    displayName,
                    this.provider.tokenHint,
                    this.store.apiKeyFor(this.provider),
                    SettingsSection.STREAMS,
                    this.addonId,
                ) { value -> listener.invoke(value) }
            }
            else -> {
                // Removal stores an empty string for the provider rather than deleting anything.
                this.store.setApiKeyFor(this.provider, "")
                AccountSyncManager.saveAccountChange(this.activity.applicationContext)
                StreamPrefetchCache.clear()
                val message = "${this.provider.displayName} key removed"
                Toast.makeText(this.activity, message, Toast.LENGTH_SHORT).show()
                this.activity.rebuildSection(SettingsSection.STREAMS, this.addonId, false)
            }
        }
    }
}
