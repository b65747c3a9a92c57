/*
 * One named extra parameter with a required flag and optional allowed values.
 */
package tv.mitalin.iptv.addon

import com.google.gson.annotations.SerializedName

data class CatalogExtra(
    val name: String = "",
    @SerializedName("isRequired") val isRequired: Boolean = false,
    val options: List<String>? = null,
)
