package app.addon.ui

/** Trakt-список: id и параметры выборки/сортировки. */
data class TraktList(
    val traktListId: Long,
    val mediaType: String,
    val sortBy: String,
    val sortHow: String,
) : TraktListSpec
