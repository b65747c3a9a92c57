package app.remote

/** The wall clock in milliseconds, read by FailureBackoff. */
class DefaultClock : () -> Any? {
    override fun invoke(): Any? = System.currentTimeMillis()

    companion object {
        @JvmField
        val instance = DefaultClock()
    }
}
