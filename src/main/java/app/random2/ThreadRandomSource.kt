/*
 * Overrides createRandom to hand back the calling thread's ThreadLocalRandom rather than
 * allocating a new Random.
 */
package app.random2

import app.random.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class ThreadRandomSource : RandomSource() {
    override fun createRandom(): Random = ThreadLocalRandom.current()
}
