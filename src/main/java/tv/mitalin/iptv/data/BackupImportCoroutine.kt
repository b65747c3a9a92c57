package tv.mitalin.iptv.data

import android.content.Context
import notify.PlaylistChangeNotifier
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.FavouriteEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.worker.PlaylistRefreshWorker
import tv.mitalin.iptv.data.AppSettings
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.regex.Pattern

class BackupImportCoroutine(
    private val backupBytes: ByteArray,
    private val fileName: String,
    private val importer: PlaylistImporter
) {
    suspend fun run(): ImportResult {
        val context = importer.appContext
        val bytes = backupBytes
        val fileNameLocal = fileName

        val log = ArrayList<String>()
        // The first 32 bytes go into the diagnostic report. Bytes outside printable ASCII 32–126
        // show as ".".
        val headHex = bytes.take(32).joinToString(" ") { "%02x".format(it) }
        val headAscii = bytes.take(32).map {
            val code = it.toInt() and 0xff
            if (code in 32 until 127) code.toChar() else '.'
        }.joinToString("")
        log += "File: $fileNameLocal (${bytes.size} bytes)"
        log += "HeaderHex[0..31]: $headHex"
        log += "HeaderAscii[0..31]: $headAscii"

        // An empty file is rejected before the header check, so the check always sees at least one
        // byte.
        if (bytes.isEmpty()) {
            ChannelHelper.logImportReport(context, "BACKUP_IMPORT_FAILED",
                "Empty backup file ($fileNameLocal)", log.joinToString("\n"))
            return ImportResult("Selected backup file is empty.")
        }

        if (PlaylistImporter.isLockedHeader(bytes)) {
            log += "Detected locked v5.0+ header (0x01 magic, 100000 PBKDF2 iterations)"
            ChannelHelper.logImportReport(context, "BACKUP_IMPORT_FAILED",
                "Locked v5.0+ .tmb backup ($fileNameLocal)", log.joinToString("\n"))
            return ImportResult(
                "This .tmb backup was created with TiviMate 5.3 or later, which wraps " +
                    "backups in a new encrypted envelope that third-party apps cannot decrypt. " +
                    "TiviMate 4.x and 5.0–5.2 backups import normally. Use a Sparkle TV (.bak) " +
                    "backup, or enter your Xtream/M3U login under Add playlist."
            )
        }

        // The size limit is 128 × 1024 × 1024 = 134,217,728 bytes. It is checked after the header
        // check, so a locked file gets that specific message whatever its size.
        if (bytes.size > 128 * 1024 * 1024) {
            ChannelHelper.logImportReport(context, "BACKUP_IMPORT_FAILED",
                "Backup file exceeds 128 MB (${bytes.size} bytes)", log.joinToString("\n"))
            return ImportResult("Selected backup file exceeds the 128 MB size limit.")
        }

        val extracted = ArrayList<ParsedPlaylist>()
        try {
            importer.extractPlaylistsFromPayload(bytes, extracted, log)
        } catch (e: Exception) {
            log += "Exception during extractPlaylistsFromPayload: ${e.javaClass.simpleName}: ${e.message}"
            ChannelHelper.logImportReport(context, "BACKUP_IMPORT_ERROR",
                "Exception parsing backup ($fileNameLocal)", log.joinToString("\n"))
            // The exception message goes straight to the user, with a generic fallback when it is
            // null.
            return ImportResult(e.message ?: "Failed to read backup file.")
        }

        // Deduplicate
        val seen = HashSet<String>()
        val deduped = ArrayList<ParsedPlaylist>()
        for (e in extracted) {
            val key = "${e.type}|${e.serverUrl.trimEnd('/').lowercase()}|${e.username.lowercase()}"
            if (seen.add(key)) deduped += e
        }

        // Determine whether any Stalker sources were skipped (logged above)
        var stalkerSkipCount = 0
        // This count depends on extractPlaylistsFromPayload writing log lines that contain this
        // exact text. If that wording changes, the count silently drops to zero.
        for (line in log) if (line.contains("Skipped Stalker source")) stalkerSkipCount++

        if (deduped.isEmpty()) {
            log += "Result: 0 playlists extracted after all container/SQLite/XML/binary passes."
            ChannelHelper.logImportReport(context, "BACKUP_IMPORT_FAILED",
                "Could not extract any playlists from $fileNameLocal (${bytes.size} bytes)",
                log.joinToString("\n"))
            return ImportResult(
                if (stalkerSkipCount > 0)
                    "Stalker portal sources in this backup did not include a MAC address. Add them manually under Settings → Playlists → Add playlist → Stalker Portal."
                else
                    "Could not extract any Xtream or M3U playlists from this backup file. Error details saved to Settings → About → Diagnostic logs."
            )
        }

        log += "Extracted ${deduped.size} unique playlist(s) (types=${deduped.map { it.type }})"
        // Success is logged before anything is written to the database, so this report can say
        // success even when the writes below fail.
        ChannelHelper.logImportReport(context, "BACKUP_IMPORT_SUCCESS",
            "Extracted ${deduped.size} playlist(s) from $fileNameLocal",
            log.joinToString("\n"))

        try {
            val db = AppDatabase.getInstance(context)
            val playlistDao = db.playlistDao()
            val existingPlaylists = playlistDao.getAllOrdered()
            val settingsManager = PlaylistSettingsManager(context)
            val profileManager = ProfileManager(context)

            // The next sort order is one past the current maximum. With existing orders 0..4 new
            // rows start at 5, and with no rows they start at 0.
            var nextSortOrder = (existingPlaylists.maxOfOrNull { it.sortOrder } ?: -1) + 1
            var hadPrimary = existingPlaylists.any { it.isPrimary }

            var hiddenGroupCount = 0
            var importedFavouriteCount = 0
            var hiddenChannelCount = 0
            var customGroupCount = 0

            val groupOrder = GroupOrderStore(context)
            val groupSettings = GroupSettingsStore(context)
            val channelState = ChannelStateStore(context)
            val favouriteDao = db.favouriteDao()
            val appSettings = AppSettings(context)

            var importedPlaylistCount = 0
            var epgUrlCount = 0

            for (extractedItem in deduped) {
                var epgUrl = extractedItem.epgUrls.firstOrNull() ?: ""
                val extraEpgUrls = if (extractedItem.epgUrls.size > 1) extractedItem.epgUrls.drop(1) else emptyList()
                epgUrlCount += extractedItem.epgUrls.size

                // This matches against the snapshot taken before the loop. Rows inserted in this
                // run are not in it, and deduplication already keeps repeats out.
                val existing = existingPlaylists.firstOrNull {
                    it.type == extractedItem.type &&
                        it.serverUrl.trimEnd('/').equals(extractedItem.serverUrl.trimEnd('/'), ignoreCase = true) &&
                        it.username.equals(extractedItem.username, ignoreCase = true)
                }
                val trimmedUrl = extractedItem.serverUrl.trimEnd('/')
                var label = extractedItem.label

                // A Stalker portal may already exist as an Xtream playlist on the same host
                val stalkerMatch = if (existing == null && extractedItem.type == 3) {
                    existingPlaylists.firstOrNull {
                        it.type == 1 && (
                            runCatching { StalkerPortal.portalUrlFrom(it.serverUrl).trimEnd('/') }.getOrNull()
                                ?.equals(trimmedUrl, ignoreCase = true) == true ||
                                (it.label.equals(label, ignoreCase = true) &&
                                    PlaylistEntity.hostLabel(it.serverUrl)
                                        .equals(PlaylistEntity.hostLabel(extractedItem.serverUrl), ignoreCase = true))
                            )
                    }
                } else {
                    null
                }

                val target = existing ?: stalkerMatch
                val playlistId: Long
                val savedEntity: PlaylistEntity
                if (target != null) {
                    if (label.isBlank()) label = target.label
                    var password = extractedItem.password
                    // The stored password is encrypted, so it is decrypted here and encrypted
                    // again before the update. A blank password in the backup keeps the existing
                    // one.
                    if (password.isBlank()) password = CredentialsCrypto.decrypt(context, target.password)
                    if (epgUrl.isBlank()) epgUrl = target.epgUrl
                    // The type is overwritten too, so a matched type 1 row becomes type 3 and
                    // keeps its id.
                    val updated = target.copy(
                        label = label,
                        serverUrl = extractedItem.serverUrl,
                        username = extractedItem.username,
                        password = password,
                        enabled = extractedItem.enabled,
                        type = extractedItem.type,
                        epgUrl = epgUrl
                    )
                    // Encrypt password before persisting
                    savedEntity = updated.copy(password = CredentialsCrypto.encrypt(context, updated.password))
                    playlistDao.update(savedEntity)

                    if (stalkerMatch != null) {
                        // Drop cached channel data of the matched playlist
                        val files = context.filesDir.listFiles()
                        if (files != null) {
                            for (file in files) {
                                val name = file.name
                                if (name.startsWith("channels_${target.id}_") ||
                                    name == "categories_${target.id}.json"
                                ) {
                                    runCatching { file.delete() }
                                }
                            }
                        }
                        if (appSettings.isAccountSyncEnabled()) {
                            // Record the addition for account sync
                            val email = AccountStore(context).currentAccount()?.email ?: ""
                            val syncPrefs = context.getSharedPreferences(
                                "account_sync_" + SyncedEpgPlan.hashKey(email.trim().lowercase(Locale.ROOT)),
                                Context.MODE_PRIVATE
                            )
                            // commit() writes synchronously, so the marker is on disk before the
                            // next step. Each addition gets a fresh UUID.
                            syncPrefs.edit()
                                .putString("addition_${target.id}", UUID.randomUUID().toString())
                                .commit()
                        }
                    }
                    playlistId = target.id
                } else {
                    // Only the first enabled new playlist becomes primary, and only if no playlist
                    // was primary before. Disabled playlists never become primary.
                    val makePrimary = !hadPrimary && extractedItem.enabled
                    if (makePrimary) hadPrimary = true
                    val created = PlaylistEntity(
                        label = extractedItem.label,
                        serverUrl = extractedItem.serverUrl,
                        username = extractedItem.username,
                        password = extractedItem.password,
                        enabled = extractedItem.enabled,
                        isPrimary = makePrimary,
                        type = extractedItem.type,
                        epgUrl = epgUrl,
                        sortOrder = nextSortOrder
                    )
                    nextSortOrder += 1
                    // Encrypt password before persisting
                    val toInsert = created.copy(password = CredentialsCrypto.encrypt(context, created.password))
                    val newId = playlistDao.insert(toInsert)
                    // savedEntity keeps the encrypted password and the new id, and the EPG
                    // registration below uses it.
                    savedEntity = toInsert.copy(id = newId)
                    if (appSettings.isAccountSyncEnabled()) {
                        // Record the addition for account sync
                        val email = AccountStore(context).currentAccount()?.email ?: ""
                        val syncPrefs = context.getSharedPreferences(
                            "account_sync_" + SyncedEpgPlan.hashKey(email.trim().lowercase(Locale.ROOT)),
                            Context.MODE_PRIVATE
                        )
                        syncPrefs.edit()
                            .putString("addition_$newId", UUID.randomUUID().toString())
                            .commit()
                    }
                    playlistId = newId
                }

                // Add the playlist to the active profile if that profile restricts its playlists
                val profileStore = ProfilePlaylistStore(context)
                val profileId = profileManager.activeProfileId()
                val profilePlaylists = profileStore.playlistIds(profileId)
                // A list that is already empty is left as it is. Only a non-empty list gains this
                // playlist.
                if (profilePlaylists.isNotEmpty() && !profilePlaylists.contains(playlistId)) {
                    profileStore.setPlaylistIds(profileId, profilePlaylists + playlistId)
                    if (appSettings.isAccountSyncEnabled()) {
                        val email = AccountStore(context).currentAccount()?.email ?: ""
                        val syncPrefs = context.getSharedPreferences(
                            "account_sync_" + SyncedEpgPlan.hashKey(email.trim().lowercase(Locale.ROOT)),
                            Context.MODE_PRIVATE
                        )
                        // The profile sync key is written only for a non-blank profile id.
                        if (!profileId.isBlank()) {
                            val key = "profile_add_" + SyncedEpgPlan.hashKey(profileId) + "_" + playlistId
                            syncPrefs.edit().putString(key, profileId).commit()
                        }
                    }
                }

                val settings = settingsManager.get(playlistId)
                // The first EPG URL becomes the playlist's main URL and the rest are merged here.
                // For backup URLs [a,b,c] and saved URLs [c,d], the main URL is a and the extras
                // become [c,d,b].
                val additionalEpgUrls = (settings.additionalEpgUrls + extraEpgUrls).distinct()
                // hiddenGroupCount counts every backup entry, including groups that were already
                // hidden.
                val hiddenGroups = settings.hiddenGroupIds + extractedItem.hiddenGroupIds
                val blockedGroups = settings.blockedGroupIds + extractedItem.blockedGroupIds
                hiddenGroupCount += extractedItem.hiddenGroupIds.size
                // A backup value wins only when it is present. A blank user agent keeps the saved
                // one.
                val userAgent = extractedItem.userAgent?.takeUnless { it.isBlank() } ?: settings.userAgent
                val streamFormat = extractedItem.streamFormat ?: settings.streamFormat
                val includeVod = extractedItem.includeVod ?: settings.includeVod
                val updateOnAppStart = extractedItem.updateOnAppStart ?: settings.updateOnAppStart
                // This flag becomes true only when the backup sets updateOnAppStart. Otherwise the
                // saved flag stays.
                val updateOnAppStartConfigured =
                    if (extractedItem.updateOnAppStart != null) true else settings.updateOnAppStartConfigured
                val updateIntervalHours = extractedItem.updateIntervalHours ?: settings.updateIntervalHours
                val catchupMode = extractedItem.catchupMode ?: settings.catchupMode
                settingsManager.save(
                    playlistId,
                    settings.copy(
                        updateIntervalHours = updateIntervalHours,
                        updateOnAppStart = updateOnAppStart,
                        updateOnAppStartConfigured = updateOnAppStartConfigured,
                        userAgent = userAgent,
                        streamFormat = streamFormat,
                        additionalEpgUrls = additionalEpgUrls,
                        logosPriority = extractedItem.logosPriority ?: settings.logosPriority,
                        catchupMode = catchupMode,
                        hiddenGroupIds = hiddenGroups,
                        blockedGroupIds = blockedGroups,
                        includeVod = includeVod
                    )
                )

                // Apply EPG time offsets from the backup to the registered sources
                if (extractedItem.epgUrls.isNotEmpty() && extractedItem.epgOffsets.isNotEmpty()) {
                    // A failure here is contained, so offsets cannot abort the import of the
                    // playlist.
                    runCatching {
                        val registry = EpgSourceRegistry.getInstance(context)
                        registry.registerPlaylist(savedEntity, extractedItem.epgUrls)
                        val sources = registry.load().sources
                        for ((url, minutes) in extractedItem.epgOffsets) {
                            // A zero offset is skipped. Sources are matched by the exact URL
                            // string.
                            if (minutes == 0) continue
                            val source = sources.firstOrNull { it.url == url } ?: continue
                            // The offset is clamped to one day either way, so 2000 minutes becomes
                            // 1440.
                            val offset = minutes.coerceIn(-1440, 1440)
                            if (source.offset != offset) {
                                registry.updateSource(source.id, offset, source.name, source.url)
                            }
                        }
                    }
                }

                // These are app-wide settings applied for each entry, so the last entry that
                // carries a value wins.
                extractedItem.autoStartOnBoot?.let {
                    appSettings.prefs.edit().putBoolean("auto_start_on_boot", it).apply()
                }
                extractedItem.resumeLastChannel?.let { appSettings.setResumeLastChannel(it) }
                extractedItem.globalSettings?.let { importer.applyGlobalSettings(context, it) }

                if (extractedItem.liveGroupOrder.isNotEmpty()) {
                    groupOrder.setLiveOrder(playlistId, extractedItem.liveGroupOrder)
                }
                if (extractedItem.vodGroupOrder.isNotEmpty()) {
                    groupOrder.setOrder(playlistId, "vod", extractedItem.vodGroupOrder)
                }
                if (extractedItem.seriesGroupOrder.isNotEmpty()) {
                    groupOrder.setOrder(playlistId, "series", extractedItem.seriesGroupOrder)
                }

                for ((key, value) in extractedItem.groupNames) {
                    if (!key.isBlank() && !value.isBlank()) {
                        groupSettings.setGroupName(playlistId, key, value)
                    }
                }

                for (group in extractedItem.customGroups) {
                    val groupId = if (group.id.startsWith("custom_")) {
                        group.id
                    } else {
                        "custom_sparkle_" + Pattern.compile("[^a-zA-Z0-9_]").matcher(group.id).replaceAll("_")
                    }
                    // Channel ids that are not integers are dropped, and duplicates are removed.
                    val channelIds = group.channelIds.mapNotNull { it.trim().toIntOrNull() }.distinct()
                    var name = group.name
                    if (name.isBlank()) name = "Custom Group"
                    groupSettings.createCustomGroup(playlistId, name, groupId, channelIds)
                    customGroupCount++
                }

                if (extractedItem.channelStates.isNotEmpty()) {
                    // Favourites store the time in epoch seconds, not milliseconds.
                    val now = System.currentTimeMillis() / 1000L
                    val favourites = ArrayList<FavouriteEntity>()
                    val hiddenNumbers = ArrayList<Int>()
                    val lockedNumbers = ArrayList<Int>()
                    val channelNames = LinkedHashMap<Int, String>()
                    val groupChannels = LinkedHashMap<String, MutableList<Int>>()
                    for (state in extractedItem.channelStates) {
                        // These counters run before the number check below, so states skipped for
                        // having no usable number are still counted.
                        if (state.favourite) importedFavouriteCount++
                        if (state.hidden) hiddenChannelCount++
                        val number = state.number ?: state.channelId.trim().toIntOrNull() ?: continue
                        val name = state.name
                        if (state.renamed && name != null && !name.isBlank()) {
                            channelNames[number] = name
                        }
                        if (state.hidden) hiddenNumbers += number
                        if (state.locked) lockedNumbers += number
                        if (state.favourite) {
                            favourites += FavouriteEntity(
                                "${playlistId}_$number",
                                playlistId,
                                number,
                                name?.takeUnless { it.isBlank() } ?: "Channel $number",
                                state.logoUrl,
                                "",
                                now,
                                state.streamUrl
                            )
                        }
                        for (stateGroupId in state.groupIds) {
                            // This must stay identical to the id rule for custom groups above, or
                            // memberships point at groups that were never created.
                            val key = if (stateGroupId.startsWith("custom_")) {
                                stateGroupId
                            } else {
                                "custom_sparkle_" + Pattern.compile("[^a-zA-Z0-9_]").matcher(stateGroupId).replaceAll("_")
                            }
                            groupChannels.getOrPut(key) { ArrayList() }.add(number)
                        }
                    }
                    if (channelNames.isNotEmpty()) {
                        ChannelNameStore(context).saveNames(playlistId, channelNames)
                    }
                    if (hiddenNumbers.isNotEmpty()) {
                        channelState.setHidden(playlistId, hiddenNumbers, true)
                    }
                    for (number in lockedNumbers) {
                        channelState.setLocked(playlistId, number, true)
                    }
                    if (favourites.isNotEmpty()) {
                        favouriteDao.insertAll(favourites)
                    }
                    for ((key, ids) in groupChannels) {
                        groupSettings.addChannels(playlistId, key, ids.distinct())
                    }
                }

                PlaylistImporter.saveImportedPlaylistState(context, playlistId, extractedItem)
                // A refresh is queued for every imported playlist, whether it was inserted or
                // updated.
                PlaylistRefreshWorker.enqueue(context, playlistId, true, true)

                importedPlaylistCount += 1
            }

            // This runs whenever the backup held more than one unique playlist, whether those rows
            // were inserted or updated.
            if (deduped.size > 1) {
                settingsManager.prefs.edit().putInt("playlist_sort_mode", 3.coerceIn(0, 3)).apply()
            }
            // A failed change notification does not turn a completed import into an error.
            try {
                PlaylistChangeNotifier.onPlaylistsChanged(context)
            } catch (e: Exception) {
            }

            val parts = buildList {
                if (importedFavouriteCount > 0) add("$importedFavouriteCount favourite${if (importedFavouriteCount == 1) "" else "s"}")
                if (customGroupCount > 0) add("$customGroupCount custom group${if (customGroupCount == 1) "" else "s"}")
                if (hiddenGroupCount > 0) add("$hiddenGroupCount hidden group${if (hiddenGroupCount == 1) "" else "s"}")
                if (hiddenChannelCount > 0) add("$hiddenChannelCount hidden channel${if (hiddenChannelCount == 1) "" else "s"}")
            }
            val detail = if (parts.isEmpty()) "" else " (" + parts.joinToString(", ") + ")"
            val skipNote = if (stalkerSkipCount > 0) " ($stalkerSkipCount Stalker portal${if (stalkerSkipCount == 1) "" else "s"} skipped — add manually with MAC address)" else ""
            return ImportResult(
                true,
                importedPlaylistCount,
                epgUrlCount,
                hiddenGroupCount,
                importedFavouriteCount,
                hiddenChannelCount,
                customGroupCount,
                "Imported $importedPlaylistCount playlist${if (importedPlaylistCount == 1) "" else "s"}" +
                    detail + " from backup. Syncing channels now..." + skipNote
            )
        } catch (e: Exception) {
            // Rows written before the failure are not rolled back here. The message is shown to
            // the user.
            return ImportResult(e.message ?: "Failed to import backup database.")
        }
    }
}
