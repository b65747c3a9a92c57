package app.remote

/** The fields of a playlist that the remote matches a request's server and user against. */
data class PlaylistInfo(
    val id: Long,
    val name: String,
    val type: Int,
    val url: String,
    val username: String,
)
