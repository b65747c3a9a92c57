/*
 * Turns one Debrid API-key action into a callback whose mode is set by which constructor is used.
 * Mode 0 opens an input editor prefilled with the stored key. Any other mode clears the key. Both
 * paths empty StreamPrefetchCache, notify the activity and redraw the Debrid page for the same key
 * string, so no prefetched stream outlives a key change.
 */
package app.settings

import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class DebridKeyLambda private constructor(
    private val mode: Int,
    private val store: DebridStore,
    private val provider: DebridProvider,
    private val activity: SettingsHubActivity,
    private val key: String,
) : () -> Unit {

    /**
     * This argument order yields mode 1, the clear action.
     */
    constructor(store: DebridStore, provider: DebridProvider, activity: SettingsHubActivity, key: String) :
        this(1, store, provider, activity, key)

    /**
     * This argument order yields mode 0, the key editor.
     */
    constructor(activity: SettingsHubActivity, provider: DebridProvider, store: DebridStore, key: String) :
        this(0, store, provider, activity, key)

    override fun invoke() {
        when (mode) {
            // Opens the API key editor.
            0 -> {
                // The editor takes a title, a hint, the current key as its initial text, the save
                // label, a save callback, and a cancel callback that only redraws the page.
                SettingsHubActivity.showInputValue(
                    activity,
                    "${provider.displayName} API Key",
                    provider.tokenHint,
                    store.apiKeyFor(provider),
                    "Save Key",
                    { entered: String ->
                        // The key is stored and prefetched streams dropped; a non-empty key is
                        // then checked with the service.
                        val apiKey = entered.trim()
                        // Trimming first means a whitespace-only entry is stored as an empty key
                        // and skips verification below.
                        store.setApiKeyFor(provider, apiKey)
                        StreamPrefetchCache.clear()
                        activity.onSettingsChanged()
                        activity.showDebridSettings(key)
                        // Verification runs only after the page has been redrawn, so the key is
                        // already saved whatever the check reports.
                        if (apiKey.isNotEmpty()) activity.lifecycleScope.launch(block = VerifyDebridAccount(provider, apiKey, activity))
                    },
                    { activity.showDebridSettings(key) },
                    64,
                )
            }

            // Clears the stored API key.
            else -> {
                // An empty string is stored, the same value the editor saves for a blank entry.
                store.setApiKeyFor(provider, "")
                StreamPrefetchCache.clear()
                activity.onSettingsChanged()
                Toast.makeText(
                    activity,
                    "${provider.displayName} API key cleared",
                    Toast.LENGTH_SHORT,
                ).show()
                activity.showDebridSettings(key)
            }
        }
    }
}
