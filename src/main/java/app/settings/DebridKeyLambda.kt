package app.settings

import android.widget.Toast
import app.remote.SettingsActionHandler
import tv.mitalin.iptv.addon.DebridProvider
import tv.mitalin.iptv.addon.DebridStore
import tv.mitalin.iptv.addon.StreamPrefetchCache
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * mode 0 opens the key editor, and any other mode clears the key. The store-first constructor
 * clears; the activity-first constructor opens the editor.
 */
class DebridKeyLambda private constructor(
    private val mode: Int,
    private val store: DebridStore,
    private val provider: DebridProvider,
    private val activity: SettingsHubActivity,
    private val key: String,
) : () -> Unit {

    constructor(store: DebridStore, provider: DebridProvider, activity: SettingsHubActivity, key: String) :
        this(1, store, provider, activity, key)

    constructor(activity: SettingsHubActivity, provider: DebridProvider, store: DebridStore, key: String) :
        this(0, store, provider, activity, key)

    override fun invoke() {
        when (mode) {
            // Opens the API key editor.
            0 -> {
                // The editor starts filled with the key currently stored for this provider.
                activity.showApiKeyDialog(
                    title = "${provider.displayName} API Key",
                    hint = provider.tokenHint,
                    value = store.apiKeyFor(provider),
                    positiveLabel = "Save Key",
                    onValue = SettingsActionHandler(store, provider, activity, key, 11),
                    onSkip = ToggleAction(activity, key, 5),
                )
            }

            // Clears the stored API key.
            else -> {
                // Clearing follows a fixed order: store the key, drop prefetched streams, reset
                // the screen, show the toast, then reopen debrid settings so they show the new
                // state.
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
