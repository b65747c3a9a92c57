package app.player

/** One selectable subtitle colour: the label shown in pickers and the ARGB colour stored. */
data class ColorOption(val label: String, val color: Int)
