/*
 * Holds a subtitle payload with its duration in ms, and compares, hashes and prints it by array
 * content rather than identity, so packets with equal bytes and duration are equal.
 */
package app.subtitle

class SubtitlePacket(val durationMs: Long, val bytes: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is SubtitlePacket) return false
            if (!bytes.contentEquals(other.bytes)) return false
            return durationMs == other.durationMs
        }

        override fun hashCode(): Int {
            // Combines the content hash with the duration so hashCode stays consistent with
            // equals.
            var result = bytes.contentHashCode()
            result = 31 * result + durationMs.hashCode()
            return result
        }

        override fun toString(): String {
            return "Packet(bytes=${bytes.contentToString()}, durationMs=$durationMs)"
        }
    }
