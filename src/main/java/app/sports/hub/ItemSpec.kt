package app.sports.hub

/**
 * Data class for sports hub item specifications.
 */
data class ItemSpec(val title: String, val action: () -> Unit, val isSelected:Boolean, val iconKey: String?, val cleanLabel: String, val isIconOnly: Boolean)
