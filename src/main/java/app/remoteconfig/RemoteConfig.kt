package app.remoteconfig

import app.kotlin.AppHelpers

import android.content.Context
import android.os.Build
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import tv.mitalin.iptv.data.sports.SportsCarrierConfig

/** Process-wide home of the currently effective config snapshot. */
object RemoteConfig {

    /**
     * Published by [loadBundled] on startup and by [refresh] after a
     * network fetch. Defaults to [RemoteConfigSnapshot.EMPTY].
     */
    @Volatile
    var current: RemoteConfigSnapshot = RemoteConfigSnapshot.EMPTY
        private set

    internal val started = AtomicBoolean(false)

    private val appDocument = RemoteDocument(
        name = "app",
        assetPath = "remote_config/app.json",
        remotePath = "/config/v1/app.json",
        validator = ConfigParseCheck,
    )

    /**
     * Any source that is missing or fails to parse is treated as absent. With neither source, the
     * result is EMPTY.
     */
    internal fun loadBundled(context: Context) {
        val bundled = appDocument.readBundled(context)?.let { AppHelpers.parseRemoteConfig(it) }
        val cached = appDocument.readCached(context)?.let { AppHelpers.parseRemoteConfig(it) }
        // Map addition lets the right-hand map win. For a key present in both sources, the cached
        // value replaces the bundled one.
        current = when {
            bundled == null -> cached ?: RemoteConfigSnapshot.EMPTY
            cached == null -> bundled
            else -> cached.copy(
                // Cached entries win over bundled ones; the refresh
                // interval falls back to the bundled one.
                refreshIntervalSeconds = cached.refreshIntervalSeconds
                    ?: bundled.refreshIntervalSeconds,
                overrides = bundled.overrides + cached.overrides,
                values = bundled.values + cached.values,
            )
        }
    }

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Fetches the app document and the sports carrier document once their
     * refresh interval has passed and reloads whichever was updated.
     * Does nothing under Robolectric.
     */
    fun refresh(context: Context) {
        if (Build.FINGERPRINT == "robolectric") return
        val appContext = context.applicationContext

        // The interval comes from the snapshot already in effect, so an interval fetched now takes
        // effect on the next call. Null falls back to 6 hours.
        val interval = current.refreshIntervalSeconds
            ?.times(1_000L)
            ?: (6 * 60 * 60 * 1_000L)
        // The same 1 to 48 hour range as the refresh loop.
        val clamped = interval.coerceIn(60 * 60 * 1_000L, 48 * 60 * 60 * 1_000L)

        // Only UPDATED reloads. SKIPPED, NOT_MODIFIED and FAILED keep the current snapshot.
        if (appDocument.fetch(appContext, minIntervalMs = clamped) == LocalConfigStore.UPDATED) {
            loadBundled(appContext)
        }
        // The carrier document has its own rate limit, so it is fetched even when the app document
        // was skipped.
        if (SportsCarrierConfig.store.fetch(appContext, clamped) == LocalConfigStore.UPDATED) {
            SportsCarrierConfig.loadLocal(appContext)
        }
    }

    /** Configured value for [key], or [default] when absent or unreadable. */
    fun getLong(key: String, default: Long): Long =
        runCatching { current.getLong(key) }.getOrNull() ?: default
}
