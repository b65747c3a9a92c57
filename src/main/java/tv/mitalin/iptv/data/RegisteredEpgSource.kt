package tv.mitalin.iptv.data

/** A registered EPG source */
data class RegisteredEpgSource(
    val id: String,
    val name: String,
    val url: String,
    val providerPlaylistId: Long? = null,
    val offset: Int = 0,
    val manualUrl: Boolean = false
)
