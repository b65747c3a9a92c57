/*
 * Carries the outcome of one remote action, from HTTP status and success flag to error details,
 * PIN nonce, PIN lockout time and profile names, and turns it into JSON.
 */
package app.remote

import org.json.JSONObject

data class RemoteActionResult(
    val httpStatus: Int,
    val ok: Boolean,
    val errorCode: String = "",
    val message: String = "",
    val pinNonce: String? = null,
    val pinLockSecondsRemaining: Long = 0L,
    val activeProfile: String? = null,
    val targetProfile: String? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        // ok is always written; every other key appears only when non-blank, or for the lockout
        // when above zero, so a default failure yields just {"ok":false}.
        put("ok", ok)
        if (!errorCode.isNullOrBlank()) put("errorCode", errorCode)
        if (!message.isNullOrBlank()) put("message", message)
        if (!pinNonce.isNullOrBlank()) put("pinNonce", pinNonce)
        if (pinLockSecondsRemaining > 0L) put("pinLockSecondsRemaining", pinLockSecondsRemaining)
        if (!activeProfile.isNullOrBlank()) put("activeProfile", activeProfile)
        if (!targetProfile.isNullOrBlank()) put("targetProfile", targetProfile)
    }
}
