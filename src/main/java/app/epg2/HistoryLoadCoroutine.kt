package app.epg2

import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.model.Channel

class HistoryLoadCoroutine(
    private val dialog: EpgGuideDialog,
    private val channel: Channel,
    private val currentHistory: List<*>,
    private val generation: Int,
    private val historyKey: Pair<Long, Int>,
) {

    suspend operator fun invoke() {
        try {
            if (dialog.repository.hasHistory(channel)) {
                val history = dialog.repository.loadHistory(channel)
                // An identical list is not reapplied, which avoids a redundant refresh of what is
                // already shown.
                if (history != currentHistory) {
                    dialog.applyHistory(channel, generation, history)
                }
            }
            // Only reached when no exception was thrown, so a failed load leaves the key
            // unrecorded.
            dialog.loadedHistoryKeys.add(historyKey)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine ends as cancelled instead of being treated
            // as a failed load.
            throw e
        } catch (e: Exception) {
            // Report only when this load is still the current one and nothing is shown yet
            if (generation == dialog.historyGeneration && currentHistory.isEmpty()) {
                dialog.showHistoryError("Provider history could not be loaded.")
            }
        }
    }
}
