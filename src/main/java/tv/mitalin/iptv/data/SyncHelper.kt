package tv.mitalin.iptv.data

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/** A PIN that matched [verifier] recently, kept as a keyed digest until [expires] (elapsedRealtime). */
class VerifiedPin(val verifier: String, val digest: ByteArray, val expires: Long)

/** Helpers of the PIN check and the account upload. */
object SyncHelper {
    /** How long a verified PIN skips the slow key derivation: ten minutes. */
    private const val VERIFIED_PIN_MILLIS = 600_000L

    /** Bodies from this size on are sent gzipped. */
    private const val GZIP_THRESHOLD = 1024

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /** SHA-256 of the process's random seed and the PIN: comparable, never stored. */
    fun digest(pin: String): ByteArray {
        val sha = MessageDigest.getInstance("SHA-256")
        sha.update(ParentalPinStore.randomSeed)
        return sha.digest(pin.toByteArray(Charsets.UTF_8))
    }

    /** Remembers that [pin] matches [verifier], so the next checks within the window are fast. */
    fun cacheVerifier(verifier: String, pin: String) {
        ParentalPinStore.lastVerifiedPin = VerifiedPin(verifier, digest(pin), SystemClock.elapsedRealtime() + VERIFIED_PIN_MILLIS)
    }

    /** The JSON body, gzipped when large; second is true when it was gzipped. */
    fun gzipCompressedBody(json: String): Pair<RequestBody, Boolean> {
        val bytes = json.toByteArray(Charsets.UTF_8)
        if (bytes.size < GZIP_THRESHOLD) return bytes.toRequestBody(jsonType) to false
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray().toRequestBody(jsonType) to true
    }
}
