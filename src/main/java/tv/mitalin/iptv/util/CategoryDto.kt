/*
 * Gson model of one guide category with its per-severity vote breakdowns; either field may be
 * null.
 */
package tv.mitalin.iptv.util

import com.google.gson.annotations.SerializedName

internal data class CategoryDto(
    @SerializedName("category")
    val category: String? = null,
    @SerializedName("severityBreakdowns")
    val severityBreakdowns: List<BreakdownDto>? = null
)
