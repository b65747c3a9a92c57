package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.delayedRefreshCoroutine(expectGen: ArrayList<Any?>) {
    // Waits 250 ms, then builds the snapshot off the main thread.
    delay(250)
    withContext(Dispatchers.IO) { SidebarSnapshotLambda(this@delayedRefreshCoroutine, expectGen) }
}
