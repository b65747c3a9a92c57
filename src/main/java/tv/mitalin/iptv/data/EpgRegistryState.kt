/*
 * Immutable snapshot of EPG source registration: the registered sources plus string lists and
 * string-keyed maps. Every field defaults to empty, so a no-argument instance is a blank registry.
 */
package tv.mitalin.iptv.data

data class EpgRegistryState(
    val sources: List<RegisteredEpgSource> = emptyList(),
    val selections: Map<String, List<String>> = emptyMap(),
    val dirtySources: List<String> = emptyList(),
    val dirtyPlaylists: List<String> = emptyList(),
    val explicitSelections: List<String> = emptyList(),
    val playlistRevisions: Map<String, String> = emptyMap(),
    val deletedSources: List<String> = emptyList(),
    val excludedUrls: List<String> = emptyList(),
    val stalkerExternalPrimary: List<String> = emptyList()
)
