/*
 * A function value that maps each DebridProvider to its id string.
 */
package tv.mitalin.iptv.addon

private val DebridProviderIdTransform = { provider: DebridProvider -> provider.id }
