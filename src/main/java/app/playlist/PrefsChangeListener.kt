package app.playlist

import android.content.SharedPreferences

/**
 * Runs [onChange] with the changed key. SharedPreferences keeps its listeners only weakly, so the
 * owner keeps this object in a field for as long as it should fire.
 */
class PrefsChangeListener(private val onChange: (String?) -> Any?) : SharedPreferences.OnSharedPreferenceChangeListener {
    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences?, key: String?) {
        onChange(key)
    }
}
