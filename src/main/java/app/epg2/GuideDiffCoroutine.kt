/*
 * Computes a DiffUtil result for the pending rows in the caller's context, then applies it to the
 * adapter and list on the main dispatcher.
 */
package app.epg2

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

class GuideDiffCoroutine(
    private val viewModel: PendingSubmit,
    private val adapter: ChannelGuideAdapter,
    private val recyclerView: RecyclerView,
) {
    suspend fun run() {
        try {
            val g = viewModel
            val s = DiffUtil.calculateDiff(GuideDiffCallback(0, g))
            withContext(Dispatchers.Main.immediate) {
                GuideRowRefresh(adapter, recyclerView, g, s).invoke(this)
            }
        } catch (th: Throwable) {
            // Loading state is always cleared; only cancellation is propagated.
            withContext(NonCancellable + Dispatchers.Main.immediate) {
                ClearLoadingContinuation(adapter, null).invokeSuspend(Unit)
            }
            if (th is CancellationException) throw th
        }
    }
}
