/*
 * Pairs a host string with an authorization string, with value equality from the data class.
 */
package tv.mitalin.iptv.data

data class InitialAuth(val host: String, val authorization: String)
