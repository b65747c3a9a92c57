/*
 * Pairs a category identifier with its display name; equality compares both.
 */
package tv.mitalin.iptv.data

data class LibraryCategory(val id: String, val name: String)
