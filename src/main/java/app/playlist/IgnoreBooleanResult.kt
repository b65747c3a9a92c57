package app.playlist

/** Callback that ignores the reported result. */
val ignoreBooleanResult: (Boolean) -> Unit = { _ -> }
