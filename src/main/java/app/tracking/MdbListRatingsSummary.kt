package app.tracking

/**
 * Ratings summary from MDBList.
 */
data class MdbListRatingsSummary(
    val imdbRating: String?,
    val tmdbRating: Int?,
    val traktRating: Int?,
    val rottenTomatoesRating: Int?,
    val metacriticRating: Int?,
    val letterboxdRating: Double?,
)
