/*
 * Immutable catalog row data; toString prints all five fields under the name Item.
 */
package app.ui

data class CatalogItem(
    val key: String,
    val title: String,
    val sourceLabel: String,
    val badge: String,
    val visible: Boolean,
) {
    override fun toString(): String =
        "Item(key=$key, title=$title, sourceLabel=$sourceLabel, badge=$badge, visible=$visible)"
}
