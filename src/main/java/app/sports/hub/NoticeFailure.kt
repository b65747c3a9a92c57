package app.sports.hub

/** Item carrying a notice [text]; passes `notice:` plus the text to [LabeledItem]. */
data class NoticeFailure(val text: String) : LabeledItem("notice:$text") {
    /**
     * Shows only text, not the "notice:"-prefixed label given to LabeledItem.
     */
    override fun toString(): String = "Notice(text=$text)"
}
