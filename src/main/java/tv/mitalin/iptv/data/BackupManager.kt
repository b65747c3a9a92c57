package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import java.time.Instant
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.server.MediaServerConfig

class BackupManager {

    /**
     * Defaults describe a version-2 full-account envelope with credentials redacted and no
     * encrypted secrets. createdAt is read from the clock each time an instance is built, as an
     * ISO-8601 UTC string.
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
     * Defaults export the full account with secrets left out and no passphrase.
     */
    data class BackupExportOptions(
        val scope: BackupScope = BackupScope.FULL_ACCOUNT,
        val selectedProfiles: Set<String> = emptySet(),
        val includeSecrets: Boolean = false,
        val passphrase: String? = null,
    )

}
