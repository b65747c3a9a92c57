/*
 * Searches the startup playlists for the first group with this id and returns "label · name", or
 * null if none matches.
 */
package app.settings

import tv.mitalin.iptv.ui.settings.SettingsHubActivity

private suspend fun SettingsHubActivity.GroupNameLookupCoroutine(groupKey: String): String? = SettingsHubActivity.loadStartupPlaylists(this).firstNotNullOfOrNull { playlist -> playlist.groups.firstOrNull { it.id == groupKey }?.let { "${playlist.label} · ${it.name}" } }
