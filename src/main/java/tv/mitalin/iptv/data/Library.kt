/*
 * Holds a module's categories and can re-sort them to follow a saved list of ids.
 */
package tv.mitalin.iptv.data

data class Library(val module: String, val categories: List<LibraryCategory>) {
    fun reorderByIds(savedIds: List<String>): Library {
        if (savedIds.isEmpty() || categories.size < 2) return this
        val indexById = savedIds.withIndex().associate { it.value to it.index }
        // Ids missing from the saved list sort last; the stable sort keeps their relative order.
        return copy(categories = categories.sortedBy { indexById[it.id] ?: Int.MAX_VALUE })
    }

}
