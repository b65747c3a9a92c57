package tv.mitalin.iptv.server

import app.vod.MetaLookup
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.TitleMatcher

suspend fun ServerRepository.searchAll(query: String): List<MetaPreview> = coroutineScope {
    val q = query.trim()
    // A blank query returns no results without contacting any server.
    if (q.isEmpty()) return@coroutineScope emptyList()

    val servers = enabledServers()
    if (servers.isEmpty()) return@coroutineScope emptyList()

    // 1) Search every enabled server in parallel.
    val apiResults = servers.map { server ->
        async { searchAllPerServer(server, q) }
    }.awaitAll().flatten()

    // 2) A local match over every item seen while browsing the enabled servers,
    // checked against the title, cast and directors.
    val seenItems = servers
        .flatMap { ServerRepository.seenServerItems[it.id]?.values?.toList().orEmpty() }
    val local = seenItems
        .mapNotNull { preview ->
        val cast = arrayOf(
            preview.castNames.joinToString(", "),
            preview.directorNames.joinToString(", "),
        )
        // Items TitleMatcher rejects with null are dropped; the rest sort by its returned value,
        // lowest first.
        TitleMatcher.match(q, preview.name, cast)?.let { preview to it }
    }.sortedBy { it.second }
        .map { it.first }

    // 3) A last-resort fallback when few results were found: seen items whose
    // title key is among the titles returned by the external lookup.
    val fallback = if (q.length >= 3 && apiResults.size + local.size < 3 && seenItems.isNotEmpty()) {
        // A failed lookup yields an empty set, so the search still returns API and local results.
        val imdbTitles = runCatching { MetaLookup.fetchRawSingle(q) }.getOrDefault(emptySet())
        if (imdbTitles.isEmpty()) emptyList()
        else seenItems.filter { preview ->
            val key = MetaLookup.titleKey(preview.name)
            key.isNotEmpty() && key in imdbTitles
        }
    } else emptyList()

    val merged = (apiResults + local + fallback)
    val seen = HashSet<String>()
    // The first item per type and id wins, so API results take precedence over local ones, then
    // fallback.
    merged.filter { seen.add("${it.type}_${it.id}") }
}
