/*
 * Rendered subtitle pixels, with their target size and the generation they were rendered under.
 */
package app.subtitle

data class Frame(
    val pixels: IntArray,
    val width: Int,
    val height: Int,
    val generation: Long,
)
