package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun LockedFetch(
    semaphore: Semaphore,
    source: ExternalLogoSource,
    appContext: Context,
    force: Boolean): Pair<ExternalLogoSource, Result<IndexResult>> {
    // A permit is held for the whole fetch, so at most as many fetches as it has permits run at
    // once. The source is returned with the result.
    semaphore.withPermit {
        return Pair(source, LogoSourceLoader.fetchLogos(appContext, source, force))
    }
}
