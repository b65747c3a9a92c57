/*
 * Switches the active profile after saving the current one. Under a shared lock, it gathers the
 * active profile's state from the database and stores. It writes that state as JSON to a file
 * named after the profile, passes it to account sync, and only then activates the target.
 * captureActivePayload reads the same per-playlist and global settings that are restored
 * elsewhere.
 */
package tv.mitalin.iptv.data

import com.google.gson.Gson
import java.io.File
import kotlinx.coroutines.sync.withLock
import tv.mitalin.iptv.data.db.AppDatabase

class ProfileSnapshotSaver(private val source: ProfileRepository, private val profileId: String) {

    // Writes the active profile's state to disk, hands it to account sync and then switches to profileId.
    suspend fun save(): Unit = SharedInstanceHolder.instance.withLock {
        // Selecting the profile that is already active does nothing, so its file is not rewritten.
        if (profileId == source.getActiveProfile()) return@withLock
        val context = source.context
        val payload = captureActivePayload(context)
        // Overwrites the same file on each save for this profile.
        File(context.filesDir, "profile_${source.getActiveProfile()}.json").writeText(Gson().toJson(payload))
        AccountSyncManager.syncProfilePayload(context, source.getActiveProfile(), payload)
        // Activation comes last so that the captured state belongs to the outgoing profile.
        source.activateProfile(profileId)
    }
}

/** The active profile's state as it stands in the live tables and stores. */
suspend fun captureActivePayload(context: android.content.Context): ProfileManager.ProfilePayload {
    val db = AppDatabase.getInstance(context)
    val pc = ParentalPinStore(context)
    val cs = ChannelStateStore(context)
    val ps = PlaylistSettingsStore(context)
    val go = GroupOrderStore(context)
    val gs = GroupSettingsStore(context)
    val playlists = db.playlistDao().getAllOrdered()
    // Live group order is read per playlist, while VOD and series orders are read across all
    // playlists.
    val liveGroupOrders = playlists.associate { it.id to go.getLiveOrder(it.id) }
    val vodGroupOrders = go.getAllOrders("vod")
    val seriesGroupOrders = go.getAllOrders("series")
    val settings = gs.getAllSettings()
    // The arguments are positional, so their order must match the ProfilePayload constructor.
    return ProfileManager.ProfilePayload(
        db.favouriteDao().observeAllSnapshot(),
        pc.getLockedCategories(),
        pc.prefs.getString("pin_hash", null),
        pc.getLockedEntries(),
        cs.getHiddenStreamIds().toSet(),
        cs.getBlockedStreamIds().toSet(),
        playlists.associate { it.id to ps.getHiddenGroupIds(it.id) },
        playlists.associate { it.id to ps.getBlockedGroupIds(it.id) },
        liveGroupOrders,
        vodGroupOrders,
        seriesGroupOrders,
        settings,
        db.resumeDao().getAll(),
        db.addonLibraryDao().getAll(),
        db.watchedEpisodeDao().getAll(),
        db.myListDao().getAll(),
    )
}
