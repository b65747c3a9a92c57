/*
 * On a click in a channel row, finds the segment that covers startTime, selects it on the holder
 * and reports it to the adapter.
 */
package app.epg2

import android.view.View
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

class ProgrammeClickListener(
    private val startTime: Long,
    private val channelRow: EpgRowData,
    private val holder: EpgChannelViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        val adapter = holder.owner
        val segment = channelRow.segments.firstOrNull {
            it.startUnix <= startTime && it.endUnix > startTime
        }
        val programme = segment?.programme
        val start = segment?.startUnix ?: startTime
        // When no segment covers startTime, the selection falls back to a one-hour slot starting
        // at startTime, with a null programme.
        val end = segment?.endUnix ?: (startTime + 3600)
        holder.selectProgramme(programme, start, end)
        // The adapter is told only if the holder's position still maps to a row.
        val channel = adapter.rows.getOrNull(holder.bindingAdapterPosition)?.channel ?: return
        adapter.onProgrammeSelectedFn(channel, programme, start, end)
    }
}
