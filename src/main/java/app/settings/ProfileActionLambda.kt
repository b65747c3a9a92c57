/*
 * Carries out one menu action for a named profile, chosen by an integer mode fixed at
 * construction. Six modes open a profile policy page by key, and modes 5, 9 and any value outside
 * 0–10 open other settings pages. Mode 1 builds a server checklist backed by shared preferences.
 * Modes 8 and 10 launch work in the activity's lifecycle scope.
 */
package app.settings

import android.content.Context
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class ProfileActionLambda : Function0<Unit> {
    val mode: Int
    val activity: SettingsHubActivity
    val profileName: String

    constructor(activity: SettingsHubActivity, profileName: String, mode: Int) {
        this.mode = mode
        this.activity = activity
        this.profileName = profileName
    }

    override operator fun invoke() {
        val value: Unit = Unit
        val activity = this.activity
        val name = this.profileName
        when (this.mode) {
            0 -> {
                activity.showProfilePolicy(name, "policy:select_servers")
                return value
            }
            1 -> {
                val serverStore = ServerStore(activity)
                val servers = serverStore.list()
                val prefs = activity.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
                // The stored set is copied into a new mutable set, since a set returned by
                // getStringSet must not be modified; a null result becomes empty.
                val stored = prefs.getStringSet("servers_" + name, emptySet())
                val selected = (stored?.toList() ?: emptyList()).toMutableSet()
                val names = ArrayList<String>(servers.size)
                for (config in servers) {
                    // Servers without a name are listed by their base URL
                    var label = config.name
                    if (label.isBlank()) {
                        label = config.baseUrl
                    }
                    names.add(label)
                }
                // checks[i] is true when the server at index i is already selected, so it lines up
                // with names by position.
                val checks = BooleanArray(servers.size) { i -> selected.contains(servers.get(i).id) }
                // The last argument is a mode-0 lambda for the same profile, which reopens its
                // "policy:select_servers" page.
                SettingsHubActivity.showMultiChoice(
                    activity, "Selected servers", names, checks,
                    { index: Int, isChecked: Boolean ->
                        // Each tick is stored at once under "servers_" + profile name.
                        val id = servers[index].id
                        if (isChecked) selected.add(id) else selected.remove(id)
                        // A fresh copy is written on each tick; apply saves in the background
                        // without waiting.
                        prefs.edit().putStringSet("servers_" + name, selected.toSet()).apply()
                    },
                    ProfileActionLambda(activity, name, 0)
                )
                return value
            }
            2 -> {
                activity.showProfilePolicy(name, "policy:age")
                return value
            }
            3 -> {
                activity.showProfilePolicy(name, "policy:unrated")
                return value
            }
            4 -> {
                activity.showProfilePolicy(name, "policy:groups")
                return value
            }
            5 -> {
                // Parental settings for a profile live under "parental:profile:" plus its name,
                // e.g. "parental:profile:Kids".
                val profileKey = "parental:profile:" + name
                activity.showParentalSettings(profileKey)
                return value
            }
            6 -> {
                activity.showProfilePolicy(name, "policy:playlists")
                return value
            }
            7 -> {
                activity.showProfilePolicy(name, "policy:select_playlists")
                return value
            }
            8 -> {
                activity.lifecycleScope.launch {
                    PlaylistSelectionJob(activity, name).run()
                }
                return value
            }
            9 -> {
                val r1Name = name
                activity.showRemoteSettings(r1Name)
                return value
            }
            10 -> {
                activity.lifecycleScope.launch {
                    // Runs in order: delete the profile, tell the activity settings changed, then
                    // show the profile list with the "profiles:remove" tag.
                    activity.profileManager.deleteProfile(name)
                    activity.onSettingsChanged()
                    activity.showProfiles("profiles:remove")
                }
                return value
            }
            else -> {
                val r1Name = name
                activity.showParentalPinSettings(r1Name)
                return value
            }
        }
    }
}
