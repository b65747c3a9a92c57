/*
 * Runs a polling loop that keeps the signed-in account's state in step with a remote service and
 * manages the shared live subscription channel. Each pass re-reads the session, entitlement and
 * sync preference and detects a token or account change. It then decides from intervals, one-shot
 * flags and a renewal deadline whether to fetch state. A fetch refreshes the live topic, endpoint
 * and deadline, and pulls or merges remote data when the revision calls for it. Shared state lives
 * in AccountSyncManager; its flags are consumed with getAndSet, and each pass ends with a wait of
 * up to one second.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.net.ConnectivityManager
import android.os.SystemClock
import com.google.gson.JsonObject
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withTimeoutOrNull
import tv.mitalin.iptv.ui.settings.SettingsHubActivity
import tv.mitalin.iptv.util.AppPreferences

/**
 * Live account sync loop. Cleans up the shared live channel on exit only while
 * [sessionGeneration] is still the current session.
 */
class AccountSyncCoroutine(
    private val context: Context,
    private val sessionGeneration: Long,
) {

    /**
     * Loops until the scope is inactive or a suspension point throws CancellationException; the
     * finally block runs on either exit.
     */
    suspend fun run(scope: CoroutineScope) {
        // If getSystemService throws or returns another type, the manager is null and no network
        // callback is registered or unregistered.
        val connectivityManager =
            runCatching {
                context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            }.getOrNull()
        val networkAvailability = NetworkAvailabilityCallback()
        if (connectivityManager != null) {
            runCatching {
                // A registration failure is ignored; the same callback instance is what the
                // finally block unregisters.
                connectivityManager.registerDefaultNetworkCallback(networkAvailability)
            }
        }
        // Seeded from AccountSyncManager, so a restarted loop for the same account does not treat
        // its first pass as an account switch.
        var syncedToken: String? = AccountSyncManager.getSyncedAccountKey()
        var client = AccountSyncManager.getApiClient()
        var revision: String? = AccountSyncManager.lastRevision
        // lastSyncAt of 0 means never synced, so sinceLastSync exceeds every interval. deadline is
        // an elapsedRealtime value for renewing the live subscription.
        val lifecycleGate = DeadlineTracker()
        var lastSyncAt = 0L
        var deadline = 0L
        try {
            // Fixed 1.2 s pause before the first pass.
            delay(1_200L)
            while (scope.isActive) {
                // Session and preferences are read fresh each pass, so a sign-out or a sync toggle
                // takes effect within about one wait cycle.
                val account = SessionStore(context).readSession()
                val settings = AppPreferences(context)
                if (account == null || !Entitlements(context).isEntitlementValid() || !settings.isAccountWebSyncEnabled()) {
                    // Signed out or sync disabled: drop the live channel and forget the synced account.
                    AccountSyncManager.getLiveSocket()?.cancel()
                    AccountSyncManager.liveEndpoint = null
                    AccountSyncManager.liveTopic = null
                    syncedToken = null
                    revision = null
                    // withTimeoutOrNull returns null after one second instead of throwing, while
                    // cancellation of the outer scope still propagates.
                    withTimeoutOrNull(1_000L) { AccountSyncManager.awaitWakeUp() }
                    continue
                }
                // syncedToken is also null after a sign-out pass, so signing back in always builds
                // a new client.
                if (syncedToken != account.token) {
                    // A token refresh for the same account keeps the local sync state.
                    val sameAccount = if (syncedToken != null && !syncedToken.isBlank()) {
                        val previousKey = normalizeAccountKey(syncedToken)
                        previousKey.isNotEmpty() && previousKey == normalizeAccountKey(account.token)
                    } else {
                        false
                    }
                    syncedToken = account.token
                    client = AccountApiClient(context)
                    AccountSyncManager.setSyncedAccountKey(syncedToken)
                    AccountSyncManager.setApiClient(client)
                    // A new account clears the revision, sync state, live channel and timers. With
                    // lastSyncAt back to 0, the next check exceeds the maximum interval and a
                    // fetch runs on this pass.
                    if (!sameAccount) {
                        AccountSyncManager.lastRevision = null
                        AccountSyncManager.clearSyncState()
                        lifecycleGate.firedAt = 0L
                        AccountSyncManager.getLiveSocket()?.cancel()
                        AccountSyncManager.liveEndpoint = null
                        AccountSyncManager.liveTopic = null
                        revision = null
                        deadline = 0L
                        lastSyncAt = 0L
                    }
                }
                // The reset flag is consumed once. lastSyncAt is cleared only when no live socket
                // exists, so the reset forces an interval-based fetch only without an open
                // channel.
                if (AccountSyncManager.getResetBackoffFlag().getAndSet(false)) {
                    lifecycleGate.firedAt = 0L
                    if (AccountSyncManager.getLiveSocket() == null) {
                        lastSyncAt = 0L
                    }
                }
                revision = revision ?: AccountSyncManager.lastRevision
                val now = SystemClock.elapsedRealtime()
                val activity = AccountSyncManager.getActivityRef().get()
                // SettingsHubActivity counts only while in a sub-section. Other activities count
                // when their class name contains one of the listed package fragments.
                val inSettingsSection = when (activity) {
                    null -> false
                    is SettingsHubActivity -> activity.isSubSection()
                    else -> activity.javaClass.name.let {
                        it.contains(".settings.") ||
                            it.contains(".organiser.") ||
                            it.contains(".profile.") ||
                            it.contains(".login.")
                    }
                }
                // The && short-circuits, so pendingSyncAfterSettings is consumed only outside
                // settings and survives while the user stays there.
                val resumeAfterSettings =
                    !inSettingsSection && AccountSyncManager.pendingSyncAfterSettings.getAndSet(false)
                // The immediate flag is consumed on every pass that reaches here, including passes
                // inside settings.
                val immediate = AccountSyncManager.getImmediateSyncFlag().getAndSet(false) || resumeAfterSettings
                // Quiet window example: with live updates off, a sync 10 s ago skips this pass,
                // while one 31 s ago proceeds. A loop that has never synced (lastSyncAt 0) never
                // skips.
                if (inSettingsSection && !immediate && lastSyncAt > 0L &&
                    now - lastSyncAt < (if (AccountSyncManager.liveUpdatesActive) 240_000 else 30_000)
                ) {
                    // Stay quiet while the user is in settings, unless a sync was asked for.
                    withTimeoutOrNull(1_000L) { AccountSyncManager.awaitWakeUp() }
                    continue
                }
                val hasLiveSocket = AccountSyncManager.getLiveSocket() != null
                val due = lifecycleGate.isDue(now, deadline, hasLiveSocket)
                // The long 240 s interval needs both live updates and an open socket; otherwise a
                // fetch runs at least every 20 s, e.g. 25 s since the last sync runs.
                val maxIntervalMs = if (AccountSyncManager.liveUpdatesActive && hasLiveSocket) 240_000L else 20_000L
                val minIntervalMs = if (immediate) 200L else 1_200L
                val sinceLastSync = now - lastSyncAt
                // Short-circuit order matters: pendingRevisionSync is consumed only when not
                // immediate and past the minimum interval, otherwise it stays set for a later
                // pass.
                val shouldRun = immediate ||
                    (sinceLastSync > minIntervalMs && AccountSyncManager.pendingRevisionSync.getAndSet(false)) ||
                    sinceLastSync > maxIntervalMs ||
                    due
                if (shouldRun) {
                    // Set before the fetch so a slow or failing fetch cannot trigger back-to-back
                    // attempts from the interval checks.
                    lastSyncAt = now
                    try {
                        if (due) {
                            // The gate records the attempt before the fetch, so the time is kept
                            // even if fetchState throws.
                            lifecycleGate.markFired(now)
                        }
                        val state: JsonObject = client.fetchState(account.token, !due)
                        val remoteRevision = state.get("revision")?.takeUnless { it.isJsonNull }?.asString
                        // Topic handling happens only on due passes whose response carries a
                        // topic. The old socket is cancelled and topic and endpoint are replaced
                        // when no socket exists or the topic changed; the socket itself is not
                        // opened here.
                        if (due && state.has("topic")) {
                            val topic = state.get("topic")?.takeUnless { it.isJsonNull }?.asString
                            if (AccountSyncManager.getLiveSocket() == null ||
                                (topic != null && topic != AccountSyncManager.getActiveTopic())
                            ) {
                                AccountSyncManager.getLiveSocket()?.cancel()
                                AccountSyncManager.liveTopic = topic
                                AccountSyncManager.liveEndpoint = AccountSyncManager.buildLiveEndpoint(state)
                            }
                            val expiresAt = state.get("expiresAt")?.takeUnless { it.isJsonNull }?.asString
                            // Renew the live subscription shortly before it expires.
                            val ttlMs = runCatching {
                                val expiresAtMs = parseExpiryMillis(expiresAt)
                                if (expiresAtMs != null) {
                                    expiresAtMs.toLong() - System.currentTimeMillis() - 45_000L
                                } else {
                                    240_000L
                                }
                            }.getOrDefault(240_000L)
                            deadline = ttlMs.coerceIn(45_000L, 555_000L) + now
                        }
                        revision = revision ?: AccountSyncManager.lastRevision
                        if (shouldPullRevision(revision, remoteRevision, resumeAfterSettings)) {
                            if (!inSettingsSection) {
                                AccountSyncManager.syncStatus.publish("Syncing account...")
                                // Falls back to the raw token when normalization yields a blank
                                // key.
                                var accountKey = normalizeAccountKey(account.token)
                                if (accountKey.isBlank()) {
                                    accountKey = account.token
                                }
                                // A full account sync runs when no revision is known and the last
                                // synced account key differs. Otherwise remote data is applied as
                                // a copy or merged, per the user preference.
                                if (revision == null && AccountSyncManager.getLastAccountKey() != accountKey) {
                                    AccountSyncManager.syncAccountState(context, account.token, client)
                                } else if (settings.prefersAccountCopy()) {
                                    AccountStateSync.applyRemoteState(context, account.token, client, false)
                                } else {
                                    AccountStateSync.mergeRemoteState(context, account.token)
                                }
                                // The user must still be signed in to the same account.
                                val currentToken = SessionStore(context).readSession()?.token
                                // A failed check throws IllegalStateException, caught below, so
                                // the revision is not recorded and the retry status is shown.
                                check(
                                    currentToken != null &&
                                        (currentToken == account.token ||
                                            normalizeAccountKey(currentToken) == normalizeAccountKey(account.token))
                                )
                                // The revision the client recorded during the sync wins over the
                                // one in the fetched state.
                                revision = client.syncedRevision ?: remoteRevision
                                AccountSyncManager.lastRevision = revision
                                val syncedAt = SystemClock.elapsedRealtime()
                                AccountSyncManager.syncStatus.publish("Synced to your account")
                                // Intervals count from the end of the sync, not from the start of
                                // the pass.
                                lastSyncAt = syncedAt
                            } else {
                                // Pull once the user leaves settings.
                                AccountSyncManager.pendingRevisionSync.set(true)
                            }
                        }
                    } catch (e: CancellationException) {
                        // Rethrown so scope cancellation ends the loop instead of being logged as
                        // a sync failure.
                        throw e
                    } catch (e: Exception) {
                        DiagnosticLog.log(
                            "sync",
                            "live account sync failed type=${exceptionTypeName(e)}"
                        )
                        AccountSyncManager.syncStatus.publish("Saved locally. Account sync will retry.")
                        // A local edit during the sync re-arms the pull for a later pass, and
                        // re-arms the after-settings resume if this pass was that resume.
                        if (resumeAfterSettings && e is LocalAccountEditDuringSync) {
                            AccountSyncManager.pendingSyncAfterSettings.set(true)
                        }
                        if (e is LocalAccountEditDuringSync) {
                            AccountSyncManager.pendingRevisionSync.set(true)
                        }
                        // Retry timing counts from the start of the failed pass.
                        lastSyncAt = now
                    }
                }
                withTimeoutOrNull(1_000L) { AccountSyncManager.awaitWakeUp() }
            }
        } finally {
            if (connectivityManager != null) {
                runCatching {
                    connectivityManager.unregisterNetworkCallback(networkAvailability)
                }
            }
            // Also resets liveUpdatesActive, so a new loop starts with the 20 s maximum interval
            // until live updates are active again.
            if (AccountSyncManager.sessionCounter == sessionGeneration) {
                AccountSyncManager.getLiveSocket()?.cancel()
                AccountSyncManager.liveEndpoint = null
                AccountSyncManager.liveTopic = null
                AccountSyncManager.liveUpdatesActive = false
            }
        }
    }
}
