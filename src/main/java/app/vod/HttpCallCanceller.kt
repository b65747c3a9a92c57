package app.vod

class HttpCallCanceller(
    private val call: okhttp3.Call,
    private val variant: Int,
) : Function1<Throwable?, Unit> {
    /**
     * The cause is ignored; every invocation cancels the call.
     */
    override fun invoke(cause: Throwable?) {
        when (variant) {
            // Failures while cancelling are swallowed in this variant.
            0 -> runCatching { call.cancel() }
            else -> call.cancel()
        }
    }
}
