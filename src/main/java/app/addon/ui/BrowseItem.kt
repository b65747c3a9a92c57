package app.addon.ui

/**
 * One card of a browse row: a catalogue title, a resume entry, a next-up episode, a collection
 * folder or a see-all card. Each kind overrides what it knows; the rest stays null or false.
 */
abstract class BrowseItem {
    open val title: String? get() = null
    open val subtitle: String? get() = null
    open val badge: String? get() = null
    open val actionLabel: String? get() = null
    open val posterUrl: String? get() = null
    open val backdropUrl: String? get() = null
    open val image: String? get() = null
    open val imageUrl: String? get() = null
    open val isWatched: Boolean get() = false
    open val isClickable: Boolean get() = true
    open val isPlayable: Boolean get() = false

    /** The wide art of the card: its own image first, then the backdrop, then the poster. */
    fun imageUrl(): String? = imageUrl ?: image ?: backdropUrl ?: posterUrl
}

/** A catalogue title card; CatalogItem is the one kind. */
abstract class BaseCatalogItem : BrowseItem()
