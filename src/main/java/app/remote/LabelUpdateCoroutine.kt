package app.remote

import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/** Collects [DiscoveryManager.selected], handing each value to a [LabelUpdateAction] for the given views. */
class LabelUpdateCoroutine(
    val discoveryManager: DiscoveryManager,
    val view: View,
    val labelText: TextView,
) : suspend (CoroutineScope) -> Unit {
    /**
     * collectLatest cancels an unfinished update when a newer status arrives, so only the latest
     * one shows.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        discoveryManager.selected.collectLatest(LabelUpdateAction(view, labelText))
    }
}
