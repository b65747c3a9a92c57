/*
 * Provides one shared do-nothing () -> Unit, reachable only through Empty.
 */
package app.recordings.listeners

class EmptyUnitAction private constructor() : () -> Unit {
    override fun invoke() = Unit

    companion object {
        private val EMPTY_ACTION = EmptyUnitAction()

        val Empty: () -> Unit
            get() = EMPTY_ACTION
    }
}
