/*
 * Runs a poster view holder's postponed image load for the stored range and key, unless the holder
 * has no adapter position (-1).
 */
package app.vod

class RebindRunnable(
    private val owner: PosterViewHolder,
    private val key: String,
    private val start: Int,
    private val end: Int
) : Runnable {
    override fun run() {
        owner.pendingLoad = null
        if (owner.bindingAdapterPosition == -1) {
            return
        }
        owner.loadImage(
            start, end, key
        )
    }
}
