/*
 * Merges the playlists listed in a web config into the local playlist database and returns how
 * many rows it inserted. For each web playlist that has raw JSON under its id, it builds a
 * PlaylistEntity according to the type. It then either updates a matching local row or inserts a
 * new one. A match is found through the account sync id mapping first, then by server URL plus
 * username. Per-playlist settings in PlaylistSettingsStore carry dirty flags, so values the user
 * edited locally are not overwritten. Refresh workers are queued for new or changed rows, and an
 * EPG bulk sync runs only when something was inserted.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import java.util.Locale
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.EpgSyncWorker
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker

/**
 * Syncs playlists from the web config into the local playlist database.
 * Matches by ID first, then falls back to server+username matching.
 * Removed playlists are NOT deleted - only synced additions/updates.
 */
class WebPlaylistSyncer(
    private val context: Context,
    private val config: WebConfig?,
    private val playlistJsonById: Map<String, JsonObject>
) {
    
    /**
     * Sync playlists from web config.
     * @return Number of playlists added
     */
    suspend fun syncPlaylists(scope: CoroutineScope): Int {
        // The local list is read once, before the loop. Rows inserted later in this run are not in
        // it, so matching only sees rows that existed at the start.
        val db = AppDatabase.getInstance(context)
        val localPlaylists = db.playlistDao().getAllOrdered()
        // A null config or missing sources gives an empty map, so every playlist then resolves its
        // EPG URL to "".
        val epgSourcesById = config?.epgSources?.associate { it.id to it.url } ?: emptyMap()
        val metadataStore = PlaylistSettingsStore(context)
        var updated = 0

        // A null config means no iterations and a result of 0. Web playlists with no entry in
        // playlistJsonById are skipped silently.
        config?.playlists?.forEach { webPlaylist ->
            val raw = playlistJsonById[webPlaylist.id] ?: return@forEach
            val resolvedEpg = webPlaylist.epgSourceId?.let { epgSourcesById[it] } ?: ""

            // Types map to stored codes xtream 0, m3u 1 and stalker 3. An unknown type, or missing
            // required fields, yields null and the entry is skipped.
            val synced: PlaylistEntity? = when (webPlaylist.type) {
                "xtream" -> {
                    val server = raw.get("serverUrl")?.asString
                    // Username is read only when a server exists, and both are required to build
                    // an entity.
                    val username = server?.let { raw.get("username")?.asString }
                    if (server == null || username == null) null
                    else {
                        // A missing or JSON-null password becomes "" rather than failing.
                        val password = raw.get("password")?.let { if (it.isJsonNull) "" else it.asString } ?: ""
                        PlaylistEntity(
                            label = webPlaylist.name,
                            serverUrl = server,
                            username = username,
                            password = password,
                            type = 0,
                            epgUrl = resolvedEpg
                        )
                    }
                }
                "m3u" -> {
                    when (val url = raw.get("url")?.asString) {
                        null -> null
                        else -> PlaylistEntity(
                            label = webPlaylist.name,
                            serverUrl = url,
                            username = "",
                            password = "",
                            type = 1,
                            epgUrl = resolvedEpg
                        )
                    }
                }
                "stalker" -> {
                    val server = raw.get("serverUrl")?.asString
                    val mac = server?.let { raw.get("macAddress")?.asString }
                    if (server == null || mac == null) null
                    else {
                        val serial = raw.get("serialNumber")?.let { if (it.isJsonNull) "" else it.asString } ?: ""
                        // Stalker entries store a hash of the normalized MAC as username and a
                        // password derived from the MAC and serial. The same device data therefore
                        // gives the same username for the server+username fallback match.
                        val normalizedServer = ChannelHelper.normalizeServerUrl(server)
                        val normalizedMac = ChannelHelper.normalizeMacAddress(mac)
                        val normalizedSerial = ChannelHelper.normalizeSerial(serial)
                        PlaylistEntity(
                            label = webPlaylist.name,
                            serverUrl = normalizedServer,
                            username = SyncedEpgPlan.hashShort(normalizedMac),
                            password = ChannelHelper.derivePassword(normalizedMac, normalizedSerial),
                            type = 3,
                            epgUrl = resolvedEpg
                        )
                    }
                }
                else -> null
            }

            if (synced != null) {
                // Each host is trimmed and loses trailing slashes. Non-string elements (caught by
                // runCatching) and blank ones are dropped. A missing array gives null, meaning
                // leave stored hosts alone. An array that filters to empty is non-null and
                // replaces them with an empty list.
                val backupHosts = raw.getAsJsonArray("backupHosts")?.mapNotNull { element ->
                    runCatching { element.asString.trim().trimEnd('/') }.getOrNull()
                        ?.takeIf { it.isNotBlank() }
                }

                // Match: ID first, then fall back to server+username
                val accountStore = AccountSyncStore(context)
                // The mapping is keyed by local id with the web id as value, so it is searched by
                // value. For example, {5 → "abc"} maps web "abc" to local 5. If local 5 no longer
                // exists, matching falls back to server+username.
                val mapping = accountStore.playlistIds
                val mappedLocalId = mapping.entries.firstOrNull { it.value == webPlaylist.id }?.key
                val match = localPlaylists.firstOrNull { it.id == mappedLocalId }
                    ?: localPlaylists.firstOrNull { local ->
                        local.serverUrl == synced.serverUrl && local.username == synced.username
                    }

                if (match != null) {
                    val currentMapping = AccountSyncStore(context).playlistIds
                    val currentMappedId = currentMapping[match.id]
                    // The matched row was previously tied to a different web id, as when it was
                    // found through the fallback. Its stored channel-name entries are cleared
                    // before it is remapped.
                    if (currentMappedId != null && currentMappedId != webPlaylist.id) {
                        ChannelNameStore(context).removeEntriesFor(match.id)
                    }

                    val sessionUser = AccountSessionStore(context).readSession()?.email.orEmpty().trim().lowercase(Locale.ROOT)
                    // The prefs file name comes from the trimmed, lower-cased session email.
                    // commit() writes synchronously, so the local-to-web id link is stored before
                    // the next playlist is processed.
                    val prefs = context.getSharedPreferences("account_sync_${SyncedEpgPlan.accountKey(sessionUser)}", Context.MODE_PRIVATE)
                    
                    prefs.edit().putString("playlist_${match.id}", webPlaylist.id).commit()
                    val metadata = metadataStore.getSettings(match.id)
                    // Web backup hosts apply only when the user has not edited them locally.
                    if (backupHosts != null && !metadata.backupHostsDirty) {
                        metadataStore.updateSettings(match.id) { current ->
                            current.copy(backupHosts = backupHosts)
                        }
                    }

                    val contentFilterDirty = metadata.contentSelectionDirty
                    // Applied only when the user has not touched the content selection and the web
                    // sends at least one flag. Only a false→true change counts as "changed". For
                    // example, local includeVod false with web true gives true, while true→false
                    // is stored but not counted.
                    val contentFilterChanged = if (!contentFilterDirty && (webPlaylist.includeLive != null || webPlaylist.includeVod != null)) {
                        val updatedIncludeLive = webPlaylist.includeLive ?: metadata.includeLive
                        val updatedIncludeVod = webPlaylist.includeVod ?: metadata.includeVod
                        val includeLiveChanged = !metadata.includeLive && updatedIncludeLive
                        val includeVodChanged = !metadata.includeVod && updatedIncludeVod
                        metadataStore.updateSettings(match.id) { current ->
                            current.copy(
                                includeLive = webPlaylist.includeLive ?: current.includeLive,
                                includeVod = webPlaylist.includeVod ?: current.includeVod
                            )
                        }
                        includeLiveChanged || includeVodChanged
                    } else {
                        false
                    }

                    // Re-read so the label check sees settings after the updates above.
                    val metadataSnapshot = metadataStore.getSettings(match.id)
                    // The dirty label flag is cleared once the local label equals the web label
                    // again, so later web renames apply.
                    val labelChanged = metadataSnapshot.labelDirty && match.label == synced.label
                    if (labelChanged) {
                        metadataStore.updateSettings(match.id) { it.copy(labelDirty = false) }
                    }
                    val labelOverride = if (metadataSnapshot.labelDirty) match.label else synced.label

                    // Stored passwords are encrypted, so the local one is decrypted before
                    // comparing it with the plain synced value.
                    val credentialsChanged = match.serverUrl != synced.serverUrl ||
                        match.username != synced.username ||
                        SecureStringStore.decrypt(context, match.password) != synced.password
                    val hasChanges = credentialsChanged ||
                        match.label != labelOverride ||
                        match.epgUrl != synced.epgUrl

                    // With nothing to write, a refresh is still queued if an active playlist's
                    // content filter widened. return@forEach moves on to the next playlist.
                    if (!hasChanges) {
                        if (contentFilterChanged && match.isActive) {
                            PlaylistRefreshWorker.enqueue(context, match.id)
                        }
                        return@forEach
                    }

                    // copy keeps the row's id, active state and other local fields, and the
                    // password is encrypted just before the write.
                    val update = match.copy(
                        label = labelOverride,
                        serverUrl = synced.serverUrl,
                        username = synced.username,
                        password = synced.password,
                        epgUrl = synced.epgUrl
                    )
                    db.playlistDao().update(
                        update.copy(password = SecureStringStore.encrypt(context, update.password))
                    )
                    // Label-only or EPG-only edits update the row without a playlist refresh.
                    if (credentialsChanged || (contentFilterChanged && match.isActive)) {
                        PlaylistRefreshWorker.enqueue(context, match.id)
                    }
                } else {
                    // New playlist - insert
                    val encrypted = synced.copy(password = SecureStringStore.encrypt(context, synced.password))
                    // When the database is empty, the new playlist becomes the active one.
                    val isFirst = db.playlistDao().count() == 0
                    val insertEntity = if (isFirst) {
                        encrypted.copy(isActive = true)
                    } else {
                        encrypted
                    }
                    // The returned row id keys both the settings and the account sync mapping
                    // written below.
                    val newId = db.playlistDao().insert(insertEntity)
                    if (backupHosts != null) {
                        metadataStore.updateSettings(newId) { current ->
                            current.copy(backupHosts = backupHosts)
                        }
                    }
                    if (webPlaylist.includeLive != null || webPlaylist.includeVod != null) {
                        metadataStore.updateSettings(newId) { current ->
                            current.copy(
                                includeLive = webPlaylist.includeLive ?: current.includeLive,
                                includeVod = webPlaylist.includeVod ?: current.includeVod
                            )
                        }
                    }
                    val sessionUser = AccountSessionStore(context).readSession()?.email.orEmpty().trim().lowercase(Locale.ROOT)
                    val prefs = context.getSharedPreferences("account_sync_${SyncedEpgPlan.accountKey(sessionUser)}", Context.MODE_PRIVATE)
                    prefs.edit().putString("playlist_$newId", webPlaylist.id).commit()
                    PlaylistRefreshWorker.enqueue(context, newId)
                    // Only inserts are counted, so updated matches become no part of the return
                    // value.
                    updated++
                }
            }
        }

        // The bulk EPG sync is queued only when at least one playlist was inserted, not after
        // updates.
        if (updated > 0) {
            EpgSyncWorker.enqueueBulkSync(context, force = false)
        }

        return updated
    }
}
