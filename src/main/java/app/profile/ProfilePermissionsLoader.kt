/*
 * Narrows the profile's playlists, addons and servers by the policy mode and the per-profile
 * selections kept in shared preferences, then turns each non-empty set into an access flag. Those
 * flags decide both the answer for the requested section and the default section. Database and
 * preference reads that fail or are missing fall back to empty values.
 */
package app.profile

import com.google.gson.Gson
import tv.mitalin.iptv.addon.AddonStore
import android.content.Context
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.ProfileStore
import com.google.gson.reflect.TypeToken
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.server.ServerStore

/**
 * Computes whether the active profile may open [section] and which section it should
 * open by default, based on its policy and the playlists, addons and servers it may use.
 *
 * Returns (canAccessSettings, defaultSection).
 */
suspend fun ProfilePermissionsLoader(
  profileRepository: ProfileRepository,
  profileId: String,
  context: Context,
  section: String?
): Pair<Boolean, String> {
  val policy = profileRepository.loadPolicy(profileId)
  // An "addons_only" kind hides live and VOD even when the policy permits them; a missing entry
  // counts as "default".
  val kind = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE).getString("profile_" + profileId, "default") ?: "default"
  val addonsOnly = kind == "addons_only"
  var playlists = runCatching { AppDatabase.getInstance(context).playlistDao().getAllOrdered() }.getOrDefault(emptyList())
  val playlistIds = ProfileStore(context).loadPlaylists(profileId)
  // A Long.MIN_VALUE entry empties the list just like mode "none", while "selected" with no stored
  // ids keeps every playlist. Example: stored ids [3, 7] over playlists 1, 3 and 5 keep only
  // playlist 3.
  playlists = when { policy.playlistMode == "none" || playlistIds.contains(Long.MIN_VALUE) -> emptyList(); policy.playlistMode == "selected" && playlistIds.isNotEmpty() -> { val selected = playlistIds.toSet(); playlists.filter { selected.contains(it.id) } }; else -> playlists }
  var addons: Collection<String> = AddonStore(context).installedUrls()
  // Malformed JSON gives an empty selection, which leaves all installed addons available unless
  // the mode is "none".
  val addonIds = context.getSharedPreferences("profile_addons", Context.MODE_PRIVATE).getString("profile_" + profileId, null)?.let { runCatching { Gson().fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }.getOrDefault(emptyList()) } ?: emptyList()
  addons = when { policy.addonMode == "none" || addonIds.contains("__none__") -> emptySet(); policy.addonMode == "selected" && addonIds.isNotEmpty() -> { val selected = addonIds.toSet(); addons.filter { selected.contains(it) }.toSet() }; else -> addons }
  val allServers = ServerStore(context).list()
  // Server selections are a string set under "servers_<id>", not a JSON list as for addons.
  val serverIds = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE).getStringSet("servers_$profileId", emptySet())?.toList() ?: emptyList()
  val servers = when { policy.serverMode == "none" || serverIds.contains("__none__") -> emptyList(); policy.serverMode == "selected" && serverIds.isNotEmpty() -> allServers.filter { val selected = serverIds.toSet(); selected.contains(it.id) }; else -> allServers }
  val live = !addonsOnly && policy.permits("live") && playlists.isNotEmpty()
  val vod = !addonsOnly && (policy.permits("vod") || policy.permits("series")) && playlists.isNotEmpty()
  val addonAccess = policy.permits("addons") && addons.isNotEmpty()
  val serverAccess = policy.permits("servers") && servers.isNotEmpty()
  // Despite its name, this holds whether the requested section may be opened. Only "settings"
  // reads the policy's own settings flag, and null or unknown sections are allowed.
  val canAccessSettings: Boolean
  when (section) {
    "live", "recordings" -> canAccessSettings = live
    "vod", "series" -> canAccessSettings = vod
    "addons" -> canAccessSettings = addonAccess
    "servers" -> canAccessSettings = serverAccess
    "settings" -> canAccessSettings = policy.canAccessSettings
    else -> canAccessSettings = true
  }
  // Falls back to "live" even when live is not accessible. Example: an addons_only profile with
  // addon permission and one installed addon gets "addons".
  val defaultSection = when { live -> "live"; vod -> "vod"; addonAccess -> "addons"; serverAccess -> "servers"; else -> "live" }
  return Pair(canAccessSettings, defaultSection)
}
