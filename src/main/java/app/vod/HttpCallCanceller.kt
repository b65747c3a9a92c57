package app.vod

class HttpCallCanceller(
    private val call: x1.j_2,
    private val variant: Int,
) : Function1<Throwable?, Unit> {
    /**
     * The cause is ignored; every invocation calls d().
     */
    override fun invoke(cause: Throwable?) {
        when (variant) {
            // Failures while cancelling are swallowed in this variant.
            0 -> runCatching { call.d() }
            else -> call.d()
        }
    }
}
