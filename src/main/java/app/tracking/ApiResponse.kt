package app.tracking

import com.google.gson.JsonElement

/** One answer of the Trakt API: HTTP code, X-Pagination-Page-Count (1 when absent) and the JSON body. */
data class ApiResponse(
    val code: Int,
    val pageCount: Int,
    val body: JsonElement,
)
