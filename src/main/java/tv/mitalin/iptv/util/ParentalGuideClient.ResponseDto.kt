/*
 * Maps a JSON body's parentsGuide key onto a nullable CategoryDto list, defaulting to null.
 */
package tv.mitalin.iptv.util

import com.google.gson.annotations.SerializedName

internal data class ResponseDto(
    @SerializedName("parentsGuide") val parentsGuide: List<CategoryDto>? = null
)
