/*
 * Two extension properties on XtreamApi each return a lambda that reads one JSON object from a
 * Gson streaming JsonReader and turns it into a SeriesItem or a VodStream. Each lambda walks the
 * object's keys once, stores recognised values in local variables through the readInt,
 * readOptionalString, readDouble and readImageUrl helpers, and skips every other key. After the
 * object is closed, defaults and fallbacks fill the gaps: a placeholder name, category "0", a
 * certification chain and a year taken from the release date or the name. Both lambdas return null
 * when the id is missing or not positive, so callers must filter those results out. The reader
 * must sit at the start of an object, and afterwards it sits just past that object.
 */
package tv.mitalin.iptv.data

import com.google.gson.stream.JsonReader
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

// ==================== PARSING HELPERS ====================

/**
 * Parser for series items; yields null when the object has no positive series_id.
 */
internal val XtreamApi.seriesParser: (JsonReader) -> SeriesItem?
    get() = seriesParser@{ reader ->
        var seriesId = -1
        // Locals start as null or a default so that absent keys can be detected; seriesId starts
        // at -1, which the check after the loop rejects.
        var name: String? = null
        var cover: String? = null
        var categoryId: String? = null
        var plot: String? = null
        var tmdbId = 0
        var rating: String? = null
        var rating5based: Double? = null
        var genre: String? = null
        var cast: String? = null
        var director: String? = null
        var releaseDate: String? = null
        var episodeRunTime: String? = null
        var backdropUrl: String? = null
        var youtubeTrailer: String? = null
        var certification: String? = null
        var isAdult = 0
        var contentRating: String? = null
        var mpaa: String? = null

        // Every key is either read or skipped, which keeps the stream aligned for the caller.
        reader.beginObject()
        while (reader.hasNext()) {
            // When a key repeats, or both "tmdb" and "tmdb_id" appear, the value read last wins.
            when (reader.nextName()) {
                "series_id" -> seriesId = readInt(reader, -1)
                "name" -> name = readOptionalString(reader)
                "cover" -> cover = readOptionalString(reader)
                "category_id" -> categoryId = readOptionalString(reader)
                "plot" -> plot = readOptionalString(reader)
                "tmdb" -> tmdbId = readInt(reader, 0)
                "tmdb_id" -> tmdbId = readInt(reader, 0)
                "rating" -> rating = readOptionalString(reader)
                "rating_5based" -> rating5based = readDouble(reader)
                "genre" -> genre = readOptionalString(reader)
                "cast" -> cast = readOptionalString(reader)
                "director" -> director = readOptionalString(reader)
                "releaseDate" -> releaseDate = readOptionalString(reader)
                "episode_run_time" -> episodeRunTime = readOptionalString(reader)
                "backdrop_url", "backdrop_path", "backdrop" -> {
                    // Of the three backdrop keys, the first one that yields a non-null URL is
                    // kept; later ones are still read, then discarded.
                    val url = readImageUrl(reader)
                    if (backdropUrl == null && url != null) backdropUrl = url
                }
                "youtube_trailer" -> youtubeTrailer = readOptionalString(reader)
                "content_rating" -> contentRating = readOptionalString(reader)
                "certification" -> certification = readOptionalString(reader)
                "is_adult" -> isAdult = readInt(reader, 0)
                "mpaa" -> mpaa = readOptionalString(reader)
                else -> reader.skipValue()
            }
        }
        // Consuming the closing brace leaves the reader just past this object, ready for the next
        // array element.
        reader.endObject()

        // Build the item with defaults
        val sid = seriesId
        // A missing series_id stays -1 and a zero id also fails this check, so both cases yield
        // null instead of an item.
        if (sid <= 0) return@seriesParser null

        // A null or blank name becomes, for example, "Series 42"; this name, placeholder included,
        // is also what parseYear reads when the release date gives no year.
        val seriesName = name?.takeIf { it.isNotBlank() } ?: "Series $sid"
        val catId = categoryId ?: "0"
        val seriesPlot = plot ?: ""
        val seriesTmdbId = tmdbId
        val seriesRating = rating
        val seriesCast = cast
        val seriesDirector = director
        val seriesGenre = genre
        val seriesCover = cover
        // A blank trailer id is turned into null, unlike the other strings, which pass through as
        // read.
        val ytTrailer = youtubeTrailer?.takeIf { it.isNotBlank() }

        // Certification fallback chain
        val cert = certification
            ?: contentRating
            ?: mpaa
            ?: if (isAdult == 1) "ADULT" else null

        // Year from the release date, else guessed from the name
        val year = releaseDate?.let { rd ->
            rd.split('-').firstOrNull()?.toIntOrNull()
        } ?: seriesName.parseYear()

        // Only a plain integer string counts: "45" gives 45, while "45 min" or a missing value
        // gives 0.
        val runtime = episodeRunTime?.toIntOrNull() ?: 0

        // For releaseYear, "2019-05-03" splits to "2019" and gives 2019, while "TBA" fails
        // toIntOrNull, so the year falls back to parsing the name.
        SeriesItem(
            seriesId = sid,
            name = seriesName,
            cover = seriesCover,
            categoryId = catId,
            plot = seriesPlot,
            tmdbId = seriesTmdbId,
            rating = seriesRating,
            rating5based = rating5based,
            genre = seriesGenre,
            cast = seriesCast,
            director = seriesDirector,
            releaseYear = year,
            episodeRunTime = runtime,
            backdropUrl = backdropUrl,
            youtubeTrailer = ytTrailer,
            certification = cert,
        )
    }

/**
 * Parser for VOD streams; yields null when the object has no positive stream_id.
 */
internal val XtreamApi.vodParser: (JsonReader) -> VodStream?
    get() = vodParser@{ reader ->
        var streamId = -1
        var name: String? = null
        var streamIcon: String? = null
        var categoryId: String? = null
        var containerExtension: String? = null
        var releaseDate: String? = null
        var tmdbId = 0
        var rating: String? = null
        var rating5based: Double? = null
        var genre: String? = null
        var cast: String? = null
        var actors: String? = null
        var director: String? = null
        var plot: String? = null
        var description: String? = null
        var durationSecs = 0
        var backdropUrl: String? = null
        var certification: String? = null
        var contentRating: String? = null
        var mpaa: String? = null
        var isAdult = 0

        // This is the same single pass as in the series parser: recognised keys fill locals and
        // everything else is skipped.
        reader.beginObject()
        while (reader.hasNext()) {
            // Two keys feed releaseDate under different rules, so "releasedate" wins over
            // "release_date" whichever comes first.
            when (reader.nextName()) {
                "stream_id" -> streamId = readInt(reader, -1)
                "name" -> name = readOptionalString(reader)
                "stream_icon" -> streamIcon = readOptionalString(reader)
                "category_id" -> categoryId = readOptionalString(reader)
                "container_extension" -> containerExtension = readOptionalString(reader)
                "release_date" -> {
                    // Only fills in a date when none has been read yet
                    val date = readOptionalString(reader)
                    if (releaseDate.isNullOrBlank() && !date.isNullOrBlank()) releaseDate = date
                }
                "releasedate" -> {
                    val date = readOptionalString(reader)
                    // For {"release_date":"2001-01-01","releasedate":"2003"} the second key
                    // overwrites the date to "2003"; in the reverse order "2003" is already set,
                    // so release_date is ignored.
                    if (!date.isNullOrBlank()) releaseDate = date
                }
                "tmdb" -> tmdbId = readInt(reader, 0)
                "tmdb_id" -> tmdbId = readInt(reader, 0)
                "rating" -> rating = readOptionalString(reader)
                "rating_5based" -> rating5based = readDouble(reader)
                "genre" -> genre = readOptionalString(reader)
                "cast" -> cast = readOptionalString(reader)
                "actors" -> actors = readOptionalString(reader)
                "director" -> director = readOptionalString(reader)
                "plot" -> plot = readOptionalString(reader)
                "description" -> description = readOptionalString(reader)
                "duration_secs" -> durationSecs = readInt(reader, 0)
                "backdrop_url", "backdrop_path", "backdrop" -> {
                    // The same first-non-null rule for backdrops applies here as in the series
                    // parser.
                    val url = readImageUrl(reader)
                    if (backdropUrl == null && url != null) backdropUrl = url
                }
                "content_rating" -> contentRating = readOptionalString(reader)
                "certification" -> certification = readOptionalString(reader)
                "is_adult" -> isAdult = readInt(reader, 0)
                "mpaa" -> mpaa = readOptionalString(reader)
                else -> reader.skipValue()
            }
        }
        // Closing the object here is required so the caller's reader continues at the next
        // element.
        reader.endObject()

        // Build the stream with defaults
        val sid = streamId
        // A missing stream_id (still -1) or an id of zero yields null.
        if (sid <= 0) return@vodParser null

        // The year uses the first four characters of the date: "2003-05-01" gives 2003, while "May
        // 2003" gives "May ", which is not a number, so the year falls back to parsing this name.
        val movieName = name?.takeIf { it.isNotBlank() } ?: "Movie $sid"
        val catId = categoryId ?: "0"
        // Only an absent or null container_extension defaults to "mp4"; an empty string is kept as
        // read.
        val extension = containerExtension ?: "mp4"

        // Certification fallback chain
        val cert = certification
            ?: contentRating
            ?: mpaa
            ?: if (isAdult == 1) "ADULT" else null

        // Year from the first four characters of the release date, else guessed from the name
        val year = releaseDate?.take(4)?.toIntOrNull() ?: movieName.parseYear()

        // The arguments are positional, so their order must match VodStream's constructor; cast
        // falls back to actors and plot to description only when the first value is null, not when
        // it is blank.
        VodStream(
            sid,
            movieName,
            streamIcon,
            catId,
            extension,
            tmdbId,
            rating,
            rating5based,
            year,
            genre,
            cast ?: actors,
            director,
            plot ?: description,
            durationSecs,
            backdropUrl,
            cert,
        )
    }
