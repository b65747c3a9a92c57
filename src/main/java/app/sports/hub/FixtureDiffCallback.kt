package app.sports.hub

import androidx.recyclerview.widget.DiffUtil
import tv.mitalin.iptv.data.sports.SportsEvent

/** Diffs fixture lists by event key; contents are compared only when
 * [compareContents] is set. */
internal class FixtureDiffCallback(
    private val old: List<SportsEvent>,
    private val new: List<SportsEvent>,
    private val compareContents: Boolean,
) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = old.size
    override fun getNewListSize(): Int = new.size
    /**
     * Identity is the event key alone. Full event equality is checked only in areContentsTheSame.
     */
    override fun areItemsTheSame(oldIndex: Int, newIndex: Int): Boolean =
        old[oldIndex].key == new[newIndex].key
    /**
     * When compareContents is false, every matching key reports changed contents, so DiffUtil
     * rebinds every surviving row.
     */
    override fun areContentsTheSame(oldIndex: Int, newIndex: Int): Boolean =
        compareContents && old[oldIndex] == new[newIndex]
}
