/*
 * Holds one profile's exportable state: identity fields, allow lists, ordering and disable lists,
 * a parental policy, optional settings as raw Gson objects and an optional payload. Equality and
 * copy cover all nineteen properties.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject

data class PortableProfileBackup(
    val id: String,
    val name: String,
    val kind: String,
    val avatar: String?,
    val allowedPlaylists: ArrayList<String>,
    val allowedAddons: List<String>,
    val disabledAddons: List<String>,
    val allowedServers: List<String>,
    val playlistOrder: List<String>,
    val addonOrder: List<String>,
    val serverOrder: List<String>,
    val catalogOrder: List<String>,
    val disabledCatalogs: List<String>,
    val serverCatalogOrder: List<String>,
    val disabledServerCatalogs: List<String>,
    val parentalPolicy: ParentalPolicy,
    val appSettings: JsonObject?,
    val sportsPreferences: JsonObject?,
    val payload: ProfileManager.ProfilePayload?
)
