/*
 * An identity step that returns the given string unchanged.
 */
package tv.mitalin.iptv.addon

private val MagnetUriStep1 = { it: String -> it }
