/*
 * One Runnable whose kind picks the job: clear the frame, release the native renderer, render the
 * newest request, or deliver the rendered frame. Rendering and delivery hand off through
 * currentResult and the started flag, so at most one delivery waits on the main handler at a time.
 * Generation checks drop frames made stale by a cancel.
 */
package app.subtitle

import tv.mitalin.iptv.util.ass.NativeAss

class RenderTask(
    private val owner: AssSession,
    private val kind: Int,
) : Runnable {

    override fun run() {
        when (kind) {
            KIND_CLEAR -> {
                owner.callback.updateFrame(1, 1, null)
            }
            KIND_RELEASE -> {
                val value = owner.nativeHandle
                if (value != 0L)
                    NativeAss.INSTANCE.destroy(value)
                // The zeroed handle makes later render tasks skip rendering; the owner's thread is
                // then asked to quit safely.
                owner.nativeHandle = 0
                owner.thread.quitSafely()
            }
            KIND_DELIVER_DEFAULT, KIND_CLEAR_IF_OPEN -> {
                if (!owner.closed.get()) owner.callback.updateFrame(1, 1, null)
            }
            KIND_QUEUE_RENDER -> {
                // Renders the latest pending request and hands the frame to the main thread.
                try {
                    // getAndSet takes only the newest request; requests replaced before this run
                    // are never rendered.
                    val key = owner.pendingRequest.getAndSet(null)
                    // The generation is read before rendering, so a cancel made during the render
                    // discards its result.
                    val generation = owner.cancelGeneration.get()
                    if (key != null && !owner.stopped && !owner.closed.get() && owner.nativeHandle != 0L) {
                        owner.cache.getFonts().forEach { font ->
                            if (owner.keys.add(font.id)) NativeAss.INSTANCE.font(owner.nativeHandle, font.name, font.bytes)
                        }
                        val frame = NativeAss.INSTANCE.render(owner.nativeHandle, key.timestampMs, key.width, key.height)
                        if (frame != null && generation == owner.cancelGeneration.get()) {
                            owner.currentResult.set(Frame(frame, key.width, key.height, generation))
                            // Only the first result since the last delivery posts a task; later
                            // results overwrite currentResult, and the queued delivery picks up
                            // the newest one.
                            if (owner.started.compareAndSet(false, true))
                                owner.mainHandler.post(RenderTask(owner, KIND_DELIVER_RESULT))
                        }
                    }
                } catch (e: Throwable) {
                    owner.onFailure()
                } finally {
                    owner.rendering.set(false)
                    // Requests that arrived during this render are handled by scheduling another
                    // render.
                    if (owner.pendingRequest.get() != null && !owner.closed.get()) owner.scheduleRender()
                }
            }
            else -> {
                // started is cleared before the result is taken, so a render that finishes after
                // this point posts a new delivery.
                owner.started.set(false)
                val frame = owner.currentResult.getAndSet(null) ?: return

                if (!owner.closed.get() && frame.generation == owner.cancelGeneration.get())
                    owner.callback.updateFrame(frame.width, frame.height, frame.pixels)

                // The counters advance even when a stale frame was dropped; activeCount counts
                // only frames with pixel data beyond the four header values.
                owner.pendingCount.incrementAndGet()
                if (frame.pixels.size > 4) owner.activeCount.incrementAndGet()
            }
        }
    }

    companion object {
        const val KIND_CLEAR = 0
        const val KIND_RELEASE = 1
        const val KIND_DELIVER_DEFAULT = 2
        const val KIND_CLEAR_IF_OPEN = 3
        const val KIND_QUEUE_RENDER = 4
        const val KIND_DELIVER_RESULT = 5
    }
}
