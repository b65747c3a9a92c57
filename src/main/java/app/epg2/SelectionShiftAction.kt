package app.epg2

/**
 * Keeps the selected time of a guide row in view: when the selection moves left or right past the
 * visible part of the timeline, the shared scroll offset follows it.
 */
class SelectionShiftAction(private val holder: EpgChannelViewHolder) : (Any?) -> Any? {
    override fun invoke(time: Any?): Any? {
        val adapter = holder.owner
        val row = adapter.rows.getOrNull(holder.bindingAdapterPosition) ?: return Unit
        val ppm = adapter.pixelsPerMinute
        val width = holder.timelineRow.width
        // Before layout there is no visible width to keep the selection in.
        if (ppm <= 0f || width <= 0) return Unit
        val x = (((time as Number).toLong() - row.windowStartUnix) / 60f * ppm).toInt()
        val coordinator = adapter.coordinator
        // A sixth of the row stays visible to the left of the selection.
        val margin = width / 6
        if (x < coordinator.value || x > coordinator.value + width - margin) {
            coordinator.setValue(x - margin, "selection", adapter.animateScrolling)
        }
        return Unit
    }
}
