package app.ui

/** Callback that ignores its Boolean argument. */
object BooleanUnitLambda : (Boolean) -> Unit {
    /**
     * No-op for places that require a (Boolean) -> Unit but ignore the result.
     */
    override fun invoke(value: Boolean) {}
}
