package app.epg2

import kotlinx.coroutines.delay

internal suspend fun EpgGuideDialog.runEpgRefreshTicker() {
    var tick = 0
    while (dialog.isShowing) {
        // With 15 s ticks, the fourth-tick reload runs once a minute; an ended cached programme
        // triggers it sooner.
        delay(15_000)
        channelAdapter.rebindVisibleRows()
        programmeAdapter.rebindVisibleRows()
        selectedProgramme?.let { bindProgrammeInfo(it) }
        tick++
        val nowSec = System.currentTimeMillis() / 1000L
        // Reload every fourth tick, or as soon as a cached programme has ended.
        if (tick % 4 == 0 || programmeCache.values.any { it.endUnix <= nowSec }) {
            refreshChannelProgrammes(categoryLoadId)
        }
    }
}
