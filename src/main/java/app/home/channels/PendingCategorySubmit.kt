/*
 * An immutable record of a pending category list change: the old and new lists, a generation
 * number and the focused category id. Equality covers all four fields.
 */
package app.home.channels

import tv.mitalin.iptv.data.model.Category

class PendingCategorySubmit(
    val focusedCategoryId: String?,
    val generation: Long,
    val oldCategories: List<Category>,
    val newCategories: List<Category>
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is PendingCategorySubmit) {
            return false
        }
        return generation == other.generation &&
            oldCategories == other.oldCategories &&
            newCategories == other.newCategories &&
            focusedCategoryId == other.focusedCategoryId
    }

    override fun hashCode(): Int {
        // Fields are combined with the usual 31 multiplier in this order: generation, old list,
        // new list, focused id. A null focused id adds 0.
        return (((java.lang.Long.hashCode(generation) * 31 + oldCategories.hashCode()) * 31 + newCategories.hashCode()) * 31) +
            (focusedCategoryId?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "PendingSubmit(generation=" + generation + ", oldCategories=" + oldCategories + ", newCategories=" + newCategories + ", focusedCategoryId=" + focusedCategoryId + ")"
    }
}
