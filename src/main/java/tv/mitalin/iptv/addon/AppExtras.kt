/*
 * Groups optional cast, directors and writers lists of people for one title.
 */
package tv.mitalin.iptv.addon

data class AppExtras(
    val cast: List<AppExtraPerson>? = null,
    val directors: List<AppExtraPerson>? = null,
    val writers: List<AppExtraPerson>? = null,
)
