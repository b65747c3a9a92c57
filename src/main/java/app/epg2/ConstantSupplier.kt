/*
 * Provides shared no-argument functions that each return a fixed value chosen by an integer kind:
 * kinds 2 and 3 give an empty set, kind 6 gives true, and all other kinds give Unit.
 */
package app.epg2

internal class ConstantSupplier(
    private val kind: Int,
) : () -> Any? {
    /**
     * Any kind without its own branch falls to Unit, so SUPPLIER_0, SUPPLIER_1, SUPPLIER_4,
     * SUPPLIER_5 and SUPPLIER_7 through SUPPLIER_18 all return Unit.
     */
    override fun invoke(): Any? = when (kind) {
        2 -> emptySet<Any?>()
        3 -> emptySet<Any?>()
        6 -> true
        else -> Unit
    }

    companion object {
        val SUPPLIER_0 = ConstantSupplier(0)
        val SUPPLIER_1 = ConstantSupplier(1)
        val SUPPLIER_2 = ConstantSupplier(2)
        val SUPPLIER_3 = ConstantSupplier(3)
        val SUPPLIER_4 = ConstantSupplier(4)
        val SUPPLIER_5 = ConstantSupplier(5)
        val SUPPLIER_6 = ConstantSupplier(6)
        val SUPPLIER_7 = ConstantSupplier(7)
        val SUPPLIER_8 = ConstantSupplier(8)
        val SUPPLIER_9 = ConstantSupplier(9)
        val SUPPLIER_10 = ConstantSupplier(10)
        val SUPPLIER_11 = ConstantSupplier(11)
        val SUPPLIER_12 = ConstantSupplier(12)
        val SUPPLIER_13 = ConstantSupplier(13)
        val SUPPLIER_14 = ConstantSupplier(14)
        val SUPPLIER_15 = ConstantSupplier(15)
        val SUPPLIER_16 = ConstantSupplier(16)
        val SUPPLIER_17 = ConstantSupplier(17)
        val SUPPLIER_18 = ConstantSupplier(18)
    }
}
