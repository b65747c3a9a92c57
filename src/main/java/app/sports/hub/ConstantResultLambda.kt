/*
 * Returns a fixed value chosen by the id given at construction: ids 0 through 4 return Unit, and
 * any other id returns true.
 */
package app.sports.hub

internal class ConstantResultLambda(private val id: Int) : Function0<Any?> {
    override fun invoke(): Any? = when (id) {
        // For example, INSTANCE3 yields Unit and INSTANCE5 yields true.
        0, 1, 2, 3, 4 -> Unit
        else -> true
    }

    companion object {
        internal val INSTANCE0 = ConstantResultLambda(0)
        internal val INSTANCE1 = ConstantResultLambda(1)
        internal val INSTANCE2 = ConstantResultLambda(2)
        internal val INSTANCE3 = ConstantResultLambda(3)
        internal val INSTANCE4 = ConstantResultLambda(4)
        internal val INSTANCE5 = ConstantResultLambda(5)
    }
}
