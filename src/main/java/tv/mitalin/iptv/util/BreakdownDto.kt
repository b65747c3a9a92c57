/*
 * Gson model of one severity level and its vote count, which defaults to 0.
 */
package tv.mitalin.iptv.util

import com.google.gson.annotations.SerializedName

internal data class BreakdownDto(
    @SerializedName("severityLevel")
    val severityLevel: String? = null,
    @SerializedName("voteCount")
    val voteCount: Int = 0
)
