/*
 * Supplies the RandomSource generator by casting whatever randomHolder currently returns.
 */
package app.random

import java.util.Random

class RandomStateHolder : RandomSource() {
    val randomHolder: ThreadLocalHolder = ThreadLocalHolder(0)

    override fun getRandom(): Random = randomHolder.get() as Random
}
