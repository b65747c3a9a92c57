/*
 * Turns the media servers in a WebConfig into MediaServerConfig entries and saves them through
 * ServerStore only when they differ from what is already stored. Blank fields fall back: the id to
 * ten random hex characters and the name to the capitalised type. Missing library or candidate URL
 * lists fall back to those of the stored server with the same id. The call returns true only when
 * it writes.
 */
package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerLibrarySection
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.server.ServerType
import java.util.Locale
import java.util.UUID

internal class ConfigSaveTask(
    private val config: WebConfig?,
    private val context: Context
) {
    suspend operator fun invoke(): Boolean {
        // A null config or a null server list returns false and leaves the store untouched.
        val mediaServers = config?.mediaServers ?: return false
        val store = ServerStore(context)
        val existing = store.list()

        // idx is the list position and becomes the order when the entry gives none, so a first
        // server without an order gets 0.
        val mapped = mediaServers.mapIndexed { idx, s ->
            MediaServerConfig(
                id = s.id.ifBlank { UUID.randomUUID().toString().replace("-", "").take(10) },
                type = ServerType.fromId(s.type),
                name = s.name.ifBlank {
                    // With a blank name, a type of "abc" becomes the name "Abc".
                    s.type.replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.ROOT) else c.toString() }
                },
                baseUrl = s.baseUrl.trimEnd('/'),
                accessToken = s.accessToken.trim(),
                userId = s.userId.orEmpty(),
                username = s.username.orEmpty(),
                machineIdentifier = s.machineIdentifier.orEmpty(),
                enabled = s.enabled ?: true,
                order = s.order ?: idx,
                libraries = if (s.libraries != null) s.libraries.mapNotNull { lib ->
                    if (lib.id.isBlank() || lib.name.isBlank()) return@mapNotNull null
                    // Entries with a blank id or name are dropped; an empty list clears the
                    // libraries rather than keeping the stored ones.
                    ServerLibrarySection(
                        id = lib.id,
                        name = lib.name,
                        type = lib.type
                    )
                } else existing.find { it.id == s.id }?.libraries.orEmpty()
                ,
                candidateUrls = s.candidateUrls?.map { it.trim().trimEnd('/') }
                    ?.filter { it.isNotBlank() }
                    ?.distinct()
                    ?.takeIf { it.isNotEmpty() }
                    ?: existing.find { it.id == s.id }?.candidateUrls
            )
        }

        // Drift detection: compare mapped list vs existing by meaningful fields
        if (mapped.size == existing.size) {
            // zip pairs servers by position, so the same servers in a new order count as changed;
            // a server with a blank id gets a new random id on each call and so never matches.
            val pairs = mapped.zip(existing)
            if (pairs.all { (a, b) ->
                    a.id == b.id && a.baseUrl == b.baseUrl && a.accessToken == b.accessToken &&
                    a.enabled == b.enabled && a.name == b.name && a.type == b.type &&
                    a.order == b.order && a.libraries == b.libraries && a.safeCandidateUrls == b.safeCandidateUrls
                }) return false
        }

        // Reached when the counts differ or any compared field differs.
        store.saveAll(mapped)
        return true
    }
}
