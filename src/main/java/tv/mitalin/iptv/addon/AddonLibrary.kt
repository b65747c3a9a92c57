/*
 * Converts addon metadata (MetaPreview, MetaDetail) to AddonLibraryEntity rows and back. List
 * fields are stored as comma-joined strings and split again on read. contentId comes from
 * addonContentId(type, id).
 */
package tv.mitalin.iptv.addon

import tv.mitalin.iptv.data.db.AddonLibraryEntity

/**
 * addedAt defaults to the current time in Unix seconds.
 */
fun MetaPreview.toLibraryEntity(addedAt: Long = System.currentTimeMillis() / 1000) = AddonLibraryEntity(
    contentId = addonContentId(type, id),
    type = type,
    id = id,
    name = name,
    poster = poster,
    background = background,
    logo = logo,
    description = description,
    year = year,
    imdbRating = imdbRating,
    genres = genres?.joinToString(","),
    cast = cast?.joinToString(","),
    director = director?.joinToString(","),
    runtime = runtime,
    addedAtUnix = addedAt
)

/**
 * Splitting drops blanks, so a stored "" becomes an empty list, not null. ["Action","Sci-Fi"]
 * round-trips intact, but a name containing a comma comes back as two entries.
 */
fun AddonLibraryEntity.toMetaPreview() = MetaPreview(
    id = id,
    type = type,
    name = name,
    poster = poster,
    background = background,
    logo = logo,
    description = description,
    year = year,
    imdbRating = imdbRating,
    genres = genres?.split(",")?.filter { it.isNotBlank() },
    cast = cast?.split(",")?.filter { it.isNotBlank() },
    director = director?.split(",")?.filter { it.isNotBlank() },
    runtime = runtime
)

fun MetaDetail.toLibraryEntity(addedAt: Long = System.currentTimeMillis() / 1000) = AddonLibraryEntity(
    contentId = addonContentId(type, id),
    type = type,
    id = id,
    name = name,
    poster = poster,
    background = background,
    logo = logo,
    description = description,
    year = year,
    imdbRating = imdbRating,
    genres = genres?.joinToString(","),
    cast = cast?.joinToString(","),
    director = director?.joinToString(","),
    runtime = runtime,
    addedAtUnix = addedAt
)
