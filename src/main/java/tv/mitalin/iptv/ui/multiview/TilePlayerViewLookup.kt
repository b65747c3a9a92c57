package tv.mitalin.iptv.ui.multiview

import androidx.media3.ui.PlayerView

/**
 * Maps a slot index to that tile's player view; the slot must be a valid index into tiles.
 */
internal class TilePlayerViewLookup(private val activity: MultiviewActivity) : (Int) -> PlayerView {
    override fun invoke(slot: Int): PlayerView = activity.stage.tiles[slot].playerView()
}
