package tv.mitalin.iptv.ui.multiview

/**
 * Shows the given status on the tile at the slot, passing null through unchanged.
 */
internal class TileStatusSetter(private val activity: MultiviewActivity) : (Int, String?) -> Unit {
    override fun invoke(slot: Int, status: String?) {
        activity.stage.tiles[slot].status(status)
    }
}
