package tv.mitalin.iptv.data

import com.google.gson.JsonObject

/**
 * Pairs a config JSON object with its revision string. (Not named Result: that would hide kotlin.Result
 * from the whole package.)
 */
data class SyncConfigResult(
    val config: JsonObject,
    val revision: String
)
