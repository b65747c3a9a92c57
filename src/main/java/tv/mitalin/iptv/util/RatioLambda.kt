package tv.mitalin.iptv.util

import kotlinx.coroutines.flow.update
import java.math.BigInteger
import kotlin.jvm.internal.Lambda

/**
 * Two-argument lambda with two bodies selected by [kind]:
 *
 *  * `kind == 0` — takes a downloaded and a total byte count and stores the
 *    clamped progress in the update banner state.
 *  * `kind == 1` — compares two [DecodeTime] ratios without precision loss.
 */
class RatioLambda private constructor(
    val kind: Int,
    arity: Int
) : Lambda<Any?>(arity), (Any?, Any?) -> Any? {

    /**
     * Kind 0, the progress body.
     */
    constructor(arity: Int) : this(0, arity)

    constructor(source: Any) : this(1, 2)

    override fun invoke(first: Any?, second: Any?): Any? {
        when (kind) {
            0 -> {
                val current = (first as Number).toLong()
                val total = (second as Number).toLong()
                // A non-positive total gives null progress. For example, 25 of 100 gives 0.25, and
                // 150 of 100 is clamped to 1.0.
                val progress = if (total > 0L) (current.toFloat() / total).coerceIn(0.0f, 1.0f) else null
                // update retries until its change applies to the latest state.
                AppUpdater._state.update { it.copy(downloadProgress = progress) }
                return Unit
            }
            else -> {
                // Compares value/scale as lhs.value×rhs.scale against rhs.value×lhs.scale; for
                // example, 1/3 vs 2/6 gives 6 vs 6, which is 0. BigInteger keeps the products from
                // overflowing Long. The order is right only when both scales are positive.
                val lhs = first as DecodeTime
                val rhs = second as DecodeTime
                // Cross-multiply so the fractions are compared exactly
                return BigInteger.valueOf(lhs.value.toLong())
                    .multiply(BigInteger.valueOf(rhs.scale.toLong()))
                    .compareTo(BigInteger.valueOf(rhs.value.toLong()).multiply(BigInteger.valueOf(lhs.scale.toLong())))
            }
        }
    }

    companion object {
        @JvmField
        val PROGRESS = RatioLambda(2)
    }
}
