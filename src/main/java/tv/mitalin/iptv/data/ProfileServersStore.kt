/*
 * Keeps each profile's server ids in private SharedPreferences as a string set keyed servers_ plus
 * the profile name. Saving drops blank ids and duplicates, and loading returns the ids in no
 * guaranteed order.
 */
package tv.mitalin.iptv.data

import android.content.Context

class ProfileServersStore(context: Context) {
    private val preferences = context.getSharedPreferences(PrefsName, Context.MODE_PRIVATE)

    fun loadServerIds(profileName: String): List<String> {
        return preferences.getStringSet("servers_$profileName", emptySet())?.toList().orEmpty()
    }

    fun saveServerIds(profileName: String, serverIds: Collection<String>) {
        preferences.edit()
            .putStringSet("servers_$profileName", serverIds.filter { it.isNotBlank() }.toSet())
            .apply()
    }

    private companion object {
        const val PrefsName = "profile_servers"
    }
}
