package app.dialog

/** Runs [checkPin]; when it returns false, runs [onDenied]. */
internal suspend fun guardWithPin(checkPin: suspend () -> Boolean, onDenied: () -> Unit) {
    // Exceptions from checkPin propagate, and onDenied runs only on a plain false.
    val granted = checkPin()
    if (!granted) {
        onDenied.invoke()
    }
}
