/*
 * Uploads one profile's watch state (resume rows, library entries, watched episodes and pending
 * deletions) to the account server. The payloads are built once before the retry loop, so every
 * attempt sends the same data. Each attempt first rechecks the web-sync preference and that the
 * stored session token still equals accountId. Only after the server accepts does it merge the
 * resume rows locally and acknowledge the pending events. Failures are logged and local state is
 * kept.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

internal class WatchStateSyncCoroutine(
    private val context: Context,
    private val profileId: String,
    private val payload: ProfileManager.ProfilePayload,
    private val syncTimeMs: Long,
    private val pendingEvents: LinkedHashMap<String, LibraryMutationStore.Event>,
    private val accountId: String,
    private val stateHolder: LibraryTombstoneStore,
    private val appContext: Context,
    private val startedAtMs: Long
) {
    suspend operator fun invoke() {
        try {
            val gson = Gson()
            val resumeStore = ResumeSyncStore(context, profileId)
            val resumeRows = resumeStore.buildSyncPayload(payload.resumePlayback, PlaybackOriginStore(context), syncTimeMs)
            val libraryEntries = AccountSyncManager.instance.collectAddons(context, payload.addonLibrary, payload.myList)
            val watchedRows = JsonArray().apply {
                payload.watchedEpisodes.forEach { row -> add(gson.toJsonTree(row)) }
            }
            // Only events that are both deleted and still pending are sent, so an already
            // acknowledged deletion is not resent.
            val deletedIds = JsonArray().apply {
                pendingEvents.values
                    .filter { event -> event.deleted && event.pending }
                    .forEach { event -> add(event.contentId) }
            }
            // Up to three upload attempts; a failed attempt is retried after 10 seconds.
            repeat(3) {
                try {
                    // The preference defaults to true, so a missing key counts as sync enabled.
                    if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                            .getBoolean("account_web_sync_enabled", true)
                    ) return
                    // This return ends the whole invoke rather than one attempt, so a missing or
                    // changed session stops all retries.
                    val active = AccountSessionStore(context).readSession()?.token ?: return
                    if (active != accountId) return
                    stateHolder.collectEvents(true)
                    val apiClient = AccountApiClient(appContext.applicationContext)
                    val synced = apiClient.syncWatchState(
                        context = context,
                        deviceId = accountId,
                        profileId = profileId,
                        resumePlayback = resumeRows,
                        addonLibrary = libraryEntries,
                        watchedEpisodes = watchedRows,
                        deletedContentIds = deletedIds,
                        exportedAtMs = startedAtMs,
                        libraryEvents = pendingEvents,
                        syncTimeMs = syncTimeMs,
                    )
                    // A false result throws IllegalStateException, which the Exception handler
                    // below treats as a failed attempt.
                    if (!synced) error("Check failed.")
                    // The local merge and acknowledgement run only after a successful upload; if
                    // either throws, the next attempt uploads again.
                    resumeStore.mergeRows(resumeRows, syncTimeMs)
                    stateHolder.acknowledge(pendingEvents)
                    return
                } catch (exception: WatchStateSupersededException) {
                    // A superseded upload ends quietly, with no retry and no log.
                    return
                } catch (exception: CancellationException) {
                    // Cancellation is rethrown, including during the delay, so it is never logged
                    // or retried as a failure.
                    throw exception
                } catch (exception: Exception) {
                    Log.w("WatchStateSync", "Departing profile upload failed", exception)
                    delay(10_000)
                }
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Errors while building the payloads land here, and nothing is uploaded.
            Log.w("WatchStateSync", "Departing profile capture failed; local state retained", exception)
        }
    }
}
