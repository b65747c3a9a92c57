/*
 * Routes one-argument setting callbacks to EpgSettingsStore. kind is fixed at construction and
 * picks the setting the incoming value goes to, written through the store's setters or directly
 * into its preferences.
 */
package tv.mitalin.iptv.data

import kotlin.jvm.internal.Lambda

/**
 * Setting change callbacks of [EpgSettingsStore]; [kind] selects the setting.
 */
internal class SettingsToggleAction(private val store: EpgSettingsStore, private val kind: Int) : Lambda<Any?>(1),
    (Any?) -> Any? {
    override fun invoke(result: Any?): Any? {
        // Each branch casts the value, so a value of the wrong type throws ClassCastException. Any
        // kind outside 0 to 3 writes the update-on-playlist-change switch.
        when (kind) {
            0 -> {
                val v = (result as Number).toInt(); store.setPastDaysToKeep(v); return Unit
            }

            1 -> {
                val v = result as Boolean; store.setStoreDescriptions(v); return Unit
            }

            2 -> {
                val v = (result as Number).toInt(); store.prefs.edit()
                    .putInt("update_interval_hours", IptvSettings.nearestUpdateInterval(v)).apply(); return Unit
            }

            3 -> {
                val v = result as Boolean; store.prefs.edit().putBoolean(
                    "update_on_app_start",
                    v
                ).apply(); return Unit
            }

            else -> {
                val v = result as Boolean; store.prefs.edit().putBoolean(
                    "update_on_playlist_change",
                    v
                ).apply(); return Unit
            }
        }
    }
}
