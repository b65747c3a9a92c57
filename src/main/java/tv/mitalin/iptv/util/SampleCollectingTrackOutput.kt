/*
 * Turns extractor callbacks for one track into whole samples. Bytes from either sampleData
 * overload build up in a pending buffer. Each sampleMetadata call cuts the finished sample out of
 * it and appends it to the shared list. Only audio and video are stored.
 */
package tv.mitalin.iptv.util

import androidx.media3.common.C
import androidx.media3.common.DataReader
import androidx.media3.common.Format
import androidx.media3.common.util.ParsableByteArray
import androidx.media3.extractor.TrackOutput
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.IOException

class SampleCollectingTrackOutput(
    val trackType: Int,
    val samples: ArrayList<RecordingSample>
) : TrackOutput {
    private val pending = ByteArrayOutputStream()
    var format: Format? = null
        private set

    override fun format(format: Format) {
        this.format = format
    }

    override fun sampleData(input: DataReader, length: Int, allowEndOfInput: Boolean, sampleDataPart: Int): Int {
        // Reads at most 64 KiB per call and returns the count actually read, so longer samples
        // take several calls.
        val buffer = ByteArray(minOf(length, 64 * 1024))
        val read = input.read(buffer, 0, buffer.size)
        if (read == -1) {
            if (allowEndOfInput) return C.RESULT_END_OF_INPUT
            throw EOFException()
        }
        // Only part 0 is kept. Other parts and non-media tracks are consumed without storing.
        if (sampleDataPart == 0 && trackType in intArrayOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO)) pending.write(buffer, 0, read)
        return read
    }

    override fun sampleData(data: ParsableByteArray, length: Int, sampleDataPart: Int) {
        if (sampleDataPart == 0 && trackType in intArrayOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO)) pending.write(data.data, data.position, length)
        data.skipBytes(length)
    }

    override fun sampleMetadata(timeUs: Long, flags: Int, size: Int, offset: Int, cryptoData: TrackOutput.CryptoData?) {
        if (trackType !in intArrayOf(C.TRACK_TYPE_AUDIO, C.TRACK_TYPE_VIDEO)) return
        // Encrypted samples stop collection with an exception.
        if (cryptoData != null || flags and C.BUFFER_FLAG_ENCRYPTED != 0) throw IOException("Encrypted samples cannot be remuxed")
        val bytes = pending.toByteArray()
        // The sample ends `offset` bytes before the end of the pending data; those bytes belong to later samples.
        val start = bytes.size - offset
        // With 1000 pending bytes, offset 200 and size 300, start is 800 and the sample is bytes
        // 500 to 799. Bytes 800 onward stay pending.
        if (size < 0 || start < size || offset < 0) throw IOException("Invalid extracted sample bounds")
        samples += RecordingSample(trackType, timeUs, flags, bytes.copyOfRange(start - size, start))
        pending.reset()
        pending.write(bytes, start, offset)
    }
}
