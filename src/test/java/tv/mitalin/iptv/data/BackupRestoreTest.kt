/*
 * Runs BackupManager against the Room database and shared preferences, starting each test from
 * empty tables with a paid entitlement and cloud sync off. someSettings puts a password-bearing
 * playlist, an appearance flag and a Kids profile with a parental policy and playlist link in
 * place. forgetSettings wipes those, so a restore must bring them back. The tests cover export to
 * a local file with an encrypted secrets section, a wrong passphrase, merge against replace, input
 * that is not a backup, and a scope holding only device settings.
 */
package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.PlaylistEntity

/** Job 9: the settings backed up to a file and restored, from a paid account's start. */
@RunWith(RobolectricTestRunner::class)
class BackupRestoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks AppDatabase.getInstance afresh.
     */
    private val db get() = AppDatabase.getInstance(context)
    /**
     * The appearance preferences file whose favourites_first flag the backup is expected to carry.
     */
    private val appearance get() = context.getSharedPreferences("appearance_settings", Context.MODE_PRIVATE)

    @Before
    fun paidAccountWithCloudSyncOff() {
        // The database outlives a test in this process; each test starts with no playlist.
        runBlocking(Dispatchers.IO) { db.clearAllTables() }
        TestEntitlement.grant(context)
        TestEntitlement.cloudSyncOff(context)
    }

    /**
     * A new entity on each call; the password is distinctive so the exported text can be searched
     * for it.
     */
    private fun homePlaylist() = PlaylistEntity(label = "Home", serverUrl = "http://127.0.0.1:8080", username = "me", password = "p4ss-w0rd!", type = 0)

    /** Settings worth keeping: a playlist, a device setting and a child profile with its own rules. */
    private fun someSettings(): Long = runBlocking {
        // insert returns the new row id, which links the playlist to the Kids profile below.
        val id = db.playlistDao().insert(homePlaylist())
        // commit rather than apply, so the write is finished before a backup reads it.
        appearance.edit().putBoolean("favourites_first", true).commit()
        ProfileRepository(context).addProfile("Kids")
        ParentalControl(context).savePolicy("Kids", ParentalPolicy(maxAge = 7))
        ProfileStore(context).savePlaylists("Kids", listOf(id))
        id
    }

    /** The device loses them. */
    private fun forgetSettings() = runBlocking {
        // Playlists are deleted one by one through the dao, leaving the other tables as they are.
        db.playlistDao().getAllOrdered().forEach { db.playlistDao().delete(it) }
        appearance.edit().clear().commit()
        ParentalControl(context).reset()
        ProfileStore(context).clearProfile("Kids")
    }

    @Test
    fun settingsAreBackedUpToAFileAndRestored() = runBlocking {
        someSettings()
        val manager = BackupManager(context)
        // Secrets are included together with a passphrase, so they go into the encrypted section
        // of the file.
        val file = manager.exportToLocalBackupFolder(
            BackupManager.BackupExportOptions(includeSecrets = true, passphrase = "correct horse"),
        )
        assertNotNull(file)
        // The local backup folder held nothing before, so the listing is exactly the exported
        // file.
        assertEquals(listOf(file), manager.listLocalBackupFiles())
        val json = file!!.readText()
        // The password travels only inside the encrypted section.
        assertFalse(json.contains("p4ss-w0rd!"))
        // parseBackupSafely reads a summary without restoring anything: one playlist, the Kids
        // profile and the encrypted-secrets flag.
        val summary = manager.parseBackupSafely(json)
        assertTrue(summary.valid)
        assertTrue(summary.hasEncryptedSecrets)
        assertEquals(1, summary.playlistCount)
        assertTrue("Kids" in summary.profileNames)

        forgetSettings()
        // REPLACE with the same passphrase decrypts the password back into the restored playlist.
        val result = manager.restoreFromJson(json, RestoreMode.REPLACE, "correct horse")

        // The result's message is shown if the restore reports failure.
        assertTrue(result.message, result.success)
        val restored = db.playlistDao().getAllOrdered().single()
        assertEquals("p4ss-w0rd!", restored.password)
        assertTrue(appearance.getBoolean("favourites_first", false))
        assertEquals(7, ParentalControl(context).loadPolicy("Kids").maxAge)
        // The Kids link is compared with restored.id, the id the restore gave the playlist, not
        // with the id before forgetting.
        assertEquals(listOf(restored.id), ProfileStore(context).loadPlaylists("Kids"))
    }

    @Test
    fun aWrongPassphraseRestoresNothing() = runBlocking {
        someSettings()
        val manager = BackupManager(context)
        // The arguments are the scope, an empty set and the passphrase; the backup is built as
        // text in memory, with no file written.
        val json = manager.createBackupJson(BackupScope.FULL_ACCOUNT, emptySet(), "correct horse")
        forgetSettings()

        val result = manager.restoreFromJson(json, RestoreMode.REPLACE, "wrong")

        // A failed decrypt restores nothing: neither the playlist nor the appearance flag returns.
        assertFalse(result.success)
        assertTrue(db.playlistDao().getAllOrdered().isEmpty())
        assertFalse(appearance.getBoolean("favourites_first", false))
    }

    @Test
    fun mergeKeepsWhatIsHereAndReplaceOverwritesIt() = runBlocking {
        someSettings()
        val manager = BackupManager(context)
        // A null passphrase builds the backup with no encrypted section.
        val json = manager.createBackupJson(BackupScope.FULL_ACCOUNT, emptySet(), null)
        // Other uses a different server URL, so the merge cannot match it with Home.
        val other = db.playlistDao().insert(homePlaylist().copy(label = "Other", serverUrl = "http://127.0.0.1:9090"))

        // Merge: the playlist that is already here is matched, not added twice; the new one stays.
        assertTrue(manager.restoreFromJson(json, RestoreMode.MERGE, null).success)
        assertEquals(setOf("Home", "Other"), db.playlistDao().getAllOrdered().map { it.label }.toSet())
        // Other's own row survives the merge under its original id.
        assertTrue(db.playlistDao().getById(other) != null)

        // Replace: only the backup's playlists remain.
        assertTrue(manager.restoreFromJson(json, RestoreMode.REPLACE, null).success)
        assertEquals(listOf("Home"), db.playlistDao().getAllOrdered().map { it.label })
    }

    @Test
    fun whatIsNotABackupIsRefused() = runBlocking {
        val manager = BackupManager(context)
        assertFalse(manager.parseBackupSafely("{\"hello\": 1}").valid)
        assertFalse(manager.parseBackupSafely("not json").valid)
        // The format marker and a version alone, with no content, still do not restore.
        assertFalse(manager.restoreFromJson("""{"format":"mitalin.backup","version":3}""", RestoreMode.MERGE, null).success)
    }

    @Test
    fun deviceSettingsOnlyLeavesPlaylistsAlone() = runBlocking {
        someSettings()
        val manager = BackupManager(context)
        val json = manager.createBackupJson(BackupScope.DEVICE_SETTINGS_ONLY, emptySet(), null)
        // This scope carries no playlists, so the summary counts zero.
        assertEquals(0, manager.parseBackupSafely(json).playlistCount)
        forgetSettings()

        assertTrue(manager.restoreFromJson(json, RestoreMode.REPLACE, null).success)
        assertTrue(appearance.getBoolean("favourites_first", false))
        // The playlists wiped by forgetSettings stay gone after the restore.
        assertTrue(db.playlistDao().getAllOrdered().isEmpty())
    }
}
