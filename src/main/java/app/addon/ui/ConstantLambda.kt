/*
 * Supplies shared no-argument lambdas that return a constant: true for kind 2, and Unit for kinds
 * 0, 1 and every other value.
 */
package app.addon.ui

/**
 * Shared no-argument lambdas that return a constant value
 * selected by [kind].
 */
internal class ConstantLambda(
    private val kind: Int,
) : () -> Any {
    override fun invoke(): Any = when (kind) {
        0 -> Unit
        1 -> Unit
        2 -> true
        else -> Unit
    }

    companion object {
        /**
         * JvmField exposes each instance to Java callers as a static field.
         */
        @JvmField
        val UNIT_FIRST = ConstantLambda(kind = 0)
        @JvmField
        val UNIT_SECOND = ConstantLambda(kind = 1)
        @JvmField
        val TRUE_RESULT = ConstantLambda(kind = 2)
        @JvmField
        val UNIT_THIRD = ConstantLambda(kind = 3)
    }
}
