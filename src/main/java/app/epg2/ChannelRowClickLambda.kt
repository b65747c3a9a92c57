/*
 * Turns one numeric argument into a channel click, long click or programme click for the row bound
 * to a view holder, depending on the mode.
 */
package app.epg2

import kotlin.jvm.internal.Lambda

class ChannelRowClickLambda(
    private val rowAdapter: ChannelGuideAdapter,
    private val rowHolder: EpgChannelViewHolder,
    private val mode: Int,
) : Lambda<Unit>(1), (Any?) -> Unit {
    override fun invoke(programmeIndex: Any?) {
        // The argument must be a Number. Any other value throws ClassCastException.
        val idx = (programmeIndex as Number).toLong()
        val rowIdx = rowHolder.bindingAdapterPosition
        when (mode) {
            0 -> {
                // If the position is unbound, for example -1, or past the end of rows, getOrNull
                // returns null and the event is dropped without error. A null callback on the
                // adapter is simply skipped.
                val channel = rowAdapter.rows.getOrNull(rowIdx)?.channel ?: return
                rowHolder.adapter.onChannelClick?.invoke(channel, idx)
            }
            1 -> {
                val channel = rowAdapter.rows.getOrNull(rowIdx)?.channel ?: return
                rowHolder.adapter.onChannelLongClick?.invoke(channel, idx)
            }
            else -> {
                val channel = rowAdapter.rows.getOrNull(rowIdx)?.channel ?: return
                rowHolder.adapter.onProgrammeClick?.invoke(channel, idx)
            }
        }
    }
}
