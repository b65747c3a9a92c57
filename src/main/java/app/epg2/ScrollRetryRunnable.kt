/*
 * Posted attempt to rebind a target row with a vertical selection through
 * ChannelGuideAdapter.rebindIfVisible. Modes 0 and 1 try once. Mode 2, which the first secondary
 * constructor picks, retries a single time after 30 ms when the first try reports failure and its
 * token still equals the adapter's focus sequence.
 */
package app.epg2

import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref

class ScrollRetryRunnable private constructor(
    private val mode: Int,
    private val token: Long,
    private val owner: ChannelGuideAdapter,
    private val nextPos: Ref.IntRef,
    private val targetRow: EpgRowData,
    private val recycler: RecyclerView,
    private val selection: VerticalSelection) : Runnable {

    /**
     * Uses mode 2, the retrying variant; the other constructor takes the mode from the caller.
     */
    constructor(token:Long,owner:ChannelGuideAdapter,targetRow:EpgRowData,selection:VerticalSelection,recycler:RecyclerView,nextPos:Ref.IntRef)
        :this(2,token,owner,nextPos,targetRow,recycler,selection)

    constructor(token:Long,owner:ChannelGuideAdapter,nextPos:Ref.IntRef,targetRow:EpgRowData,recycler:RecyclerView, selection: VerticalSelection, mode: Int)
        :this(mode,token,owner,nextPos,targetRow,recycler,selection)

    override fun run() {
        when (mode) {
            0 -> {
                ChannelGuideAdapter.rebindIfVisible(token, owner, targetRow, selection, recycler, nextPos)
            }
            1 -> {
                ChannelGuideAdapter.rebindIfVisible(token, owner, targetRow, selection, recycler, nextPos)
            }
            else -> {
                // Retry once more later unless the selection was applied or a newer request took over.
                if (!ChannelGuideAdapter.rebindIfVisible(token, owner, targetRow, selection, recycler, nextPos) &&
                    token == owner.focusSequence
                ) {
                    // The retry runs as mode 0, so it never schedules another, capping the
                    // attempts at two.
                    recycler.postDelayed(
                        ScrollRetryRunnable(token, owner, nextPos, targetRow, recycler, selection, 0),
                        30L,
                    )
                }
            }
        }
    }
}
