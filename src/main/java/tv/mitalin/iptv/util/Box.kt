/*
 * Plain value holder pairing a type string with two integers, payload and end.
 */
package tv.mitalin.iptv.util

data class Box(val type: String, val payload: Int, val end: Int)
