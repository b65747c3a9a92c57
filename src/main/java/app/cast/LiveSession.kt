/*
 * Turns a continuous MPEG-TS stream fetched over HTTP into numbered in-memory segments for HLS
 * serving. pump reads 188-byte packets, keeps the latest PAT and PMT, and learns the video PID
 * from them. It cuts a segment at a key frame or after a time limit, and every segment starts with
 * re-stamped copies of the stored tables. running gates both pump and waitForSegment, and lastSeq
 * is volatile so other threads see the newest segment number.
 */
package app.cast

import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

class LiveSession(
    val connector: LocalCastProxyServer,
    tag: String,
    val upstreamUrl: String,
    val userAgent: String,
    val headers: Map<String, String>
) {
    val running = AtomicBoolean(false)
    /**
     * Keeps the newest segment and the ten before it, because older keys are removed after each
     * put (at seq 15, keys 0–4 go).
     */
    val segments = ConcurrentHashMap<Long, HlsSegment>()
    @Volatile var lastSeq = -1L
    var worker: Thread? = null
    var patPacket: ByteArray? = null
    var pmtPacket: ByteArray? = null
    /**
     * Continuity counters 0–15 for the table copies, carried across segments and reconnects.
     */
    var patContinuity = 0
    var pmtContinuity = 0
    /**
     * While videoPid is -1, isRandomAccessPoint examines every non-table PID.
     */
    var pmtPid = -1
    var videoPid = -1
    private var videoStreamType = -1

    /**
     * Polls every 60 ms until lastSeq reaches 1 (segments 0 and 1 exist), the deadline passes,
     * running is cleared or an interrupt arrives. It returns nothing, so callers must check
     * segments themselves.
     */
    fun waitForSegment(timeoutMs: Long) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (running.get() && System.currentTimeMillis() < deadline && lastSeq < 1) {
            try { Thread.sleep(60) } catch (_: InterruptedException) { break }
        }
    }

    fun pump() {
        // Declared outside the reconnect loop so sequence numbers keep rising across reconnects.
        var seq = 0L
        while (running.get()) {
            var conn: HttpURLConnection? = null
            try {
                conn = LocalCastProxyServer.openWithRedirects(upstreamUrl, userAgent, headers, null, "GET")
                val input = BufferedInputStream(conn.inputStream, 65536)
                val out = ByteArrayOutputStream(524288)
                var windowStart = System.currentTimeMillis()
                var windowHasKey = false
                var bytesInWindow = 0
                val pkt = ByteArray(188)

                while (running.get()) {
                    var byte = input.read()
                    // Skips to the next sync byte to realign. End of stream breaks out, and the
                    // outer loop then reconnects with no delay.
                    while (byte != -1 && byte != 0x47) byte = input.read()
                    if (byte == -1) break
                    pkt[0] = 0x47
                    var filled = 1
                    while (filled < 188) {
                        val read = input.read(pkt, filled, 188 - filled)
                        if (read == -1) break
                        filled += read
                    }
                    if (filled < 188) break

                    val pid = ((pkt[1].toInt() and 0x1F) shl 8) or (pkt[2].toInt() and 0xFF)
                    val pusi = (pkt[1].toInt() and 0x40) != 0

                    // Table packets are held back from the output. Once a segment is open, each
                    // new PAT inserts fresh copies of the stored PAT and PMT.
                    if (pid == 0 && pusi) {
                        patPacket = pkt.clone()
                        val pmt = parsePatPmtPid(pkt)
                        if (pmt > 0) pmtPid = pmt
                        if (windowHasKey) writeTables(out)
                        continue
                    }
                    if (pid == pmtPid && pmtPid > 0 && pusi) {
                        pmtPacket = pkt.clone()
                        val video = parsePmtVideoPid(pkt)
                        if (video > 0) videoPid = video
                        continue
                    }

                    val keyFrame = isRandomAccessPoint(pkt, pid, pusi)
                    // Packets are dropped until PAT, PMT and a key frame are all in hand, or until
                    // 282000 bytes (1500 packets) have passed, when the window opens anyway.
                    if (!windowHasKey) {
                        bytesInWindow += 188
                        val havePrimer = patPacket != null && pmtPacket != null && keyFrame
                        // Packets before the first usable start point are dropped
                        if (!havePrimer && bytesInWindow < 282000) continue
                        windowStart = System.currentTimeMillis()
                        out.reset()
                        writeTables(out)
                        windowHasKey = true
                    } else {
                        val now = System.currentTimeMillis()
                        val durationMs = now - windowStart
                        // A segment is cut at a key frame after 1400 ms and 47000 bytes (250
                        // packets), or at any packet after 2800 ms and 94000 bytes (500 packets).
                        // The current packet then opens the next segment.
                        val goodBoundary = (keyFrame && durationMs >= 1400 && out.size() >= 47000)
                        val forceBoundary = durationMs >= 2800 && out.size() >= 94000
                        if (goodBoundary || forceBoundary) {
                            val bytes = out.toByteArray()
                            // Wall-clock length is clamped: 2300 ms gives 2.3 s, 5000 ms gives 4.0
                            // and 500 ms gives 0.8.
                            val seconds = (durationMs / 1000.0).coerceIn(0.8, 4.0)
                            val segmentSeq = seq++
                            segments[segmentSeq] = HlsSegment(segmentSeq, seconds, bytes)
                            lastSeq = segmentSeq
                            segments.keys.removeIf { it < segmentSeq - 10 }
                            out.reset()
                            writeTables(out)
                            windowStart = now
                        }
                    }
                    out.write(pkt, 0, 188)
                }
                // Source ended; loop around and reconnect.
            } catch (e: Exception) {
                // After an error, it waits 600 ms before reconnecting, and an interrupt during
                // that wait ends pump.
                if (running.get()) {
                    Log.w("LocalCastProxyServer", "LiveTsToHlsBridge reconnecting: ${e.message}")
                    try { Thread.sleep(600) } catch (_: InterruptedException) { return }
                }
            } finally {
                try { conn?.disconnect() } catch (_: Exception) {}
            }
        }
    }

    /** Returns the PMT PID announced in a PAT packet, or -1. */
    fun parsePatPmtPid(pkt: ByteArray): Int {
        // Adaptation field control 2 or 3 means an adaptation field precedes the payload, so its
        // length byte plus one is skipped.
        val afc = (pkt[3].toInt() ushr 4) and 0x03
        var off = 4
        if (afc == 2 || afc == 3) off += (pkt[4].toInt() and 0xFF) + 1
        if (off >= 184) return -1
        val pointer = pkt[off].toInt() and 0xFF
        var i = off + 1 + pointer
        if (i + 12 > 188 || (pkt[i].toInt() and 0xFF) != 0x00) return -1
        // The end excludes the 4-byte CRC and is capped at the packet, so only the section's first
        // packet is read. For example, a section at 5 with length 13 ends at 17, leaving one entry
        // at 13–16 after the 8-byte header skip.
        val sectionEnd = (i + 3 + (((pkt[i + 1].toInt() and 0x0F) shl 8) or (pkt[i + 2].toInt() and 0xFF)) - 4).coerceAtMost(188)
        i += 8
        while (i + 4 <= sectionEnd) {
            val program = ((pkt[i].toInt() and 0xFF) shl 8) or (pkt[i + 1].toInt() and 0xFF)
            val pid = ((pkt[i + 2].toInt() and 0x1F) shl 8) or (pkt[i + 3].toInt() and 0xFF)
            // Program 0 maps the network PID, so the first non-zero program wins.
            if (program != 0) return pid
            i += 4
        }
        return -1
    }

    /** Returns the PID of the first video stream listed in a PMT packet, or -1. */
    fun parsePmtVideoPid(pkt: ByteArray): Int {
        val afc = (pkt[3].toInt() ushr 4) and 0x03
        var off = 4
        if (afc == 2 || afc == 3) off += (pkt[4].toInt() and 0xFF) + 1
        if (off >= 184) return -1
        val pointer = pkt[off].toInt() and 0xFF
        var i = off + 1 + pointer
        if (i + 12 > 188 || (pkt[i].toInt() and 0xFF) != 0x02) return -1
        val sectionLength = ((pkt[i + 1].toInt() and 0x0F) shl 8) or (pkt[i + 2].toInt() and 0xFF)
        val programInfoLength = ((pkt[i + 10].toInt() and 0x0F) shl 8) or (pkt[i + 11].toInt() and 0xFF)
        val sectionEnd = (i + 3 + sectionLength - 4).coerceAtMost(188)
        var es = i + 12 + programInfoLength
        while (es + 5 <= sectionEnd) {
            val streamType = pkt[es].toInt() and 0xFF
            val streamPid = ((pkt[es + 1].toInt() and 0x1F) shl 8) or (pkt[es + 2].toInt() and 0xFF)
            val esInfoLength = ((pkt[es + 3].toInt() and 0x0F) shl 8) or (pkt[es + 4].toInt() and 0xFF)
            // 0x02, 0x1B and 0x24 are MPEG-2 video, H.264 and HEVC, and a match also sets
            // videoStreamType.
            if (streamType == 0x02 || streamType == 0x1B || streamType == 0x24) {
                videoStreamType = streamType
                return streamPid
            }
            es += 5 + esInfoLength
        }
        return -1
    }

    /**
     * Clones the stored packets so they stay unchanged, then writes the next continuity counter
     * into the low nibble of byte 3, wrapping 15 to 0.
     */
    fun writeTables(out: ByteArrayOutputStream) {
        patPacket?.let {
            val pat = it.clone()
            pat[3] = ((pat[3].toInt() and 0xF0) or (patContinuity and 0x0F)).toByte()
            patContinuity = (patContinuity + 1) and 0x0F
            out.write(pat)
        }
        pmtPacket?.let {
            val pmt = it.clone()
            pmt[3] = ((pmt[3].toInt() and 0xF0) or (pmtContinuity and 0x0F)).toByte()
            pmtContinuity = (pmtContinuity + 1) and 0x0F
            out.write(pmt)
        }
    }

    /** True if the packet starts a key frame (random access flag, IDR/SPS or HEVC IRAP/VPS/SPS NAL). */
    fun isRandomAccessPoint(pkt: ByteArray, pid: Int, payloadUnitStart: Boolean): Boolean {
        // Before the video PID is known, any PID except PAT, PMT and null packets (0x1FFF) is
        // examined.
        if (videoPid > 0 && pid != videoPid) return false
        if (pid == 0 || pid == pmtPid || pid == 0x1FFF) return false
        val afc = (pkt[3].toInt() ushr 4) and 0x03
        var off = 4
        if (afc == 2 || afc == 3) {
            val adaptationLength = pkt[4].toInt() and 0xFF
            // A set random_access_indicator marks a key frame at once.
            if (adaptationLength >= 1 && (pkt[5].toInt() and 0x40) != 0) return true
            off += adaptationLength + 1
        }
        // Adaptation-only packets carry no payload to scan.
        if (afc == 2 || off >= 184) return false
        if (payloadUnitStart) {
            val h = off
            // At a PES start, non-video stream ids (outside 0xE0–0xEF) are rejected and the PES
            // header is skipped.
            if (h + 9 < 188 && pkt[h].toInt() == 0 && pkt[h + 1].toInt() == 0 && pkt[h + 2].toInt() == 1) {
                val streamId = pkt[h + 3].toInt() and 0xFF
                val isVideoPes = streamId in 0xE0..0xEF
                if (!isVideoPes) return false
                off = h + 9 + (pkt[h + 8].toInt() and 0xFF)
                if (off > 184) off = 184
            }
        }
        var i = off
        // Finds 3- or 4-byte start codes. After a non-key NAL, scanning resumes at its header so
        // later NAL units in the packet are checked.
        while (i < 184) {
            var nal = -1
            if (pkt[i].toInt() == 0 && pkt[i + 1].toInt() == 0 && pkt[i + 2].toInt() == 1) {
                nal = i + 3
            } else if (i + 3 < 188 && pkt[i].toInt() == 0 && pkt[i + 1].toInt() == 0 && pkt[i + 2].toInt() == 0 && pkt[i + 3].toInt() == 1) {
                nal = i + 4
            }
            if (nal in 0 until 188) {
                val header = pkt[nal].toInt() and 0xFF
                val h264Type = header and 0x1F
                val hevcType = (header ushr 1) and 0x3F
                // The header byte is read as H.264 (IDR 5, SPS 7) unless the PMT declared HEVC, and
                // as HEVC (IRAP 16–21, VPS 32, SPS 33) unless the PMT declared H.264: 0x65 matches
                // as H.264 IDR, 0x40 as HEVC VPS.
                val h264Key = videoStreamType != 0x24 && (h264Type == 5 || h264Type == 7)
                val hevcKey = videoStreamType != 0x1B && (hevcType in 16..21 || hevcType == 32 || hevcType == 33)
                if (h264Key || hevcKey) return true
                i = nal
                continue
            }
            i++
        }
        return false
    }
}
