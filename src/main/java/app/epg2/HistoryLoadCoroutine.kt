/*
 * Loads a channel's archived guide history through the dialog's resolver. It applies the history
 * only when it differs from the list already shown. The history key is added to failedKeys after
 * every run that does not throw, whether or not the archive load reported data.
 */
package app.epg2

import tv.mitalin.iptv.data.ArchiveEpgLoader
import tv.mitalin.iptv.data.ChannelEpgTimelineLoader
import tv.mitalin.iptv.data.ChannelKeyResolver
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

import java.util.concurrent.CancellationException
import tv.mitalin.iptv.data.model.Channel

class HistoryLoadCoroutine(
    private val dialog: EpgGuideDialog,
    private val channel: Channel,
    private val currentHistory: List<EpgTimelineProgramme>,
    private val generation: Int,
    private val historyKey: Pair<Long, Int>,
) {

    suspend operator fun invoke() {
        try {
            val resolver = dialog.lazyData.value as ChannelKeyResolver
            if (ArchiveEpgLoader(resolver, channel).load()) {
                val history = ChannelEpgTimelineLoader(resolver, channel).invoke()
                // When the lists are equal, applyProgrammes is skipped, so an unchanged history
                // causes no update.
                if (history != currentHistory) {
                    dialog.applyProgrammes(channel, generation, history)
                }
            }
            dialog.failedKeys.add(historyKey)
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown rather than being treated as a load failure.
            throw e
        } catch (e: Exception) {
            // Report only when this load is still the current one and nothing is shown yet
            if (generation == dialog.channelLoadId && currentHistory.isEmpty()) {
                dialog.setMessage("Provider history could not be loaded.")
            }
        }
    }
}
