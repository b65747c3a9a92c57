/*
 * Tracks which channel sits in each of nine tile slots and keeps one engine per visible slot that
 * has a channel while running. Each mutator edits slot, visibility or engine state and then
 * reconciles, which creates missing engines and reapplies audio. running(false) releases engines
 * but keeps slot channels; release also forgets channels and visibility. Audio goes to the pinned
 * slot if visible, else the focused one, and to none when muted.
 */
package tv.mitalin.iptv.ui.multiview

import tv.mitalin.iptv.data.model.Channel

internal class MultiviewSessions(
    private val factory: (Int, Channel) -> MultiviewEngine,
) {
    private val channels = linkedMapOf<Int, Channel>()
    private val engines = linkedMapOf<Int, MultiviewEngine>()
    private var running = false
    private var focused = 0
    private var muted = false
    private var pinned: Int? = null
    private var visible = emptySet<Int>()

    fun activeCount(): Int = engines.size

    fun audio(focused: Int, muted: Boolean, pinned: Int? = null) {
        this.focused = focused
        this.muted = muted
        // A pin outside the visible set is dropped, so audio falls back to focus.
        this.pinned = pinned.takeIf { it in visible }
        val audible = this.pinned ?: this.focused
        // Silences every engine except the audible one, or all of them when muted.
        engines.filterKeys { key -> key != audible || this.muted }.values.forEach { it.audible(false) }
        if (!this.muted) engines[audible]?.audible(true)
    }

    fun release() {
        running(false)
        channels.clear()
        visible = emptySet()
    }

    fun retry(index: Int) {
        engines.remove(index)?.release()
        reconcile()
    }

    fun running(running: Boolean) {
        this.running = running
        if (!running) engines.values.forEach { engine ->
            engine.audible(false); engine.release()
        }.also { engines.clear() }
        else reconcile()
    }

    fun source(index: Int, channel: Channel?) {
        require(index in 0..<9)
        // Same playlist, stream and URL, or both null, counts as no change, so the engine is not
        // restarted.
        if (channels[index]?.playlistId == channel?.playlistId && channels[index]?.streamId == channel?.streamId && channels[index]?.streamUrl == channel?.streamUrl) return
        engines.remove(index)?.release()
        channel?.let { channels[index] = it } ?: channels.remove(index)
        reconcile()
    }

    fun swap(left: Int, right: Int) {
        require(left in visible && right in visible)
        if (left == right) return
        // Silenced first because engines change slots; the closing audio call re-enables the right
        // one.
        engines.values.forEach { it.audible(false) }
        val leftChannel = channels.remove(left)
        val rightChannel = channels.remove(right)
        leftChannel?.let { channels[right] = it }
        rightChannel?.let { channels[left] = it }
        val leftEngine = engines.remove(left)
        val rightEngine = engines.remove(right)
        leftEngine?.moveTo(right)
        rightEngine?.moveTo(left)
        leftEngine?.let { engines[right] = it }
        rightEngine?.let { engines[left] = it }
        audio(focused, muted, pinned)
    }

    fun visible(indices: Set<Int>) {
        require(indices.all { it in 0..<9 })
        visible = indices
        engines.keys.filter { it !in visible }.forEach { engines.remove(it)?.release() }
        // Focus moves to the first visible index in set order, or 0 when nothing is visible.
        if (focused !in visible) focused = visible.firstOrNull() ?: 0
        if (pinned !in visible) pinned = null
        reconcile()
    }

    private fun reconcile() {
        if (!running) return
        // The focused tile is started first, the rest in index order.
        visible.sortedWith(compareBy<Int> { if (it == focused) -1 else it }).forEach { index ->
            val channel = channels[index] ?: return@forEach
            // Existing engines are kept, so repeated reconciles start only missing tiles.
            if (index !in engines) engines[index] = factory(index, channel)
        }
        audio(focused, muted, pinned)
    }
}
