/*
 * Recognizes addon and poster URLs on one fixed host by case-insensitive substring match.
 */
package tv.mitalin.iptv.addon

object AddonUrlRules {

    private const val ROTATING_HOST = "btttr.cc"

    fun isRotatingAddonUrl(url: String): Boolean =
        url.contains("$ROTATING_HOST/", ignoreCase = true)

    fun isRotatingPosterUrl(url: String): Boolean =
        url.contains("$ROTATING_HOST/poster/", ignoreCase = true)
}
