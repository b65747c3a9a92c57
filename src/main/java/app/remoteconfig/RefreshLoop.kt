/*
 * Loads the bundled app config and the local carrier config once, logging failures, then refreshes
 * forever; refresh errors are logged and never end the loop.
 */
package app.remoteconfig

import android.content.Context
import android.util.Log
import kotlinx.coroutines.delay
import tv.mitalin.iptv.data.sports.SportsCarrierConfig

internal suspend fun refreshLoop(context: Context) {
    runCatching { RemoteConfig.loadBundled(context) }
        .onFailure { Log.w("RemoteConfig", "local load failed", it) }
    runCatching { SportsCarrierConfig.loadLocal(context) }
        .onFailure { Log.w("RemoteConfig", "carrier load failed", it) }
    while (true) {
        runCatching { RemoteConfig.refresh(context) }
            .onFailure { Log.w("RemoteConfig", "refresh failed", it) }
        val interval = RemoteConfig.current.refreshIntervalSeconds
            ?.times(1_000L) ?: (6 * 60 * 60 * 1_000L)
        // The interval is taken in seconds and defaults to six hours, and the sleep is clamped to
        // 1–48 hours, so 30 s becomes one hour.
        delay(interval.coerceIn(60 * 60 * 1_000L, 48 * 60 * 60 * 1_000L))
    }
}
