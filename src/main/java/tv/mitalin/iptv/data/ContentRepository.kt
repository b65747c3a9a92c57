/*
 * Loads a portal catalog through ApiClient JSON requests and turns the rows into CatalogItem
 * pages. loadLibrary picks the module: series when asked for and available, otherwise vod. That
 * Library is then passed to loadPage, episodesOf and streamUrl, which put its module into every
 * request. loadPage maps rows, filters them by whether they look like series and works out whether
 * another page exists. episodesOf either expands a container's inline episode numbers or pages
 * through it, and streamUrl turns an item's command into a playable link.
 */
package tv.mitalin.iptv.data

import com.google.gson.Gson
import com.google.gson.JsonArray
import java.io.IOException

class ContentRepository(private val client: ApiClient) {
    fun loadLibrary(filterByType: Boolean): Library {
        if (!filterByType) return Library("vod", loadCategories("vod"))
        // An IOException from the series request counts as no series categories; any other failure
        // propagates.
        val series = try {
            loadCategories("series")
        } catch (error: IOException) {
            emptyList()
        }
        return if (series.isNotEmpty()) Library("series", series) else Library("vod", loadCategories("vod"))
    }

    fun loadPage(
        library: Library,
        filterByType: Boolean,
        category: String?,
        query: String,
        page: Int,
        container: CatalogItem? = null,
        season: CatalogItem? = null,
    ): PagedItems {
        val params = buildMap {
            put("p", page.toString())
            val module = library.module
            if (container == null) {
                category?.let { put("category", it) }
                if (query.isNotBlank()) put("search", query)
                // When series are wanted but the library uses the vod module, is_series=1 asks the
                // server for series rows only.
                if (filterByType && module == "vod") put("is_series", "1")
            } else {
                put("movie_id", container.id)
                season?.let { put("season_id", it.id) }
            }
        }
        val root = client.requestJson(library.module, "get_ordered_list", params)
        val active = category
        val rows = root.toObjectList()
        val items = rows.mapNotNull { row ->
            val id = row.string("id") ?: return@mapNotNull null
            val name = (row.string("name") ?: row.string("title")) ?: return@mapNotNull null
            // A row's category falls back to the container's category, then to the requested
            // category.
            val category = row.string("category_id") ?: row.string("cat_id") ?: container?.category ?: active
            val isSeriesValue = row.string("is_series")
            val poster = (row.string("screenshot_uri") ?: row.string("cover"))?.let(client::resolveLogoUrl)
                ?.takeIf { url -> url.startsWith("https://", true) || url.startsWith("http://", true) }
            CatalogItem(
                id = id,
                name = name,
                category = category,
                command = row.string("cmd"),
                show = isSeriesValue == "1" || isSeriesValue == "true" || row.string("is_season") in listOf("1", "true"),
                episodes = (row.get("series") as? JsonArray)?.asSequence()?.map(MappingFunction.SERIES_NUMBER)?.take(500)?.filterNotNull()?.toList().orEmpty(),
                episode = row.string("series_number") ?: row.string("episode_number"),
                classification = row.string("age"),
                posterUrl = poster,
                description = row.string("description"),
                actors = row.string("actors"),
                director = row.string("director"),
                year = row.string("year"),
                rating = (row.string("rating_imdb") ?: row.string("rate"))?.takeIf { rate -> (rate.toDoubleOrNull() ?: 0.0) > 0.0 },
                genres = row.string("genres_str"),
                runtimeMinutes = (row.string("time"))?.toIntOrNull()?.coerceAtLeast(0) ?: 0,
                tmdbId = row.string("tmdb_id")?.toIntOrNull() ?: row.string("tmdb")?.toIntOrNull() ?: 0,
            )
        }
        // Inside a container every row is kept; otherwise a series request keeps rows that look
        // like series (every row in the series module), and a vod request keeps only plain items.
        val filtered = items.filter { item ->
            if (container != null) return@filter true
            if (filterByType) {
                library.module == "series" || item.show || item.episodes.isNotEmpty()
            } else {
                !item.show && item.episodes.isEmpty()
            }
        }
        val responseObject = root.objectOrNull()
        val total = responseObject?.string("total_items")?.toLongOrNull()
        val pageSize = responseObject?.string("max_page_items")?.toLongOrNull()?.takeIf { it > 0 }
        // Rows are counted before filtering. With total and page size known, e.g. total 45 and
        // size 14, page 3 gives 42 < 45 so more remain, and page 4 gives 56 ≥ 45 and ends the
        // list; without them, a page shorter than 14 rows ends the list.
        val reachedEnd = rows.isEmpty() || (if (total != null && pageSize != null) pageSize * page >= total else rows.size < 14)
        return PagedItems(filtered, !reachedEnd)
    }

    fun episodesOf(container: CatalogItem, library: Library, page: Int): PagedItems {
        // Inline episode numbers with a command need no request: each becomes a copy of the
        // container with an id such as "42:3" and the name "Episode 3".
        if (container.episodes.isNotEmpty() && container.command != null) {
            return PagedItems(container.episodes.map { episode ->
                CatalogItem.withIdAndName(container, "${container.id}:$episode", "Episode $episode", episode?.toString())
            }, hasMore = false)
        }
        return loadPage(library = library, filterByType = true, category = null, query = "", page = page, container = container, season = null)
    }

    fun streamUrl(library: Library, item: CatalogItem): String {
        val episode = item.episode
        val command = item.command ?: throw IOException("This item has no stream.")
        return try {
            // Tries the library's module first; if that fails outside the vod module, the same
            // command is retried as vod, while interruptions and vod failures are rethrown
            // unchanged.
            client.createVodLink(library.module, command, episode)
        } catch (error: Exception) {
            if (error is InterruptedException) throw error
            if (library.module == "vod") throw error
            client.createVodLink("vod", command, episode)
        }
    }

    /**
     * Rows without an id are dropped, the name falls back from title to name to the id itself, and
     * the first of any duplicate ids wins.
     */
    private fun loadCategories(type: String): List<LibraryCategory> = client.requestJson(type, "get_categories", emptyMap())
        .toObjectList()
        .mapNotNull { row ->
            val id = row.string("id") ?: return@mapNotNull null
            LibraryCategory(id, row.string("title") ?: row.string("name") ?: id)
        }
        .distinctBy { category -> category.id }

    companion object {
        @JvmField val gson = Gson()
        val yearPattern = Regex("\\b(19\\d{2}|20\\d{2})\\b")
    }
}
