package app.cast

import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/** Daemon threads for a cast session's timers, so they never keep the process alive. */
class CastThreadFactory(private val kind: Int) : ThreadFactory {
    private val nextId = AtomicInteger(1)

    override fun newThread(r: Runnable): Thread =
        Thread(r, "CastSession-$kind-${nextId.getAndIncrement()}").apply { isDaemon = true }
}
