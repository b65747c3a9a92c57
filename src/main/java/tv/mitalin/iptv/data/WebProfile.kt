package tv.mitalin.iptv.data

import com.google.gson.JsonObject

// Web-side profile projection.
//
// All fields default to empty/null so a sparse profile deserialises
// cleanly.
data class WebProfile(
    val id: String = "",
    val name: String = "",
    val kind: String = "default",
    val avatar: String? = null,
    val playlists: List<String> = emptyList(),
    val hiddenGroups: List<String> = emptyList(),
    val hiddenChannels: List<String> = emptyList(),
    // Optional per-profile values; null when the profile has none.
    val groupOrder: List<String>? = null,
    val channelOrder: Map<String, List<String>>? = null,
    val groupRenames: Map<String, String>? = null,
    val favourites: List<String>? = null,
    val addons: List<String> = emptyList(),
    val disabledAddons: List<String>? = null,
    val servers: List<String> = emptyList(),
    val playlistOrder: List<String>? = null,
    val addonOrder: List<String>? = null,
    val serverOrder: List<String>? = null,
    val catalogOrder: List<String>? = null,
    val disabledCatalogs: List<String>? = null,
    val serverCatalogOrder: List<String>? = null,
    val disabledServerCatalogs: List<String>? = null,
    val sports: JsonObject? = null,
    val appSettings: JsonObject? = null,
    val parental: ParentalPolicy? = null,
)
