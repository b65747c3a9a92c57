/*
 * Bundles colour ints and a font name handed to catalog row listeners; toString prints every field
 * under the name Palette.
 */
package app.ui

/** Color and font palette. */
data class PaletteColors(
    val panelBg: Int,
    val cellBg: Int,
    val cellActiveBg: Int,
    val accent: Int,
    val border: Int,
    val mutedText: Int,
    val font: String,
) {
    override fun toString(): String =
        "Palette(panelBg=$panelBg, cellBg=$cellBg, cellActiveBg=$cellActiveBg, accent=$accent, border=$border, mutedText=$mutedText, font=$font)"
}
