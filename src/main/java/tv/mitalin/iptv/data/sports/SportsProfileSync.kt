/*
 * Keeps each mapped local profile's portable Sports preferences in step with the "profiles" field
 * of the account's web config, using a stored baseline as the common ancestor of a three-way
 * merge. sync fetches the server profiles and compares each baseline row with the local snapshot.
 * When any differ, it pushes the whole field and fetches it again. It then merges the server
 * result into local preferences on the main thread and saves that result as the new baseline.
 * changed and start queue one-time and periodic WorkManager jobs for SportsProfileSyncWorker, and
 * both return early when no session is stored or web sync is off.
 */
package tv.mitalin.iptv.data.sports

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.AccountSyncStore
import tv.mitalin.iptv.data.ProfileIdMap
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.MitalinSession
import tv.mitalin.iptv.data.WebConfig
import java.util.concurrent.TimeUnit

object SportsProfileSync {
    internal val gson = Gson()
    private const val WORK = "sports-profile-sync"
    /**
     * Serializes whole sync runs within the process, so a second caller suspends until the first
     * has saved its baseline.
     */
    private val mutex = Mutex()
    /**
     * Both queued job types wait for a connected network before running.
     */
    private val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()

    /**
     * The lambdas and the store can be injected. The default eligibility check needs a non-blank
     * token, web sync enabled and a valid entitlement.
     */
    suspend fun sync(
        context: Context,
        api: AccountApiClient = AccountApiClient(context.applicationContext),
        sessionReader: () -> MitalinSession? = { AccountSessionStore(context).readSession() },
        eligible: () -> Boolean = {
            val appContext = context.applicationContext
            val session = AccountSessionStore(appContext.applicationContext).readSession()
            session != null && session.token.isNotBlank() &&
                appContext.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true) &&
                EntitlementManager(context).isEntitlementValid()
        },
        snapshots: AccountSyncStore? = null,
    ) {
        mutex.withLock {
            withContext(Dispatchers.IO) {
                val session = sessionReader()
                // Ineligible runs return quietly, without throwing or touching the baseline.
                if (session == null || !eligible()) return@withContext
                if (!context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                    .getBoolean("account_web_sync_enabled", true)) return@withContext
                val token = session.token
                val envelope = AccountSyncManager.fetchWebConfig(api, token, "profiles")
                // Compares the stored token with the one captured at the start, so a sign-out or
                // account switch mid-sync throws instead of mixing accounts.
                fun checkAccount() = check(sessionReader()?.token == token) { "Account changed during Sports sync." }
                // Turns a failed fetch (null) into an exception, so it is not mistaken for a
                // server with no profiles.
                fun config(value: WebConfig?) = run {
                    checkAccount()
                    value ?: throw IllegalStateException("Could not load Sports preferences.")
                }
                var current = config(envelope)
                val profileRepository = ProfileRepository(context)
                val ids = ProfileIdMap(context)
                val syncStore = snapshots ?: AccountSyncStore(context, session.email)
                // Maps server profile id to its last synced row. With no baseline the map is
                // empty.
                val snapshot = syncStore.getBaseline("sports_profiles")?.associate { it.asJsonObject["id"].asString to it }.orEmpty()
                val remote = JsonArray(); val local = JsonArray()
                val candidates = linkedMapOf<String, Pair<String, JsonObject>>()
                // Profiles with no local mapping, or whose local profile no longer exists, never
                // enter candidates, remote or local.
                current.profiles.forEach { profile ->
                    val localId = ids.getProfileId(profile.id) ?: return@forEach
                    if (!profileRepository.getProfiles().contains(localId)) return@forEach
                    val pref = SportsPortablePreferences(context, localId)
                    val value = pref.snapshot()
                    candidates[profile.id] = localId to value
                    // Last synced state, or the defaults when the server already holds preferences.
                    val base: JsonElement? = snapshot[profile.id]?.asJsonObject?.get("sports")
                        ?: if (profile.sports != null) SportsPortablePreferences.defaults() else null
                    // remote and local hold the same ids in the same order, so the equality check
                    // below compares only sports values. Example: if the baseline equals the
                    // current snapshot for every profile, nothing is pushed.
                    remote.add(row(profile.id, base))
                    local.add(row(profile.id, value))
                }
                // With no mapped profiles, nothing is pushed and the baseline is left as it was.
                if (candidates.isEmpty()) return@withContext
                if (local != remote) {
                    // After a push the profiles are fetched again, so the merge uses the server's
                    // result rather than what was sent.
                    // The profiles field goes back whole, each mapped profile carrying its local sports.
                    val pushed = current.profiles.map { profile -> candidates[profile.id]?.let { profile.copy(sports = it.second) } ?: profile }
                    // Passes the pre-push list alongside the new one. A false result aborts the
                    // sync with an exception.
                    check(AccountSyncManager.pushConfigField(context, token, api, "profiles", gson.toJsonTree(pushed), gson.toJsonTree(current.profiles), false)) { "Could not save Sports preferences." }
                    checkAccount()
                    current = config(AccountSyncManager.fetchWebConfig(api, token, "profiles"))
                }
                val mergedSnapshot = JsonArray()
                current.profiles.forEach { profile ->
                    val base = candidates[profile.id] ?: return@forEach
                    val authoritative = profile.sports ?: return@forEach
                    // Validates the server value before any local preference is changed.
                    SportsPortablePreferences.validate(authoritative)
                    checkAccount()
                    val localId = ids.getProfileId(profile.id) ?: return@forEach
                    // The mapping is checked again after the network round-trips, since the
                    // profile may have been remapped or deleted meanwhile.
                    if (localId != base.first || !profileRepository.getProfiles().contains(localId)) return@forEach
                    // Local preferences are applied on the main thread, and the mapping and
                    // existence checks repeat there just before the write.
                    withContext(Dispatchers.Main.immediate) {
                        checkAccount()
                        if (ids.getProfileId(profile.id) == localId && profileRepository.getProfiles().contains(localId)) {
                            val pref = SportsPortablePreferences(context, localId)
                            // Merges three inputs: the snapshot taken before the push, the
                            // preferences as they are now and the server value. A null result
                            // means nothing is applied.
                            val merged = SportsPreferenceMerge.merge(base.second, pref.snapshot(), authoritative)
                            merged?.let { pref.apply(it.asJsonObject) }
                        }
                    }
                    // The baseline records the server's value rather than the merged local one.
                    mergedSnapshot.add(row(profile.id, authoritative))
                    if (profileRepository.getActiveProfile() == localId) SportsAlerts(context, localId).restoreSchedules()
                }
                // A final account check, so the baseline is not saved into the store keyed by the
                // first session's email after a switch.
                checkAccount()
                syncStore.saveBaseline("sports_profiles", mergedSnapshot)
            }
        }
    }

    /**
     * Bumps a generation counter under a lock, then queues a delayed one-time job.
     * APPEND_OR_REPLACE chains it after any pending job instead of dropping it, and retries back
     * off exponentially from 30 seconds.
     */
    fun changed(context: Context) {
        if (AccountSessionStore(context).readSession() == null ||
            !context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) return
        synchronized(this) {
            val prefs = context.getSharedPreferences("sports_sync_work", Context.MODE_PRIVATE)
            val generation = prefs.getLong("generation", 0) + 1
            prefs.edit().putLong("generation", generation).apply()
        }
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK, ExistingWorkPolicy.APPEND_OR_REPLACE,
            OneTimeWorkRequestBuilder<SportsProfileSyncWorker>()
                .setInputData(workDataOf("changes_only" to true))
                .setInitialDelay(2, TimeUnit.SECONDS).setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build(),
        )
    }

    /**
     * KEEP leaves an already scheduled periodic job untouched, so repeated calls do not reset its
     * 15-minute timer.
     */
    fun start(context: Context) {
        if (AccountSessionStore(context).readSession() == null ||
            !context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true)) return
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            "$WORK-periodic", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<SportsProfileSyncWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build(),
        )
    }

    /**
     * Builds an {id, sports} row and omits sports when null. Deep-copying keeps later edits to the
     * source tree out of stored rows.
     */
    internal fun row(id: String, sports: JsonElement?) = JsonObject().apply {
        addProperty("id", id)
        if (sports != null) add("sports", sports.deepCopy())
    }

}
