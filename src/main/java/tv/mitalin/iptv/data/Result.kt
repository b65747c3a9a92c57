package tv.mitalin.iptv.data

import com.google.gson.JsonObject

/**
 * Pairs a config JSON object with its revision string.
 */
data class Result(
    val config: JsonObject,
    val revision: String
)
