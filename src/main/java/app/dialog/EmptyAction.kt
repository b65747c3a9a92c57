package app.dialog

/** No-op default for the PIN dialog's cancel callback. */
internal val EmptyAction: () -> Unit = { }
