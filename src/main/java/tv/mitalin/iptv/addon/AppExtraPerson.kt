package tv.mitalin.iptv.addon

/** A cast or crew member. */
data class AppExtraPerson(
    val name: String? = null,
    val character: String? = null,
    val photo: String? = null,
)
