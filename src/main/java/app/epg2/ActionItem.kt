package app.epg2

/** One item of a channel menu popup; disabled items show as plain text. */
data class ActionItem(
    val title: String,
    val enabled: Boolean,
    val action: () -> Any?,
) {
    fun invoke() {
        action()
    }
}
