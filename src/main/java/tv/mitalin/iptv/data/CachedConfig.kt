/*
 * Holds a JSON config value together with its token and revision strings.
 */
package tv.mitalin.iptv.data

import com.google.gson.JsonObject

data class CachedConfig(val token: String, val revision: String, val value: JsonObject)
