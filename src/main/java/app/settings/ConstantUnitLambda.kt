/*
 * Gives reusable callbacks that do nothing, shared as three companion singletons. Every kind
 * returns Unit, so the instances differ only by their kind value.
 */
package app.settings

/**
 * No-op callbacks shared as singletons.
 */
class ConstantUnitLambda(private val kind: Int) : () -> Unit {
    override fun invoke() = when (kind) {
        0 -> Unit
        1 -> Unit
        else -> Unit
    }

    companion object {
        @JvmField val INSTANCE_0 = ConstantUnitLambda(0)
        @JvmField val INSTANCE_1 = ConstantUnitLambda(1)
        @JvmField val INSTANCE_2 = ConstantUnitLambda(2)
    }
}
