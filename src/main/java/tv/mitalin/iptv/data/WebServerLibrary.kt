package tv.mitalin.iptv.data

// A library on a server; `type` defaults to "movie".
data class WebServerLibrary(
    val id: String = "",
    val name: String = "",
    val type: String = "movie",
)
