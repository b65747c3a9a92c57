/*
 * Describes one subtitle track whose lang may carry a forced suffix after ':' or '-'.
 */
package tv.mitalin.iptv.addon

import java.io.Serializable

data class AddonSubtitle(
    val id: String? = null,
    val url: String,
    val lang: String? = null,
    val addonName: String? = null
) : Serializable {
    val isForced: Boolean
        get() = lang?.endsWith(":forced") == true || lang?.endsWith("-forced") == true

    /**
     * Both "en:forced" and "en-forced" give "en"; a blank result becomes null.
     */
    val baseLang: String?
        get() = lang?.substringBefore(':')?.substringBefore('-')?.takeIf { it.isNotBlank() }
}
