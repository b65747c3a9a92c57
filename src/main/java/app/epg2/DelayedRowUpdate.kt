/*
 * Posted scroll or focus request that runs only if its token still matches the target's latest
 * sequence, so superseded requests do nothing.
 */
package app.epg2

import app.home.channels.CategoryAdapter

class DelayedRowUpdate(
    private val token: Long,
    private val target: Any,
    private val position: Int,
    private val animationVersion: Int,
    private val mode: Int,
) : Runnable {
    override fun run() {
        // Modes 0 and 1 expect a ChannelGuideAdapter and any other mode a CategoryAdapter; a
        // target of the other type fails the cast.
        when (mode) {
            0 -> {
                if (token == (target as ChannelGuideAdapter).scrollSequence) {
                    target.scrollToPosition(position, animationVersion + 1)
                }
            }

            1 -> {
                if (token == (target as ChannelGuideAdapter).scrollSequence) {
                    target.scrollToPosition(position, animationVersion + 1)
                }
            }

            else -> {
                if (token == (target as CategoryAdapter).pendingScrollToken) {
                    target.focusPosition(position, animationVersion + 1)
                }
            }
        }
    }
}
