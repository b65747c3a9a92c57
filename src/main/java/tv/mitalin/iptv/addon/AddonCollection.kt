/*
 * Describes a collection of folders with display options; nullable fields have defaults, and
 * safeFolders treats null as empty and drops folders whose id and title are both blank.
 */
package tv.mitalin.iptv.addon

data class AddonCollection(
    val id: String = "",
    val title: String = "",
    val backdropImageUrl: String? = null,
    val pinToTop: Boolean? = false,
    val focusGlowEnabled: Boolean? = true,
    val viewMode: String? = "TABBED_GRID",
    val showAllTab: Boolean? = true,
    val folders: List<AddonCollectionFolder>? = emptyList(),
) {
    val safeFolders: List<AddonCollectionFolder>
        get() = (folders ?: emptyList()).filter { it.id.isNotBlank() || it.title.isNotBlank() }
}
