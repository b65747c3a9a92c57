package app.playlist

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadChannelsJob(
    repository: HomeViewModel,
    sources: List<Any?>,
    selection: Set<*>,
    requestId: Int,
    onLoaded: () -> Unit,
) {
    // Loading runs on the caller's dispatcher, and only applying the result moves to the main
    // thread.
    val channels = repository.loadChannels(sources, selection)
    // The loaded channels are handed back on the main thread.
    withContext(Dispatchers.Main.immediate) {
        repository.applyLoadedChannels(requestId, channels, onLoaded)
    }
}
