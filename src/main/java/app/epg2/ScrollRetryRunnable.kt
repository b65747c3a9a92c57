package app.epg2

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.q_2

class ScrollRetryRunnable private constructor(
    private val mode: Int,
    private val token: Long,
    private val owner: ChannelGuideAdapter,
    private val nextPos: q_2,
    private val targetRow: EpgRowViewHolder,
    private val recycler: RecyclerView,
    private val selection: App) : Runnable {

    /**
     * This constructor always picks mode 2, the only mode that retries.
     */
    constructor(token:Long,owner:ChannelGuideAdapter,targetRow:EpgRowViewHolder,selection:App,recycler:RecyclerView,nextPos:q_2)
        :this(2,token,owner,nextPos,targetRow,recycler,selection)

    constructor(token:Long,owner:ChannelGuideAdapter,nextPos:q_2,targetRow:EpgRowViewHolder,recycler:RecyclerView, selection: App, mode: Int)
        :this(mode,token,owner,nextPos,targetRow,recycler,selection)

    override fun run() {
        when (mode) {
            // Modes 0 and 1 make a single attempt and ignore its result.
            0 -> {
                ChannelGuideAdapter.applyRowSelection(token, owner, targetRow, selection, recycler, nextPos)
            }
            1 -> {
                ChannelGuideAdapter.applyRowSelection(token, owner, targetRow, selection, recycler, nextPos)
            }
            else -> {
                // Retry once more later unless the selection was applied or a newer request took over.
                if (!ChannelGuideAdapter.applyRowSelection(token, owner, targetRow, selection, recycler, nextPos) &&
                    token == owner.selectionRetryToken
                ) {
                    // The retry runs in mode 0, so it tries once more after 30 ms and never posts
                    // again. That gives at most two attempts per request.
                    recycler.postDelayed(
                        ScrollRetryRunnable(token, owner, nextPos, targetRow, recycler, selection, 0),
                        30L,
                    )
                }
            }
        }
    }
}
