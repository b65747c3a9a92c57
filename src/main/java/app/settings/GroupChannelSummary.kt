/*
 * Holds one channel group's id, raw and resolved names, and its total and hidden channel counts.
 */
package app.settings

data class GroupChannelSummary(val totalCount: Int, val categoryId: String, val rawCategoryName: String, val hiddenCount: Int, val resolvedName: String) {
    // Hashing and display use the field order, not the constructor order
    override fun hashCode(): Int =
        (((categoryId.hashCode() * 31 + rawCategoryName.hashCode()) * 31 + resolvedName.hashCode()) * 31 + totalCount) * 31 + hiddenCount

    /**
     * The generated equals still compares all five properties, so it agrees with the hashCode
     * above.
     */
    override fun toString(): String =
        "GroupChannelSummary(categoryId=$categoryId, rawCategoryName=$rawCategoryName, resolvedName=$resolvedName, totalCount=$totalCount, hiddenCount=$hiddenCount)"
}
