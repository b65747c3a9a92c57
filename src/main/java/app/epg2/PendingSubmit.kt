/*
 * Holds a row swap from oldRows to newRows for one generation, with its commit check and callback.
 */
package app.epg2

data class PendingSubmit(
    val generation: Long,
    val oldRows: List<EpgRowData>,
    val newRows: List<EpgRowData>,
    val canCommit: () -> Boolean,
    val onCommitted: () -> Unit,
)
