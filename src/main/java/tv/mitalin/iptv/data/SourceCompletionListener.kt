/*
 * Calls the callback when a key in keys changes, or when a key of the form
 * source_completion_..._sourceId changes.
 */
package tv.mitalin.iptv.data

import android.content.SharedPreferences

class SourceCompletionListener(
    private val keys: Set<String>,
    private val callback: () -> Unit,
    private val sourceId: String
) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(preferences: SharedPreferences?, key: String?) {
        // With sourceId "7", a key such as "source_completion_epg_7" matches.
        if (key in keys || key != null && key.startsWith("source_completion_") && key.endsWith("_$sourceId")) {
            callback()
        }
    }
}
