package app.cast

/** One demuxed sample queued by QueueTrackOutput: its track side, time, flags and bytes. */
class QueuedSample(
    val isSecondary: Boolean,
    val timeUs: Long,
    val flags: Int,
    val payload: ByteArray,
)
