/*
 * Holds a category id and name together with an item count.
 */
package app.home.channels

data class CategoryWithCount(
    val id: String,
    val name: String,
    val count: Int = 0
)
