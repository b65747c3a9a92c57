package app.addon.ui

/**
 * Forwards a changed value and its checked state for the item at [position] to [owner].
 */
internal class SettingChangeCallback(
    private val owner: MoveItemAction,
    private val position: Int,
) : (Int, Boolean) -> Unit {
    /**
     * The position is fixed when the callback is built, not looked up on each change.
     */
    override fun invoke(newValue: Int, checked: Boolean) { owner(position, newValue, checked) }
}
