/*
 * Browse item for a folder of an addon collection, taking its title and images from the folder.
 * The poster prefers a non-blank cover image, then a non-blank focus GIF unless GIFs are switched
 * off for the folder. The backdrop reuses that poster and only then tries the hero backdrop.
 * Equality and hash use both collection and folder.
 */
package app.addon.ui

import tv.mitalin.iptv.addon.AddonCollection
import tv.mitalin.iptv.addon.AddonCollectionFolder

internal class CollectionFolderItem(val collection: AddonCollection, val folder: AddonCollectionFolder) : BrowseItem() {
    override val backdropUrl: String?
        get() {
            // Because the poster is checked first, a folder with a cover image or GIF never shows
            // its hero backdrop.
            posterUrl?.let {
                return it
            }
            folder.heroBackdropUrl?.takeIf { it.isNotBlank() }?.let {
                return it
            }
            return null
        }

    override val posterUrl: String?
        get() {
            folder.coverImageUrl?.takeIf { it.isNotBlank() }?.let {
                return it
            }
            // A null focusGifEnabled counts as enabled; only an explicit false skips the GIF.
            if (folder.focusGifEnabled != false) {
                folder.focusGifUrl?.takeIf { it.isNotBlank() }?.let {
                    return it
                }
            }
            return null
        }
    override val title: String
        get() = folder.title
    override val isPlayable: Boolean
        get() = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CollectionFolderItem) return false
        if (collection != other.collection) return false
        if (folder != other.folder) return false
        return true
    }

    override fun hashCode(): Int {
        var result = collection.hashCode()
        result = 31 * result + folder.hashCode()
        return result
    }

    override fun toString(): String {
        var result = "CollectionFolderItem"
        result += "("
        result += "collection=$collection"
        result += ", "
        result += "folder=$folder"
        result += ")"
        return result
    }
}
