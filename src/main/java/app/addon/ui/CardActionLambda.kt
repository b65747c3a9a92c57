/*
 * Runs one card menu choice as a no-argument function: action 0 passes the content id to onDelete
 * if set, then launches saveResumePlaybackContinuation in the owner's lifecycle scope; any other
 * value calls onWatchlist.
 */
package app.addon.ui

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.db.ResumePlaybackEntity

class CardActionLambda(
    private val owner: ContentMenuBuilder,
    private val entity: ResumePlaybackEntity,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            0 -> {
                owner.onDelete?.invoke(entity.contentId)
                owner.lifecycleOwner.lifecycleScope.launch {
                    owner.saveResumePlaybackContinuation(entity)
                }
            }
            else -> owner.onWatchlist(entity)
        }
    }
}
