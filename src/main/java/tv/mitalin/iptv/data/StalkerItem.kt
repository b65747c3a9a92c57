/*
 * A catalog item wrapped as a DataSourceBase entry with its module, series flag and playlist id;
 * toString prints all seven properties.
 */
package tv.mitalin.iptv.data

data class StalkerItem(
    override val title: String,
    override val posterUrl: String?,
    override val sourceLabel: String,
    val item: CatalogItem,
    val isSeries: Boolean,
    val module: String,
    val playlistId: Long,
) : DataSourceBase() {
    override fun toString(): String =
        "Stalker(title=$title, posterUrl=$posterUrl, sourceLabel=$sourceLabel, item=$item, isSeries=$isSeries, module=$module, playlistId=$playlistId)"
}
