package app.cast

import java.io.DataInputStream

/**
 * The reader thread of a cast channel: reads length-prefixed messages until the socket closes
 * and hands each to the channel. A broken stream ends the channel.
 */
class ChannelTask(private val channel: CastChannel, private val kind: Int, private val input: DataInputStream) : Runnable {
    override fun run() {
        try {
            while (channel.connected.get()) {
                val length = input.readInt()
                // A frame over 512 KiB is not a cast message.
                if (length <= 0 || length > 512 * 1024) break
                val frame = ByteArray(length)
                input.readFully(frame)
                channel.onMessage(frame)
            }
        } catch (ignored: Throwable) {
        }
        channel.disconnect(false)
    }
}
