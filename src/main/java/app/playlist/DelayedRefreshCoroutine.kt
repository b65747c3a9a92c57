package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.delayedRefreshCoroutine(expectGen: ArrayList<Any?>) {
    // Waits 250 ms, then writes the sidebar snapshot off the main thread.
    delay(250)
    // The same list reference is written, not a copy, so the file gets what the list holds then.
    withContext(Dispatchers.IO) { catalogueCache.writeJsonFile(0L, "sidebar_snapshot", expectGen) }
}
