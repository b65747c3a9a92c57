package app.addon.ui

import tv.mitalin.iptv.ui.addon.TopAlignLinearLayoutManager

/** Posted after a programmatic row scroll: lets the layout manager align rows on its own again. */
class ResetScrollRunnable(private val layoutManager: TopAlignLinearLayoutManager?) : Runnable {
    override fun run() {
        layoutManager?.programmaticScrolling = false
    }
}
