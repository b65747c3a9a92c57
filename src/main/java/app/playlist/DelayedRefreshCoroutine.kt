package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun HomeViewModel.delayedRefreshCoroutine(expectGen: ArrayList<Any?>) {
    // Waits 250 ms, then writes the sidebar snapshot off the main thread.
    delay(250)
    @Suppress("UNCHECKED_CAST")
    withContext(Dispatchers.IO, SidebarSnapshotLambda(this, expectGen, null) as suspend CoroutineScope.() -> Unit)
}
