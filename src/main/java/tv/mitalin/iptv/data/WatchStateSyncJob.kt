/*
 * Takes a snapshot of the active profile's local watch state, uploads it to the account service,
 * and applies it locally only once the server accepts it. While the lock is held, stale resume
 * entries are deleted and the rest become sync rows. Watched episodes are serialized with Gson,
 * and library events are gathered. The network call runs after the lock is released. A superseded
 * upload returns without changing either sync store, and a rejected one throws.
 */
package tv.mitalin.iptv.data

import android.content.Context

import com.google.gson.Gson
import com.google.gson.JsonArray

import kotlinx.coroutines.sync.withLock

import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class WatchStateSyncJob(
    private val context: Context,
    private val sourceTag: String,
) {
    suspend fun run() {
        val completedRows = JsonArray()
        val changedLibraryIds = JsonArray()
        val profile: String
        val clientSequence: Long
        val completedAt: Long
        val resumeSyncStore: ResumeSyncStore
        val resumeRows: JsonArray
        val deletedResumeIds: JsonArray
        val libraryEvents: Map<String, LibraryMutationStore.Event>
        // The values declared above are assigned once inside this lock and read after it is
        // released, so the upload below does not hold it.
        SharedInstanceHolder.instance.withLock {
            val db = AppDatabase.getInstance(context)
            // Falls back to "Default" both when the key is missing and when getString yields null.
            profile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            // This one sequence value tags the payload rows, is sent with the upload, and is used
            // again for the merge, which ties all three to the same snapshot.
            clientSequence = WatchRegistry.nextSequence()
            // Wall-clock time of the snapshot, in milliseconds.
            completedAt = System.currentTimeMillis()
            val gson = Gson()

            // Stale resume entries are deleted instead of uploaded.
            val resumeEntries = ArrayList<ResumePlaybackEntity>()
            for (entry in db.resumeDao().getAll()) {
                if (AccountSyncManager.isStale(entry)) {
                    // Stale rows are deleted immediately, so they stay deleted even if the upload
                    // later fails or is superseded.
                    db.resumeDao().deleteByContentId(entry.contentId)
                } else {
                    resumeEntries.add(entry)
                }
            }
            resumeSyncStore = ResumeSyncStore(context, profile)
            resumeRows = resumeSyncStore.buildSyncPayload(
                resumeEntries,
                PlaybackOriginStore(context),
                clientSequence,
            )
            deletedResumeIds = AccountSyncManager.collectAddons(
                context,
                db.addonLibraryDao().getAll(),
                db.myListDao().getAll(),
            )
            db.watchedEpisodeDao().getAll().forEach { completedRows.add(gson.toJsonTree(it)) }
            val libraryStore = LibraryTombstoneStore(context, profile)
            libraryEvents = libraryStore.collectEvents(checkpoint = true)
            // Only events that are both deleted and pending add their contentId to
            // changedLibraryIds, yet the whole event map is still uploaded and later acknowledged.
            libraryEvents.values.filter { it.deleted && it.pending }
                .forEach { changedLibraryIds.add(it.contentId) }
        }

        val accepted = try {
            // Without a signed-in session there is no account to upload to.
            val token = AccountSessionStore(context).readSession()?.token ?: return
            val api = AccountApiClient(context.applicationContext)
            api.syncWatchState(
                context = context,
                deviceId = token,
                profileId = profile,
                resumePlayback = resumeRows,
                addonLibrary = deletedResumeIds,
                watchedEpisodes = completedRows,
                deletedContentIds = changedLibraryIds,
                exportedAtMs = completedAt,
                libraryEvents = libraryEvents,
                syncTimeMs = clientSequence,
            )
        } catch (_: WatchStateSupersededException) {
            // Superseded upload: stop without applying this snapshot.
            return
        }
        // A false result throws IllegalStateException, so neither the merge nor the acknowledge
        // runs.
        check(accepted) { "Watch-state upload was not accepted" }
        resumeSyncStore.mergeRows(resumeRows, clientSequence)
        // Acknowledges exactly the events captured in the snapshot, after the merge and without
        // holding the lock.
        LibraryTombstoneStore(context, profile).acknowledge(libraryEvents)
    }
}
