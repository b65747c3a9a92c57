/*
 * Turns the app's settings into one versioned JSON envelope and applies such an envelope back.
 * createBackupJson gathers the playlists from AppDatabase, the per-playlist settings, the EPG
 * options, the add-on URLs, each profile's stores and payload, and the device SharedPreferences
 * stores into a BackupEnvelopeV2, which Gson writes out as text. Plain playlist passwords are
 * always blanked. With a passphrase they are also carried in an AES-GCM section whose key is
 * derived with PBKDF2. restoreFromJson parses and checks the envelope, opens the secrets, and
 * writes the device stores and EPG options. It then matches or inserts playlists and records a map
 * from backup ids to local ids. Every per-profile step after that relies on this map to translate
 * playlist references, so profiles have to be restored after playlists.
 */
package tv.mitalin.iptv.data

import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.InputStream
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.sports.SportsPortablePreferences
import tv.mitalin.iptv.server.MediaServerConfig

/**
 * Backs the settings up to a JSON file (the "mitalin.backup" envelope, version 2) and restores
 * them: playlists with their settings, guide options, add-ons, profiles with their parental
 * policies and data, and the device settings stores.
 */
class BackupManager(context: Context) {

    /**
     * Uses the application context when there is one, so holding a manager does not keep the
     * caller's Activity alive. Every store and the database below are opened with it.
     */
    val context: Context = context.applicationContext ?: context
    /**
     * This one Gson instance writes the envelope and the secrets bundle, and reads both back.
     */
    private val gson = Gson()

    /**
     * Every parameter has a default, so Kotlin emits a no-argument constructor. Gson uses it, so a
     * field missing from a parsed file keeps its default here; an absent version, for example,
     * reads as 2. A null section means the backup does not carry that data, and restore skips null
     * sections instead of clearing anything.
     */
    data class BackupEnvelopeV2(
        val format: String = "mitalin.backup",
        val version: Int = 2,
        val createdAt: String = Instant.now().toString(),
        val platform: String = "android",
        val scope: String = "full_account",
        val credentialsRedacted: Boolean = true,
        val encryptedSecrets: EncryptedSecretsEnvelope? = null,
        val nonPortableNotes: List<String> = emptyList(),
        val activeProfile: String? = null,
        val playlists: List<PlaylistEntity>? = null,
        val playlistSettings: Map<String, PlaylistSettingsManager.PlaylistSettings>? = null,
        val epgDaysToKeep: Int? = null,
        val epgStoreDescriptions: Boolean? = null,
        val addons: List<PortableAddonEntry>? = null,
        val mediaServers: List<MediaServerConfig>? = null,
        val profiles: List<PortableProfileBackup>? = null,
        val deviceAppSettings: JsonObject? = null,
        val deletedLibraryIdsByProfile: Map<String, List<String>>? = null,
        val deletedEpgSourceIds: List<String>? = null,
    )

    /**
     * The caller's export choices. exportToUri forwards the passphrase only when includeSecrets is
     * true.
     */
    data class BackupExportOptions(
        val scope: BackupScope = BackupScope.FULL_ACCOUNT,
        val selectedProfiles: Set<String> = emptySet(),
        val includeSecrets: Boolean = false,
        val passphrase: String? = null,
    )

    /** Local backups: the app's external files folder "backups", else files/backups. */
    val backupDirectory: File
        get() = File(context.getExternalFilesDir(null) ?: context.filesDir, "backups").apply { mkdirs() }

    /** The backup files in [backupDirectory], newest first. */
    fun listLocalBackupFiles(): List<File> =
        backupDirectory.listFiles { file -> file.isFile && file.name.endsWith(".json") }
            ?.sortedWith(ListLocalBackupFilesComparator).orEmpty()

    /**
     * Returns whatever Boolean exportToUriBlock reports. The passphrase is replaced by null unless
     * includeSecrets is set.
     */
    suspend fun exportToUri(uri: Uri, options: BackupExportOptions): Boolean =
        exportToUriBlock(options.scope, options.selectedProfiles, if (options.includeSecrets) options.passphrase else null, uri)

    /**
     * Passes the options together with their scope, profiles and passphrase, and returns the File,
     * or null, that exportToLocalBackupFolderBlock gives back.
     */
    suspend fun exportToLocalBackupFolder(options: BackupExportOptions): File? =
        exportToLocalBackupFolderBlock(options, options.scope, options.selectedProfiles, options.passphrase)

    /** Copies a backup into the public Downloads folder; returns its content URI. */
    fun saveToDownloads(fileName: String, json: String): Uri? {
        // Before Android 10 the file is written directly into the public Downloads folder, which
        // on those versions depends on the app being allowed to write external storage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The deprecated call is reached only on versions below Q.
            @Suppress("DEPRECATION")
            val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
            val file = File(dir, fileName)
            // writeText replaces any existing file with the same name.
            file.writeText(json, Charsets.UTF_8)
            return Uri.fromFile(file)
        }
        // From Q on, a MediaStore row describes the file, and RELATIVE_PATH places it under
        // Downloads without direct file access.
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/json")
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }
        val resolver = context.contentResolver
        // If the resolver refuses the insert, the method returns null without writing anything.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values) ?: return null
        // Returns null when no output stream can be opened. use closes the stream after the single
        // write.
        resolver.openOutputStream(uri)?.use { it.write(json.toByteArray(Charsets.UTF_8)) } ?: return null
        return uri
    }

    /** Reads a backup file's text; see [Companion.readBackupJson]. */
    fun readBackupJson(input: InputStream): String = BackupManager.readBackupJson(input)

    /**
     * Builds the backup JSON. [includeContents] adds each profile's watch state (resume points,
     * library, watched episodes, my list); settings, favourites and locks are always included.
     * With a [passphrase] the playlist passwords go into an encrypted section; otherwise they are
     * left out.
     */
    suspend fun createBackupJson(
        scope: BackupScope,
        selectedProfileIds: Set<String>,
        passphrase: String?,
        includeContents: Boolean = true,
    ): String = withContext(Dispatchers.IO) {
        // The profile list, the active profile and stored payloads all come from this repository.
        val repository = ProfileRepository(context)
        // Both branches read the EPG options with the same defaults: 2 past days, and descriptions
        // stored.
        val epgPrefs = context.getSharedPreferences("epg_settings_prefs", Context.MODE_PRIVATE)
        // The device stores are captured first because both the settings-only branch and the
        // full-account branch can carry them.
        val deviceSettings = exportStores(DEVICE_STORES)
        // A settings-only backup ends here. It holds no playlists, profiles, add-ons or secrets,
        // even when a passphrase was given.
        if (scope == BackupScope.DEVICE_SETTINGS_ONLY) {
            return@withContext gson.toJson(
                BackupEnvelopeV2(
                    scope = scope.wireName,
                    nonPortableNotes = NON_PORTABLE_NOTES,
                    deviceAppSettings = deviceSettings,
                    epgDaysToKeep = epgPrefs.getInt("past_days_to_keep", 2),
                    epgStoreDescriptions = epgPrefs.getBoolean("store_descriptions", true),
                )
            )
        }
        val db = AppDatabase.getInstance(context)
        // Playlists are taken in stored order. Their database ids become the keys used by the
        // settings, secrets, favourites and profile sections.
        val playlists = db.playlistDao().getAllOrdered()
        // A null or blank passphrase counts as none, so no encrypted section is written.
        val secret = !passphrase.isNullOrBlank()
        val settingsStore = PlaylistSettingsStore(context)
        // SELECTED_PROFILES keeps repository order but only the chosen names, and an empty
        // selection falls back to the active profile alone. For example, profiles [A, B, C] with
        // an empty selection and B active give [B]. Every other scope takes all profiles.
        val profileNames = when (scope) {
            BackupScope.SELECTED_PROFILES -> repository.getProfiles()
                .filter { it in selectedProfileIds.ifEmpty { setOf(repository.getActiveProfile()) } }
            else -> repository.getProfiles()
        }
        val active = repository.getActiveProfile()
        val addonStore = AddonStore(context)
        // credentialsRedacted is always true because the plain playlist list has every password
        // blanked. The active profile is recorded only if it is among the exported profiles.
        // Device settings go only into FULL_ACCOUNT backups.
        val envelope = BackupEnvelopeV2(
            scope = scope.wireName,
            credentialsRedacted = true,
            encryptedSecrets = if (secret) {
                // Only non-empty passwords are encrypted, keyed by the playlist id as a string;
                // restore looks them up with the backup's own ids. The server and integration maps
                // are always empty here.
                encryptSecrets(
                    BackupSecretsBundle(
                        playlistPasswords = playlists.filter { it.password.isNotEmpty() }
                            .associate { it.id.toString() to it.password },
                        serverTokens = emptyMap(),
                        profileIntegrations = emptyMap(),
                    ),
                    passphrase!!,
                )
            } else null,
            nonPortableNotes = NON_PORTABLE_NOTES,
            activeProfile = active.takeIf { it in profileNames },
            playlists = playlists.map { it.copy(password = "") },
            playlistSettings = settingsStore.mapPlaylistsById(playlists.map { it.id }),
            epgDaysToKeep = epgPrefs.getInt("past_days_to_keep", 2),
            epgStoreDescriptions = epgPrefs.getBoolean("store_descriptions", true),
            addons = addonStore.installedUrls().map { url ->
                PortableAddonEntry(addonStore.matchKey(url) ?: url, addonStore.cachedManifest(url)?.name, url, null)
            },
            profiles = profileNames.map { name ->
                val payload = if (name == active) captureActivePayload(context) else repository.loadPayload(name)
                // The active profile's payload is captured live, while the others come from their
                // saved payload. Without includeContents, resume points, library, watched episodes
                // and my list are stripped first.
                profileBackup(name, payload?.let { if (includeContents) it else withoutWatchState(it) })
            },
            deviceAppSettings = if (scope == BackupScope.FULL_ACCOUNT) deviceSettings else null,
        )
        // Serialization runs on the IO dispatcher, together with the database and preference reads
        // above.
        gson.toJson(envelope)
    }

    /** Reads and checks a backup without applying it; never throws. */
    fun parseBackupSafely(json: String): BackupSummary = try {
        // parseEnvelope throws for text that is not JSON, a wrong format or a newer version, and
        // Gson may throw for fields of the wrong type. All of these land in the catch below.
        summaryOf(parseEnvelope(json))
    } catch (e: Exception) {
        // On failure the summary is marked invalid, with zero counts and the exception's message,
        // or the fallback text when the message is null.
        BackupSummary(
            format = "", version = 0, createdAtIso = "", scope = BackupScope.FULL_ACCOUNT,
            hasEncryptedSecrets = false, credentialsRedacted = true, profileNames = emptyList(),
            playlistCount = 0, addonCount = 0, serverCount = 0, nonPortableNotes = emptyList(),
            valid = false, error = e.message ?: "Not a backup file.",
        )
    }

    /**
     * Applies a backup. [RestoreMode.REPLACE] replaces what the backup covers (its playlists,
     * profiles' data, device settings); [RestoreMode.MERGE] adds to what is here, keeping
     * playlists that already exist. Encrypted passwords are restored only with the right
     * [passphrase].
     */
    suspend fun restoreFromJson(json: String, mode: RestoreMode, passphrase: String?): RestoreResult =
        withContext(Dispatchers.IO) {
            // A parse failure ends the restore before anything has been written.
            val envelope = try {
                parseEnvelope(json)
            } catch (e: Exception) {
                return@withContext RestoreResult(false, e.message ?: "Not a backup file.")
            }
            // The summary describes the parsed envelope and is attached to every result after this
            // point.
            val summary = summaryOf(envelope)
            // Secrets are opened only when the backup has them and a non-blank passphrase is
            // given. Without a passphrase, restore goes on with the plain passwords, which are
            // blank in exports made here. With a wrong passphrase, the GCM tag check makes
            // decryption throw, and the restore stops before any write.
            val secrets = envelope.encryptedSecrets?.takeIf { !passphrase.isNullOrBlank() }?.let { encrypted ->
                runCatching { decryptSecrets(encrypted, passphrase!!) }.getOrNull()
                    ?: return@withContext RestoreResult(false, "Wrong passphrase: the encrypted secrets could not be opened.", summary)
            }
            val scope = BackupScope.fromWireName(envelope.scope)
            // Device stores and EPG options are applied before the scope check, so every scope
            // restores them, and before any playlist is touched.
            envelope.deviceAppSettings?.let { importStores(it, mode) }
            envelope.epgDaysToKeep?.let { EpgSettingsStore(context).setPastDaysToKeep(it) }
            envelope.epgStoreDescriptions?.let { EpgSettingsStore(context).setStoreDescriptions(it) }
            // A settings-only backup has nothing further to apply.
            if (scope == BackupScope.DEVICE_SETTINGS_ONLY) {
                return@withContext RestoreResult(true, "Device settings restored.", summary)
            }

            val db = AppDatabase.getInstance(context)
            val dao = db.playlistDao()
            // REPLACE deletes every local playlist only when the backup carries a playlist list.
            // An empty list therefore clears them all, while an absent list leaves them alone.
            if (mode == RestoreMode.REPLACE && envelope.playlists != null) {
                dao.getAllOrdered().forEach { dao.delete(it) }
            }
            // The list is re-read after the delete, so under REPLACE nothing matches and every
            // backup playlist is inserted. Because this snapshot is taken before the loop, two
            // identical entries in the backup are both inserted.
            val existing = dao.getAllOrdered()
            // Maps each backup playlist id to its local id, whether matched or newly inserted.
            // Settings, profile lists and payload data whose ids are missing from it are dropped.
            val idMap = HashMap<Long, Long>()
            var playlistsRestored = 0
            for (playlist in envelope.playlists.orEmpty()) {
                // Prefers the decrypted password for this backup id, and otherwise falls back to
                // the password stored in the entry itself.
                val password = secrets?.playlistPasswords?.get(playlist.id.toString()) ?: playlist.password
                // Type, server URL and username decide whether a playlist already exists, and the
                // first match wins.
                val match = existing.firstOrNull {
                    it.type == playlist.type && it.serverUrl == playlist.serverUrl && it.username == playlist.username
                }
                if (match != null) {
                    idMap[playlist.id] = match.id
                    // Fills in a password only when the local playlist has none. An existing local
                    // password is never overwritten.
                    if (password.isNotEmpty() && match.password.isEmpty()) dao.update(match.copy(password = password))
                } else {
                    // id = 0 asks the DAO for a new row. The Long that insert returns is stored as
                    // the local id, and only inserted playlists count as restored.
                    idMap[playlist.id] = dao.insert(playlist.copy(id = 0, password = password))
                    playlistsRestored++
                }
            }
            val settingsStore = PlaylistSettingsStore(context)
            // Settings are keyed by the old id as a string. Keys that are not numeric, or that map
            // to no restored playlist, are skipped.
            envelope.playlistSettings?.forEach { (oldId, settings) ->
                oldId.toLongOrNull()?.let(idMap::get)?.let { settingsStore.saveSettings(it, settings) }
            }

            val addonStore = AddonStore(context)
            // Counts only the add-ons for which addUrl returns true. The entry's key and name are
            // not used here.
            val addonsRestored = envelope.addons.orEmpty().count { addonStore.addUrl(it.manifestUrl) }

            val repository = ProfileRepository(context)
            // The active profile is read once here. It decides which profile's payload goes into
            // the live tables and which is stored.
            val active = repository.getActiveProfile()
            for (profile in envelope.profiles.orEmpty()) {
                // Library and my-list entries deleted for this profile name, if the backup lists
                // any, are filtered out of its payload.
                restoreProfile(repository, profile, active, idMap, mode, envelope.deletedLibraryIdsByProfile?.get(profile.name).orEmpty())
            }
            // profilesRestored counts names that pass the same validity check restoreProfile uses
            // to skip a profile. It does not confirm that any store write succeeded.
            RestoreResult(
                success = true,
                message = "Backup restored.",
                summary = summary,
                profilesRestored = envelope.profiles.orEmpty().count { ProfileRepository.isValidProfileName(it.name) },
                playlistsRestored = playlistsRestored,
                addonsRestored = addonsRestored,
                nonPortableWarnings = envelope.nonPortableNotes,
            )
        }

    private suspend fun restoreProfile(
        repository: ProfileRepository,
        profile: PortableProfileBackup,
        active: String,
        idMap: Map<Long, Long>,
        mode: RestoreMode,
        deletedLibraryIds: List<String>,
    ) {
        val name = profile.name
        // A profile with an invalid name is skipped entirely, including its stores and payload.
        if (!ProfileRepository.isValidProfileName(name)) return
        // The profile is registered before any of its per-profile stores are written.
        repository.addProfile(name)
        context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE).edit()
            .putString("profile_$name", profile.kind).apply()
        ProfileAvatarStore(context).setAvatar(name, profile.avatar)
        // Allowed playlists are translated through idMap, and ids of playlists that were not
        // restored are dropped.
        ProfileStore(context).savePlaylists(name, profile.allowedPlaylists.mapNotNull { it.toLongOrNull()?.let(idMap::get) })
        ProfileAddonStore(context).saveProfileAddons(name, profile.allowedAddons)
        // Add-on URLs and server ids are stored as they are, since they are not database ids.
        AddonStore(context).setDisabledUrls(name, profile.disabledAddons)
        ProfileServersStore(context).saveServerIds(name, profile.allowedServers)
        val orders = ProfileSourceOrderStore(context)
        // The playlist order goes through idMap and back to strings, keeping the relative order of
        // the playlists that survive.
        orders.saveList(name, "playlists", profile.playlistOrder.mapNotNull { it.toLongOrNull()?.let(idMap::get)?.toString() })
        orders.saveList(name, "addons", profile.addonOrder)
        orders.saveList(name, "servers", profile.serverOrder)
        orders.saveList(name, "addon_catalog_order", profile.catalogOrder)
        orders.saveList(name, "addon_disabled_catalogs", profile.disabledCatalogs)
        orders.saveList(name, "server_catalog_order", profile.serverCatalogOrder)
        orders.saveList(name, "server_disabled_catalogs", profile.disabledServerCatalogs)
        ParentalControl(context).savePolicy(name, profile.parentalPolicy)
        // A failure in the sports preferences is swallowed, so the rest of the profile is still
        // restored.
        profile.sportsPreferences?.let { runCatching { SportsPortablePreferences(context, name).apply(it) } }
        // When the backup carries no payload, the restore stops here, and the settings written
        // above remain.
        val payload = profile.payload?.let { remapPlaylists(it, idMap) } ?: return
        // Only the active profile's payload is written into the live database tables and stores.
        // Every other profile gets it saved as a stored payload.
        if (name == active) {
            // Entries whose content id is in the deleted list are left out of the library and my
            // list.
            val library = payload.addonLibrary.filter { it.contentId !in deletedLibraryIds }
            val myList = payload.myList.filter { it.contentId !in deletedLibraryIds }
            // The restore mode is passed through, so the same REPLACE or MERGE choice applies to
            // the watch-state tables.
            restoreFromJsonTables(mode, AppDatabase.getInstance(context), payload, library, myList)
            ChannelStateStore(context).replaceChannelState(payload.hiddenChannelIds, payload.blockedChannelIds)
            // The PIN hash is restored as stored, and a null parental settings value becomes an
            // empty one.
            ParentalPinStore(context).restoreLocks(payload.lockedCategories, payload.pinHash, payload.parentalSettings.orEmpty())
        } else {
            repository.savePayload(name, payload)
        }
    }

    /**
     * Reads every per-profile store by profile name, and the name also serves as the id. The kind
     * defaults to "default". appSettings is always null. A sports snapshot that throws becomes
     * null.
     */
    private fun profileBackup(name: String, payload: ProfileManager.ProfilePayload?): PortableProfileBackup {
        val orders = ProfileSourceOrderStore(context)
        return PortableProfileBackup(
            id = name,
            name = name,
            kind = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE).getString("profile_$name", "default") ?: "default",
            avatar = ProfileAvatarStore(context).getAvatar(name),
            allowedPlaylists = ArrayList(ProfileStore(context).loadPlaylists(name).map { it.toString() }),
            allowedAddons = ProfileAddonStore(context).getProfileAddons(name),
            disabledAddons = AddonStore(context).disabledUrls(name).toList(),
            allowedServers = ProfileServersStore(context).loadServerIds(name),
            playlistOrder = orders.loadList(name, "playlists"),
            addonOrder = orders.loadList(name, "addons"),
            serverOrder = orders.loadList(name, "servers"),
            catalogOrder = orders.loadList(name, "addon_catalog_order"),
            disabledCatalogs = orders.loadList(name, "addon_disabled_catalogs"),
            serverCatalogOrder = orders.loadList(name, "server_catalog_order"),
            disabledServerCatalogs = orders.loadList(name, "server_disabled_catalogs"),
            parentalPolicy = ParentalControl(context).loadPolicy(name),
            appSettings = null,
            sportsPreferences = runCatching { SportsPortablePreferences(context, name).snapshot() }.getOrNull(),
            payload = payload,
        )
    }

    /**
     * Removes only the four watch-state lists. Favourites, group data, locks and the PIN stay in
     * the payload.
     */
    private fun withoutWatchState(payload: ProfileManager.ProfilePayload) =
        payload.copy(resumePlayback = emptyList(), addonLibrary = emptyList(), watchedEpisodes = emptyList(), myList = emptyList())

    /** Points the payload's per-playlist data at the playlists' ids on this device. */
    private fun remapPlaylists(payload: ProfileManager.ProfilePayload, idMap: Map<Long, Long>): ProfileManager.ProfilePayload {
        // Keeps only the entries whose key is in idMap, re-keyed to the local id, and leaves a
        // null map null. For example, {5: "x", 9: "y"} with idMap {5 → 12} becomes {12: "x"}.
        fun <V> Map<Long, V>?.remap(): Map<Long, V>? = this?.mapNotNull { (id, value) -> idMap[id]?.let { it to value } }?.toMap()
        // Favourites and the hidden and blocked groups become empty when absent. The order maps
        // and group settings stay null when absent.
        return payload.copy(
            favourites = payload.favourites.orEmpty().mapNotNull { fav -> idMap[fav.playlistId]?.let { fav.copy(playlistId = it) } },
            hiddenGroupIds = payload.hiddenGroupIds.remap().orEmpty(),
            blockedGroupIds = payload.blockedGroupIds.remap().orEmpty(),
            groupOrder = payload.groupOrder.remap(),
            vodGroupOrder = payload.vodGroupOrder.remap(),
            seriesGroupOrder = payload.seriesGroupOrder.remap(),
            groupSettings = payload.groupSettings.remap(),
        )
    }

    private fun parseEnvelope(json: String): BackupEnvelopeV2 {
        // Text that is not JSON, or JSON whose root is not an object, is rejected with the same
        // message as a wrong format.
        val root = runCatching { JsonParser.parseString(json) }.getOrNull()?.takeIf { it.isJsonObject }?.asJsonObject
            ?: throw IllegalArgumentException("Not a backup file.")
        // The format field must be a primitive whose string is exactly the backup format name.
        if (root.get("format")?.takeIf { it.isJsonPrimitive }?.asString != "mitalin.backup") {
            throw IllegalArgumentException("Not a backup file.")
        }
        // Gson reads from the parsed tree, so the text is not parsed a second time.
        val envelope = gson.fromJson(root, BackupEnvelopeV2::class.java)
        // Versions up to 2 are accepted, including older ones, and only a higher version is
        // refused.
        if (envelope.version > 2) throw IllegalArgumentException("This backup was made by a newer version (format ${envelope.version}).")
        return envelope
    }

    /**
     * Missing lists count as zero. The summary is always valid because only a parsed envelope
     * reaches here.
     */
    private fun summaryOf(envelope: BackupEnvelopeV2) = BackupSummary(
        format = envelope.format,
        version = envelope.version,
        createdAtIso = envelope.createdAt,
        scope = BackupScope.fromWireName(envelope.scope),
        hasEncryptedSecrets = envelope.encryptedSecrets != null,
        credentialsRedacted = envelope.credentialsRedacted,
        profileNames = envelope.profiles.orEmpty().map { it.name },
        playlistCount = envelope.playlists.orEmpty().size,
        addonCount = envelope.addons.orEmpty().size,
        serverCount = envelope.mediaServers.orEmpty().size,
        nonPortableNotes = envelope.nonPortableNotes,
        valid = true,
    )

    /** Each store as {key: {"type": b|i|l|f|s|set, "value": ...}}, so types survive the round trip. */
    private fun exportStores(names: List<String>): JsonObject {
        // Maps each store name to its entries. A store with no keys still appears, as an empty
        // object.
        val result = JsonObject()
        for (name in names) {
            val entries = JsonObject()
            // Each value's runtime type picks its tag, and values of any other type are skipped by
            // the continue below.
            for ((key, value) in context.getSharedPreferences(name, Context.MODE_PRIVATE).all) {
                val entry = JsonObject()
                when (value) {
                    is Boolean -> { entry.addProperty("type", "b"); entry.addProperty("value", value) }
                    is Int -> { entry.addProperty("type", "i"); entry.addProperty("value", value) }
                    is Long -> { entry.addProperty("type", "l"); entry.addProperty("value", value) }
                    is Float -> { entry.addProperty("type", "f"); entry.addProperty("value", value) }
                    is String -> { entry.addProperty("type", "s"); entry.addProperty("value", value) }
                    is Set<*> -> {
                        // Set elements are written with toString and come back as a string set.
                        entry.addProperty("type", "set")
                        entry.add("value", JsonArray().apply { value.forEach { add(it.toString()) } })
                    }
                    else -> continue
                }
                entries.add(key, entry)
            }
            result.add(name, entries)
        }
        return result
    }

    /** Writes the stores back; only the device stores a backup may carry are touched. */
    private fun importStores(stores: JsonObject, mode: RestoreMode) {
        // Store names not in DEVICE_STORES are ignored, so a backup cannot write any other
        // preference file.
        for ((name, element) in stores.entrySet()) {
            if (name !in DEVICE_STORES || !element.isJsonObject) continue
            val editor: SharedPreferences.Editor = context.getSharedPreferences(name, Context.MODE_PRIVATE).edit()
            // REPLACE clears only the stores the backup carries. A device store missing from the
            // backup keeps its contents.
            if (mode == RestoreMode.REPLACE) editor.clear()
            for ((key, raw) in element.asJsonObject.entrySet()) {
                // Entries that are not objects, or that have no value, are skipped.
                val entry = raw.takeIf { it.isJsonObject }?.asJsonObject ?: continue
                val value = entry.get("value") ?: continue
                // A value that does not fit its tag, such as text under "i", skips just that key.
                // An unknown tag is ignored.
                runCatching {
                    when (entry.get("type")?.asString) {
                        "b" -> editor.putBoolean(key, value.asBoolean)
                        "i" -> editor.putInt(key, value.asInt)
                        "l" -> editor.putLong(key, value.asLong)
                        "f" -> editor.putFloat(key, value.asFloat)
                        "s" -> editor.putString(key, value.asString)
                        "set" -> editor.putStringSet(key, value.asJsonArray.map { it.asString }.toSet())
                    }
                }
            }
            // commit writes synchronously, which is acceptable here because the caller runs on the
            // IO dispatcher.
            editor.commit()
        }
    }

    /**
     * PBKDF2 with a 256-bit output gives an AES-256 key. The iteration count comes from the
     * caller, so decryption can use the count stored in the backup.
     */
    private fun secretKey(passphrase: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val spec = PBEKeySpec(passphrase.toCharArray(), salt, iterations, 256)
        val bytes = SecretKeyFactory.getInstance(KDF).generateSecret(spec).encoded
        // Clears the spec's internal copy of the password once the key bytes exist.
        spec.clearPassword()
        return SecretKeySpec(bytes, "AES")
    }

    /**
     * A fresh 16-byte salt and a 12-byte GCM IV are drawn for each export. Both are stored with
     * the ciphertext because decryption needs them.
     */
    private fun encryptSecrets(bundle: BackupSecretsBundle, passphrase: String): EncryptedSecretsEnvelope {
        val random = SecureRandom()
        val salt = ByteArray(16).also(random::nextBytes)
        val iv = ByteArray(12).also(random::nextBytes)
        val cipher = Cipher.getInstance(CIPHER)
        // The 128-bit authentication tag is appended to the ciphertext by doFinal.
        cipher.init(Cipher.ENCRYPT_MODE, secretKey(passphrase, salt, ITERATIONS), GCMParameterSpec(128, iv))
        val ciphertext = cipher.doFinal(gson.toJson(bundle).toByteArray(Charsets.UTF_8))
        // The algorithm names and the iteration count are saved alongside the data, so each backup
        // records how it was sealed.
        return EncryptedSecretsEnvelope(
            KDF, CIPHER, ITERATIONS,
            Base64.encodeToString(salt, Base64.NO_WRAP),
            Base64.encodeToString(iv, Base64.NO_WRAP),
            Base64.encodeToString(ciphertext, Base64.NO_WRAP),
        )
    }

    /**
     * Uses the cipher name and iteration count recorded in the envelope. A wrong passphrase or
     * altered data fails the tag check, and doFinal throws.
     */
    private fun decryptSecrets(envelope: EncryptedSecretsEnvelope, passphrase: String): BackupSecretsBundle {
        val cipher = Cipher.getInstance(envelope.cipher)
        val key = secretKey(passphrase, Base64.decode(envelope.saltBase64, Base64.NO_WRAP), envelope.iterations)
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, Base64.decode(envelope.ivBase64, Base64.NO_WRAP)))
        val plain = cipher.doFinal(Base64.decode(envelope.ciphertextBase64, Base64.NO_WRAP))
        // The decrypted bytes are the bundle's JSON in UTF-8.
        return gson.fromJson(String(plain, Charsets.UTF_8), BackupSecretsBundle::class.java)
    }

    companion object {
        /**
         * ITERATIONS is written into every new envelope. Because decryption reads the stored
         * count, changing it affects only backups made afterwards.
         */
        private const val KDF = "PBKDF2WithHmacSHA256"
        private const val CIPHER = "AES/GCM/NoPadding"
        private const val ITERATIONS = 210_000

        /** The settings stores a backup carries as device settings. */
        private val DEVICE_STORES = listOf(
            "iptv_player_prefs", "appearance_settings", "playback_settings_prefs", "addon_playback_prefs",
            "epg_settings_prefs", "remote_control", "reminder_prefs",
        )

        /** What a backup never carries; shown before an export. */
        val NON_PORTABLE_NOTES = listOf(
            "Recordings and downloaded files stay on this device.",
            "Account and Google Drive sign-ins are not included; sign in again after restoring.",
            "Passwords are only included when you choose to encrypt them with a passphrase.",
        )

        /** "mitalin-backup-yyyyMMdd-HHmmss.json" for now. */
        fun defaultBackupFilename(): String =
            "mitalin-backup-" + SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date()) + ".json"

        /** A backup file's text as UTF-8, refusing files over 64 MiB. */
        fun readBackupJson(input: InputStream): String {
            // The whole stream is read into memory before the size check.
            val bytes = input.readBytes()
            // require throws IllegalArgumentException with this message when the file is over the
            // limit.
            require(bytes.size <= 64 * 1024 * 1024) { "The backup file is too large." }
            // A leading byte-order mark is removed so the JSON parser sees an object at the start.
            return String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
        }
    }
}
