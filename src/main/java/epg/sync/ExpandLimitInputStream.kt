/*
 * Wraps a stream so that every single-byte or bulk read first runs EpgSyncChecks.runSourceCheck
 * and then adds the bytes returned to a shared Ref.LongRef, throwing IOException once that total
 * passes the cap. The two public constructors take the same arguments in a different order and
 * pick variant 0 or 1, which swap the roles of counter and totalBytes. Variant 0 passes totalBytes
 * to the check and tallies into counter through countBytes. Variant 1 passes counter to the check
 * and tallies into totalBytes. Because the totals are Ref objects, anyone holding the same Ref
 * sees them grow as reading goes on.
 */
package epg.sync

import java.io.FilterInputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.EpgSettingsStore
import tv.mitalin.iptv.data.worker.EpgSyncWorker

// 512 MB cap on the expanded guide
private const val MAX_EXPANDED_BYTES = 536870912L

/**
 * Input stream that runs the sync check before every read and fails once the
 * number of bytes read passes [MAX_EXPANDED_BYTES].
 */
class ExpandLimitInputStream private constructor(
    stream: FilterInputStream,
    private val variant: Int,
    private val job: Job,
    private val worker: EpgSyncWorker,
    private val timeout: Long,
    private val settings: EpgSettingsStore,
    private val limit: Long,
    private val counter: Ref.LongRef,
    private val totalBytes: Ref.LongRef,
) : FilterInputStream(stream) {

    /**
     * Selects variant 0; here counter comes second, right after the stream.
     */
    constructor(
        stream: FilterInputStream,
        counter: Ref.LongRef,
        job: Job,
        worker: EpgSyncWorker,
        timeout: Long,
        settings: EpgSettingsStore,
        limit: Long,
        totalBytes: Ref.LongRef,
    ) : this(stream, 0, job, worker, timeout, settings, limit, counter, totalBytes)

    /**
     * Selects variant 1; the arguments match the other constructor except that counter moves after
     * limit.
     */
    constructor(
        stream: FilterInputStream,
        job: Job,
        worker: EpgSyncWorker,
        timeout: Long,
        settings: EpgSettingsStore,
        limit: Long,
        counter: Ref.LongRef,
        totalBytes: Ref.LongRef,
    ) : this(stream, 1, job, worker, timeout, settings, limit, counter, totalBytes)

    @Throws(IOException::class)
    override fun read(): Int {
        when (variant) {
            0 -> {
                // The check runs before the read, so an exception from it stops the call before
                // any byte is taken from the stream.
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, totalBytes)
                val b = `in`.read()
                // -1 marks end of stream and is never counted.
                if (b >= 0) countBytes(1)
                return b
            }
            else -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, counter)
                // FilterInputStream.read() forwards to the wrapped stream, so this reads the same
                // way as variant 0.
                val b = super.read()
                if (b >= 0) {
                    totalBytes.element++
                    if (totalBytes.element > MAX_EXPANDED_BYTES) {
                        // The byte is already consumed when this throws; a total of 536870912 plus
                        // one more byte gives 536870913 and fails.
                        throw IOException("Expanded guide exceeds 512 MB")
                    }
                }
                return b
            }
        }
    }

    @Throws(IOException::class)
    override fun read(b: ByteArray, off: Int, len: Int): Int {
        when (variant) {
            0 -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, totalBytes)
                val n = `in`.read(b, off, len)
                // n is -1 at end of stream or 0 when len is 0; countBytes adds only positive n but
                // still checks the cap.
                countBytes(n)
                return n
            }
            else -> {
                EpgSyncChecks.runSourceCheck(job, worker, timeout, settings, limit, counter)
                val n = `in`.read(b, off, len)
                if (n > 0) {
                    totalBytes.element += n
                    // With a total of 536870900, a 20-byte read gives 536870920, which is over the
                    // cap, so it throws even though the bytes are already in b.
                    if (totalBytes.element > MAX_EXPANDED_BYTES) {
                        throw IOException("Expanded guide exceeds 512 MB")
                    }
                }
                return n
            }
        }
    }

    /**
     * Even when n is zero or negative, this throws if counter is already over the cap.
     */
    @Throws(IOException::class)
    fun countBytes(n: Int) {
        val c = counter
        if (n > 0) c.element += n
        if (c.element > MAX_EXPANDED_BYTES) {
            throw IOException("Expanded guide exceeds 512 MB")
        }
    }

}
