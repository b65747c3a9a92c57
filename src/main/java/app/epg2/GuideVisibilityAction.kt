/*
 * Each constructor fixes the mode. The dialog form clears the selection, refreshes programmes for
 * the current category load and reselects position. The overlay form returns true only while
 * position equals the overlay's loadGeneration and the overlay is visible.
 */
package app.epg2

import android.view.View
import kotlin.jvm.internal.Lambda
import tv.mitalin.iptv.ui.epg.FullscreenGuideOverlay

class GuideVisibilityAction : Lambda<Any>, () -> Any{
    private val mode: Int
    private val position: Int
    private val owner: Any

    constructor(position: Int, overlay: FullscreenGuideOverlay) : super(0) {
        mode = 1
        this.position = position
        owner = overlay
    }

    constructor(owner: EpgGuideDialog, position: Int) : super(0) {
        mode = 0
        this.owner = owner
        this.position = position
    }

    override fun invoke(): Any {
        return when (mode) {
            0 -> {
                val dialog = owner as EpgGuideDialog
                // The selection is reset to -1 before the refresh, so selectChannel starts from no
                // selected channel.
                dialog.selectedChannelIndex = -1
                dialog.refreshChannelProgrammes(dialog.categoryLoadId)
                dialog.selectChannel(position, true)
                Unit
            }
            else -> {
                val overlay = owner as FullscreenGuideOverlay
                // Here position holds a load generation number rather than a list index.
                position == overlay.loadGeneration && overlay.visibility == View.VISIBLE
            }
        }
    }
}
