package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private suspend fun LockedFetch(
    mutex: Mutex,
    source: ExternalLogoSource,
    appContext: Context,
    force: Boolean): Pair<ExternalLogoSource, Result<MediaLogoIndex?>> {
    // The mutex is held for the whole fetch, so fetches sharing it run one at a time. The source
    // is returned with the result.
    mutex.withLock {
        return Pair(source, LogoSourceLoader.fetchLogos(appContext, source, force))
    }
}
