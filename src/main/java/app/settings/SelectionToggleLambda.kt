/*
 * Handles a check toggle in a profile's multi-select list. The item at the index is added to or
 * removed from the shared selected set, the whole set is saved, and onSettingsChanged is called.
 * Mode 0 treats items as add-on ids and stores them as JSON in profile_addons. Any other mode
 * takes the id from a MediaServerConfig and saves it through ProfileServersStore.
 */
package app.settings

import android.content.Context
import com.google.gson.Gson
import tv.mitalin.iptv.data.ProfileServersStore
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/** Multi-select toggle callbacks: persist the profile's selection, then
 *  [SettingsHubActivity.closeAndReset]. */
class SelectionToggleLambda(
    val selected: MutableSet<Any?>,
    val items: List<Any?>,
    val activity: SettingsHubActivity,
    val profileName: String,
    val mode: Int
) : (Int, Boolean) -> Unit {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(index: Int, checked: Boolean) {
        when (mode) {
            0 -> with(activity) {
                val addonId = items[index]
                if (checked) selected.add(addonId) else selected.remove(addonId)
                getSharedPreferences("profile_addons", Context.MODE_PRIVATE)
                    .edit().putString("profile_$profileName", Gson().toJson(selected.distinct())).apply()
                onSettingsChanged()
            }
            else -> with(activity) {
                val serverId = (items[index] as MediaServerConfig).id
                if (checked) selected.add(serverId) else selected.remove(serverId)
                // The cast assumes the shared set holds only server id strings.
                ProfileServersStore(activity).saveServerIds(profileName, selected as Set<String>)
                onSettingsChanged()
            }
        }
    }
}
