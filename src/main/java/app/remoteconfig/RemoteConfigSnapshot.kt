/*
 * Immutable config snapshot of boolean overrides and raw JSON values, with readers that return
 * null when a key is absent or its value doesn't fit the type.
 */
package app.remoteconfig

import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger

private const val REBUFFER_LOOP_ENABLED = "live.rebufferLoop.enabled"

data class RemoteConfigSnapshot(
    val version: Int,
    val expiresAt: Long,
    val refreshIntervalSeconds: Long?,
    val overrides: Map<String, Boolean>,
    val values: Map<String, JsonPrimitive>,
) {
    /**
     * The override map wins; otherwise a JSON boolean or the string "true"/"false" is accepted,
     * ignoring case and surrounding spaces, and anything else gives null.
     */
    fun isRebufferLoopEnabled(): Boolean? {
        val override = overrides[REBUFFER_LOOP_ENABLED]
        if (override != null) return override
        val v = values[REBUFFER_LOOP_ENABLED] ?: return null
        if (v.isBoolean) return v.asBoolean
        if (v.isString) {
            return when (v.asString.trim().lowercase()) {
                "true" -> true
                "false" -> false
                else -> null
            }
        }
        return null
    }

    fun getLong(key: String): Long? = runCatching {
        val v = values[key] ?: return null
        if (v.isNumber) {
            val decimal = v.asBigDecimal
            // Zero is normalized explicitly so it never keeps a fractional scale.
            val normalized = if (decimal.signum() == 0) {
                BigDecimal(BigInteger.ZERO, 0)
            } else {
                decimal.stripTrailingZeros()
            }
            // Fractions are rejected: 2.50 strips to 2.5 with scale 1 and gives null, while 3.00
            // strips to 3 and reads as 3; values beyond the Long range throw, which runCatching
            // turns into null.
            if (normalized.scale() > 0) return null
            return decimal.longValueExact()
        }
        if (v.isString) return v.asString.trim().toLongOrNull()
        null
    }.getOrNull()

    companion object {
        val EMPTY = RemoteConfigSnapshot(0, 0L, null, emptyMap(), emptyMap())
    }
}
