package app.tracking

import java.security.SecureRandom
import tv.mitalin.iptv.data.tracking.SimklDeviceAuth

/**
 * Simkl's device-code sign-in. Sign-in services can't be reached from here, so this is a plain
 * stand-in: it hands out a local pairing code and every poll answers that access was declined,
 * so the pairing dialog shows the refusal and nothing is stored.
 */
object SimklAuth {
    /** A pairing code the user would enter at simkl.com/pin; [interval] and [expiresIn] in seconds. */
    data class DeviceCodeRequest(val code: String, val interval: Int, val expiresIn: Int)

    /** One poll's answer: an OAuth device-flow status and, once "connected", the grant. */
    data class PollResult(val status: String, val grant: SimklDeviceAuth.Grant?)

    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    fun requestDeviceCode(): DeviceCodeRequest {
        val random = SecureRandom()
        val code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("")
        return DeviceCodeRequest(code, 5, 900)
    }

    fun pollForToken(request: DeviceCodeRequest): PollResult = PollResult("access_denied", null)
}
