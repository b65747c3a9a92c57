/*
 * Routes one settings callback to an action chosen by the index fixed at construction, casting the
 * payload to the type that branch expects. Most branches write a boolean into the remote key
 * mapper or appearance preferences through the activity. The others refresh pages, show a toast,
 * start a PIN check, switch the phone remote or store a UDP proxy. The activity supplies every
 * store, view and page redraw, so the handler keeps no state beyond the index.
 */
package app.settings

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.remote.PairingController
import app.dispatch.RemoteControlController
import app.util.TextAndPrefUtils
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class SettingsHubHandler(
    private val activity: SettingsHubActivity,
    private val index: Int,
) : (Any?) -> Unit {

    /**
     * An index with no matching branch, including a negative one, falls through to the UDP proxy
     * branch. A payload of the wrong type, or null, makes that branch's cast throw.
     */
    override fun invoke(payload: Any?) {
        when (index) {
            0 -> {
                activity.onSettingsChanged()
                activity.showProfiles("profiles:active")
            }
            // The payload is a key code string, which keyDisplayName renders for the toast with
            // false as its second argument.
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val keyCode = payload as String
                activity.showRemoteSettings("remote:add_custom")
                Toast.makeText(activity, "Added ${IptvSettings.keyDisplayName(keyCode, false)}", Toast.LENGTH_SHORT).show()
            }
            2 -> {
                // Indices 2 to 5 each store the toggle under a different key of the remote key
                // mapper preferences.
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.remoteKeyMapper.prefs, "use_back_current_progs", enabled)
            }
            3 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.remoteKeyMapper.prefs, "seek_with_left_right", enabled)
            }
            4 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.remoteKeyMapper.prefs, "rewind_live_catchup_left", enabled)
            }
            5 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.remoteKeyMapper.prefs, "use_rw_ff_pause_catchup", enabled)
            }
            6 -> {
                val value = payload as Int
                // The choice is written with bounds 0 and 1, then the remote:rewind_ff row's value
                // text is relabelled in place. If that row or its tagged TextView is absent, the
                // chain skips the update.
                TextAndPrefUtils.putClampedInt(value, 0, 1, activity.remoteKeyMapper.prefs.edit(), "rewind_ff_buttons")
                activity.onSettingsChanged()
                (activity.navViewsByKey["remote:rewind_ff"]?.getTag(R.fraction.row_value_tag) as? TextView)?.text = if (value == 0) "Media keys" else "D-pad left/right"
            }
            7 -> {
                val enabled = payload as Boolean
                val context: Context = activity.applicationContext
                // This write runs on every device before the TV check, so the switch is stored
                // even where nothing is pushed to the pairing scope.
                val sharedPreferences = context.getSharedPreferences("tv_remote_prefs", Context.MODE_PRIVATE)
                sharedPreferences.edit().putBoolean("enabled", enabled).apply()
                val manager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                // The change is only pushed to the pairing scope on TV devices.
                if (manager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    context.packageManager.let {
                        it.hasSystemFeature("android.software.leanback") ||
                            it.hasSystemFeature("android.hardware.type.television")
                    }
                ) {
                    // This runs in PairingController's scope, not the activity lifecycleScope used
                    // in the PIN branch. started is set to true before startServer is called.
                    PairingController.scope.launch {
                        // The stored switch decides: startServer starts the server when it is on
                        // and stops it when it is off.
                        RemoteControlController(context).preferences.edit().putBoolean("enabled", enabled).apply()
                        PairingController.started = true
                        PairingController.startServer(context)
                    }
                }
                activity.showRemoteSettings("remote:phone_enabled")
            }
            8 -> {
                @Suppress("UNCHECKED_CAST")
                val token = payload as String
                // lifecycleScope cancels the PIN check if the activity is destroyed first.
                activity.lifecycleScope.launch { verifyPinTask(activity, token) }
            }
            9 -> {
                val enabled = payload as Boolean
                // Indices 9 to 15 each map to one appearance preference key: six section
                // visibility switches and the profile in rail switch.
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_live_tv", enabled)
            }
            10 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_vod", enabled)
            }
            11 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_addons", enabled)
            }
            12 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_servers", enabled)
            }
            13 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_sports", enabled)
            }
            14 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_section_recordings", enabled)
            }
            15 -> {
                val enabled = payload as Boolean
                activity.putBooleanPref(activity.appearanceSettings.preferences, "show_profile_in_rail", enabled)
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val raw = payload as String
                // The value is "host:port".
                val parts = TextAndPrefUtils.requireArg(raw, "value", raw).split(':')
                val host = parts.getOrNull(0)?.trim() ?: ""
                activity.playbackSettings.prefs.edit().putString("udp_proxy_host", host.trim()).apply()
                val port = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 4022
                // The port, parsed or defaulted, goes through putClampedInt with bounds 1 and
                // 65535 on its own editor, separate from the host's edit.
                TextAndPrefUtils.putClampedInt(port, 1, 65535, activity.playbackSettings.prefs.edit(), "udp_proxy_port")
                activity.onSettingsChanged()
                activity.showGeneralPage("general:udp_proxy")
            }
        }
    }
}
