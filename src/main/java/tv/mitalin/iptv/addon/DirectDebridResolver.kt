/*
 * Turns a torrent-style addon stream into a direct playback URL through whichever debrid service
 * the user has set up. resolve reads the active provider, its API key and the cached-only flag
 * from DebridStore, builds a magnet link, and passes to one provider routine. Each routine adds
 * the magnet, reads back the file list, picks one file with selectBestFile and exchanges that
 * file's link for a download URL. All network calls are blocking OkHttp calls on one lazily
 * created client, with JSON read through small tolerant helpers that return null instead of
 * throwing.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import java.net.URLEncoder

object DirectDebridResolver {

    /**
     * Result handed back to the player; filename is the best name found for the chosen file and
     * stays null when the provider gave none.
     */
    data class ResolvedDebridStream(
        val url: String,
        val provider: DebridProvider,
        val filename: String? = null,
    )

    /**
     * One entry of a Real-Debrid torrent's file list; selected is 1 when that file was chosen for
     * download, which is how links are matched to files later.
     */
    internal data class RdFile(
        val id: Int,
        val path: String,
        val bytes: Long,
        val selected: Int,
    )

    /**
     * TorBox file entry; id is what requestdl takes as file_id, and mimeType lets files without a
     * known extension still count as video.
     */
    internal data class TbFile(
        val id: Int,
        val name: String,
        val shortName: String,
        val size: Long,
        val mimeType: String,
    )

    /**
     * Premiumize entry whose link is already playable, so no extra unlock call is needed.
     */
    internal data class PmFile(
        val path: String,
        val size: Long,
        val link: String,
    )

    /**
     * AllDebrid entry whose link must still go through link/unlock before it can be played.
     */
    internal data class AdFile(
        val filename: String,
        val size: Long,
        val link: String,
    )

    private const val USER_AGENT = "ExampleApp/0.10.9"

    /**
     * Matched as case-insensitive suffixes after any query string is cut off, see
     * hasVideoExtension.
     */
    private val videoExtensions = setOf(
        ".mp4", ".mkv", ".webm", ".avi", ".mov",
        ".m4v", ".ts", ".m2ts", ".wmv", ".flv",
    )

    // ─── Magnet URI builder ───────────────────────────────────────────────

    fun buildMagnetUri(stream: AddonStream): String? {
        // A ready-made magnet in externalUrl wins over url, and either is returned as is without
        // adding trackers or a name.
        val external = stream.externalUrl?.trim()
        if (!external.isNullOrBlank() && external.startsWith("magnet:", ignoreCase = true)) return external

        val directUrl = stream.url?.trim()
        if (!directUrl.isNullOrBlank() && directUrl.startsWith("magnet:", ignoreCase = true)) return directUrl

        // Accepts a 40-character hex hash or a 32-character base32 hash; lowercasing first keeps
        // the xt value the same whichever case the addon used.
        val infoHash = stream.infoHash?.trim()?.lowercase()
        if (infoHash == null ||
            !Regex("^[a-f0-9]{40}$|^[a-z2-7]{32}$", RegexOption.IGNORE_CASE).matches(infoHash)
        ) return null

        val parts = mutableListOf("xt=urn:btih:$infoHash")
        // Display name comes from the hinted filename, else the first line of the title, because
        // titles often carry extra lines of details.
        val dn = stream.behaviorHints?.filename?.trim()?.takeIf { it.isNotBlank() }
            ?: stream.title?.lines()?.firstOrNull()?.trim()?.takeIf { it.isNotBlank() }
        if (dn != null) parts.add("dn=${urlEncode(dn)}")

        // Trackers may carry a "tracker:" prefix; entries without "://" (for example bare "dht:"
        // hints) are dropped and duplicates are added once.
        stream.sources.orEmpty()
            .asSequence()
            .map { it.removePrefix("tracker:") }
            .map { it.trim() }
            .filter { it.contains("://") }
            .distinct()
            .forEach { parts.add("tr=${urlEncode(it)}") }

        // For example hash ABC…, filename "Movie 1.mkv" and one tracker give
        // "magnet:?xt=urn:btih:abc…&dn=Movie%201.mkv&tr=udp%3A%2F%2F…".
        return "magnet:?" + parts.joinToString("&")
    }

    // ─── Public API ───────────────────────────────────────────────────────

    suspend fun resolve(
        context: Context,
        stream: AddonStream,
        season: Int? = null,
        episode: Int? = null,
    ): Result<ResolvedDebridStream> = withContext(Dispatchers.IO) {
        // Any exception from the store, the HTTP helpers or a provider becomes a failed Result, so
        // callers read the message instead of catching.
        runCatching {
            val store = DebridStore(context)
            val provider = store.primaryActiveProvider()
                ?: throw IllegalStateException("No Debrid API key configured.")
            val apiKey = store.apiKeyFor(provider)
            val magnetUri = buildMagnetUri(stream)
                ?: throw IllegalStateException("No magnet link available for this stream.")
            // Premiumize gets no cachedOnly flag because its call resolves in a single request
            // without polling.
            val cachedOnly = store.cachedOnly
            when (provider) {
                DebridProvider.REAL_DEBRID -> resolveRealDebrid(apiKey, magnetUri, stream, season, episode, cachedOnly)
                DebridProvider.ALLDEBRID  -> resolveAllDebrid(apiKey, magnetUri, stream, season, episode, cachedOnly)
                DebridProvider.PREMIUMIZE -> resolvePremiumize(apiKey, magnetUri, stream, season, episode)
                DebridProvider.TORBOX     -> resolveTorBox(apiKey, magnetUri, stream, season, episode, cachedOnly)
            }
        }
    }

    // ─── Real-Debrid ──────────────────────────────────────────────────────

    internal suspend fun resolveRealDebrid(
        apiKey: String,
        magnetUri: String,
        stream: AddonStream,
        season: Int?,
        episode: Int?,
        cachedOnly: Boolean,
    ): ResolvedDebridStream {
        val addResult = executeJsonPost(
            "https://api.real-debrid.com/rest/1.0/torrents/addMagnet",
            FormBody.Builder().add("magnet", magnetUri).build(),
            apiKey,
        )
        // A blank id is treated like a missing one, since every later call puts the id in the URL
        // path.
        val torrentId = stringOrNull(addResult, "id")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Real-Debrid did not return a torrent ID.")

        var info = executeJsonGet("https://api.real-debrid.com/rest/1.0/torrents/info/$torrentId", apiKey)
        val parsedFiles = parseRdFiles(info)
        // File choice happens before selection so only the wanted file is requested; with no video
        // found the largest file of any kind is taken.
        val preferred = selectBestFile(parsedFiles, stream, season, episode,
            pathOf = { it.path }, isVideo = { it.path.hasVideoExtension() }, sortKey = { it.bytes })
            ?: parsedFiles.maxByOrNull { it.bytes }
        // With no files listed yet the request selects "all" instead of failing.
        val selectedIds = preferred?.id?.toString() ?: "all"

        val hasLinks = stringList(info, "links").isNotEmpty()
        // Links present and no pending selection means the torrent is already ready and selection
        // plus polling are skipped.
        val waitingForSelection = stringOrNull(info, "status") == "waiting_files_selection"

        if (!hasLinks || waitingForSelection) {
            executeRawPost(
                "https://api.real-debrid.com/rest/1.0/torrents/selectFiles/$torrentId",
                FormBody.Builder().add("files", selectedIds).build(),
                apiKey,
            )
            // Cached-only gives up sooner: at most 3 checks, about 2.1 seconds of waiting at 700
            // ms each, against 6 checks and about 4.2 seconds otherwise.
            val pollAttempts = if (cachedOnly) 3 else 6
            for (i in 0 until pollAttempts) {
                info = executeJsonGet("https://api.real-debrid.com/rest/1.0/torrents/info/$torrentId", apiKey)
                if (stringList(info, "links").isNotEmpty()) break
                val status = stringOrNull(info, "status").orEmpty()
                // These states mean Real-Debrid has to fetch the torrent itself, so in cached-only
                // mode it is removed from the account; a failed delete is swallowed so the
                // not-cached message still reaches the user.
                if (cachedOnly && status in listOf("downloading", "queued", "magnet_conversion")) {
                    runCatching { executeRawDelete("https://api.real-debrid.com/rest/1.0/torrents/delete/$torrentId", apiKey) }
                    throw IllegalStateException("Stream is not cached on Real-Debrid (status: $status).")
                }
                // Terminal failure states end polling at once instead of waiting for the remaining
                // attempts.
                if (status in listOf("error", "magnet_error", "virus", "dead"))
                    throw IllegalStateException("Real-Debrid torrent error: $status")
                delay(700)
            }
        }

        val links = stringList(info, "links")
        // Still no links after polling counts as not ready; a missing status is shown as
        // "processing".
        if (links.isEmpty()) {
            val status = stringOrNull(info, "status")
            throw IllegalStateException("Stream is not ready on Real-Debrid yet (status: ${status ?: "processing"}).")
        }

        // Links line up with the selected files only when both counts match
        val linkToUnrestrict = parseRdFiles(info)
            .filter { it.selected == 1 }
            .let { selected ->
                val pref = preferred
                // Example: selected ids 3, 5 and 7 with three links and preferred id 5 gives index
                // 1, the second link; if the preferred file is not among the selected ones
                // indexOfFirst returns -1 and getOrElse falls back to the first link.
                if (pref != null && selected.size == links.size)
                    links.getOrElse(selected.indexOfFirst { it.id == pref.id }) { links.first() }
                else links.first()
            }

        val unrestrict = executeJsonPost(
            "https://api.real-debrid.com/rest/1.0/unrestrict/link",
            FormBody.Builder().add("link", linkToUnrestrict).build(),
            apiKey,
        )
        // The unrestricted response's filename is used when present, else the last path segment of
        // the chosen file.
        val downloadUrl = stringOrNull(unrestrict, "download")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Real-Debrid did not return a download link.")
        return ResolvedDebridStream(downloadUrl, DebridProvider.REAL_DEBRID,
            stringOrNull(unrestrict, "filename") ?: preferred?.path?.substringAfterLast('/'))
    }

    internal fun parseRdFiles(json: JsonObject): List<RdFile> {
        val arr = json.getAsJsonArray("files") ?: return emptyList()
        // Entries that are not objects or lack an integer id are skipped; a missing path becomes
        // empty, bytes 0 and selected 0.
        return arr.mapNotNull { el ->
            val obj = el.asJsonObjectOrNull() ?: return@mapNotNull null
            RdFile(obj.intOrNull("id") ?: return@mapNotNull null,
                stringOrNull(obj, "path").orEmpty(), obj.longOrNull("bytes") ?: 0L,
                obj.intOrNull("selected") ?: 0)
        }
    }

    // ─── AllDebrid ────────────────────────────────────────────────────────

    internal suspend fun resolveAllDebrid(
        apiKey: String,
        magnetUri: String,
        stream: AddonStream,
        season: Int?,
        episode: Int?,
        cachedOnly: Boolean,
    ): ResolvedDebridStream {
        // AllDebrid gets the key as an apikey query parameter as well as the Bearer header, and
        // the magnet in a magnets[] form field.
        val upload = executeJsonPost(
            "https://api.alldebrid.com/v4/magnet/upload?agent=ExampleApp&apikey=${urlEncode(apiKey)}",
            FormBody.Builder().add("magnets[]", magnetUri).build(),
            apiKey,
        )
        // A missing status is null, and the nullable equals gives false for it, so it is reported
        // as a failure too.
        if (!stringOrNull(upload, "status").equals("success", ignoreCase = true))
            throw IllegalStateException(upload.getAsJsonObject("error")?.let { stringOrNull(it, "message") }
                ?: "AllDebrid upload failed.")

        // Only one magnet is uploaded, so only the first entry of the reply is read.
        val firstMagnet = upload.getAsJsonObject("data")
            ?.getAsJsonArray("magnets")?.firstOrNull()?.asJsonObjectOrNull()
            ?: throw IllegalStateException("AllDebrid did not return magnet info.")
        val magnetId = firstMagnet.intOrNull("id")
            ?: throw IllegalStateException("AllDebrid did not return a magnet ID.")

        var files = emptyList<AdFile>()
        val pollAttempts = if (cachedOnly) 2 else 5
        for (i in 0 until pollAttempts) {
            val status = executeJsonGet(
                "https://api.alldebrid.com/v4/magnet/status?agent=ExampleApp&apikey=${urlEncode(apiKey)}&id=$magnetId",
                apiKey,
            )
            // The status reply may hold magnets as an array or as a single object; both shapes are
            // handled.
            val entry = status.getAsJsonObject("data")?.let { data ->
                when {
                    data.get("magnets")?.isJsonArray == true -> data.getAsJsonArray("magnets")?.firstOrNull()?.asJsonObjectOrNull()
                    data.get("magnets")?.isJsonObject == true -> data.getAsJsonObject("magnets")
                    else -> null
                }
            }
            // Files without a non-blank link are left out, so an empty list means nothing is
            // downloadable yet.
            val parsed = entry?.getAsJsonArray("links")?.mapNotNull { el ->
                val obj = el.asJsonObjectOrNull() ?: return@mapNotNull null
                val fileLink = stringOrNull(obj, "link")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
                AdFile(stringOrNull(obj, "filename").orEmpty(), obj.longOrNull("size") ?: 0L, fileLink)
            } ?: emptyList<AdFile>()
            if (parsed.isNotEmpty()) { files = parsed; break }
            // The 600 ms pause is skipped after the last attempt, so cached-only waits at most 600
            // ms in all and otherwise 2.4 seconds.
            if (i < pollAttempts - 1) delay(600)
        }
        if (files.isEmpty()) throw IllegalStateException("Stream is not cached or ready on AllDebrid.")

        // files is not empty here, so the largest-file fallback always has a candidate.
        val selected = selectBestFile(files, stream, season, episode,
            pathOf = { it.filename }, isVideo = { it.filename.hasVideoExtension() }, sortKey = { it.size })
            ?: files.maxByOrNull { it.size }
            ?: files.first()

        val unlock = executeJsonGet(
            "https://api.alldebrid.com/v4/link/unlock?agent=ExampleApp&apikey=${urlEncode(apiKey)}&link=${urlEncode(selected.link)}",
            apiKey,
        )
        // A missing data object, missing link or blank link all end in the same unlock error.
        val link = unlock.getAsJsonObject("data")?.let { stringOrNull(it, "link") }?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("AllDebrid could not unlock link.")
        return ResolvedDebridStream(link, DebridProvider.ALLDEBRID, selected.filename)
    }

    // ─── Premiumize ───────────────────────────────────────────────────────

    internal fun resolvePremiumize(
        apiKey: String,
        magnetUri: String,
        stream: AddonStream,
        season: Int?,
        episode: Int?,
    ): ResolvedDebridStream {
        // Premiumize reads the key from the form body; it is also sent as a Bearer header by
        // executeJsonPost.
        val body = FormBody.Builder().add("src", magnetUri).add("apikey", apiKey).build()
        val result = executeJsonPost("https://www.premiumize.me/api/transfer/directdl", body, apiKey)
        if (!stringOrNull(result, "status").equals("success", ignoreCase = true))
            throw IllegalStateException(stringOrNull(result, "message") ?: "Premiumize could not resolve magnet.")

        val files = result.getAsJsonArray("content")?.mapNotNull { el ->
            val obj = el.asJsonObjectOrNull() ?: return@mapNotNull null
            // stream_link is taken over link when both are present and non-blank; entries with
            // neither are skipped.
            val fileLink = stringOrNull(obj, "stream_link")?.takeIf { it.isNotBlank() }
                ?: stringOrNull(obj, "link")?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
            PmFile(stringOrNull(obj, "path").orEmpty(), obj.longOrNull("size") ?: 0L, fileLink)
        } ?: emptyList<PmFile>()

        val preferred = selectBestFile(files, stream, season, episode,
            pathOf = { it.path }, isVideo = { it.path.hasVideoExtension() }, sortKey = { it.size })
            ?: files.maxByOrNull { it.size }

        // With no usable file entry the top-level location from the reply is tried before giving
        // up.
        val link = preferred?.link
            ?: stringOrNull(result, "location")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Premiumize did not return a playable video link.")
        return ResolvedDebridStream(link, DebridProvider.PREMIUMIZE,
            preferred?.path?.substringAfterLast('/') ?: stringOrNull(result, "filename"))
    }

    // ─── TorBox ───────────────────────────────────────────────────────────

    internal suspend fun resolveTorBox(
        apiKey: String,
        magnetUri: String,
        stream: AddonStream,
        season: Int?,
        episode: Int?,
        cachedOnly: Boolean,
    ): ResolvedDebridStream {
        // Multipart form with zip links disabled; add_only_if_cached passes the cached-only choice
        // to TorBox itself, so no cache check is done locally.
        val body: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("magnet", magnetUri)
            .addFormDataPart("allow_zip", "false")
            .addFormDataPart("add_only_if_cached", if (cachedOnly) "true" else "false")
            .build()

        val addResult = executeJsonPost("https://api.torbox.app/v1/api/torrents/createtorrent", body, apiKey)
        // Only an explicit false counts as failure; a reply without a boolean success field goes
        // on.
        if (addResult.booleanOrNull("success") == false)
            throw IllegalStateException(stringOrNull(addResult, "detail") ?: "TorBox could not add magnet.")

        val data = addResult.getAsJsonObject("data")
        // The id is read from torrent_id first, then id.
        val torrentId = data?.intOrNull("torrent_id") ?: data?.intOrNull("id")
            ?: throw IllegalStateException("TorBox did not return a torrent ID.")

        var found: TbFile? = null
        // Up to four list calls with bypass_cache so a fresh file list is read each time.
        for (i in 0 until 4) {
            val info = executeJsonGet("https://api.torbox.app/v1/api/torrents/mylist?id=$torrentId&bypass_cache=true", apiKey)
            val files = parseTorBoxFiles(info.get("data"), torrentId)
            found = selectBestFile(files, stream, season, episode,
                pathOf = { it.name }, isVideo = { it.name.hasVideoExtension() || it.mimeType.startsWith("video/") },
                sortKey = { it.size })
                ?: files.maxByOrNull { it.size }
            // The pause comes only when no file was found and more attempts remain, so an empty
            // list costs at most 1.8 seconds of waiting.
            if (found == null && i < 3) delay(600)
        }
        val selected = found ?: throw IllegalStateException("No playable video file found on TorBox.")

        // requestdl takes the key as a query token, so it is URL-encoded first.
        val encodedToken = urlEncode(apiKey)
        val dlResult = executeJsonGet(
            "https://api.torbox.app/v1/api/torrents/requestdl?token=$encodedToken&torrent_id=$torrentId&file_id=${selected.id}&zip_link=false",
            apiKey,
        )
        // On success the data field itself is the download URL string; detail is used as the error
        // message when present.
        val link = stringOrNull(dlResult, "data")?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(stringOrNull(dlResult, "detail") ?: "TorBox did not return a download URL.")
        return ResolvedDebridStream(link, DebridProvider.TORBOX,
            selected.shortName.ifBlank { selected.name })
    }

    internal fun parseTorBoxFiles(element: JsonElement?, torrentId: Int): List<TbFile> {
        // data may be absent, JSON null, one torrent object or a list of torrents.
        if (element == null || element.isJsonNull) return emptyList()
        val torrent = when {
            element.isJsonObject -> element.asJsonObject
            element.isJsonArray -> {
                // In a list the torrent with the matching id is preferred, else the first object.
                val arr = element.asJsonArray
                arr.mapNotNull { it.asJsonObjectOrNull() }
                    .firstOrNull { it.intOrNull("id") == torrentId }
                    ?: arr.firstOrNull()?.asJsonObjectOrNull()
            }
            else -> null
        }
        return torrent?.getAsJsonArray("files")?.mapNotNull { el ->
            val obj = el.asJsonObjectOrNull() ?: return@mapNotNull null
            // Files without an integer id are skipped because requestdl needs that id.
            TbFile(obj.intOrNull("id") ?: return@mapNotNull null,
                stringOrNull(obj, "name").orEmpty(), stringOrNull(obj, "short_name").orEmpty(),
                obj.longOrNull("size") ?: 0L, stringOrNull(obj, "mimetype").orEmpty())
        } ?: emptyList()
    }

    // ─── File selection helpers ───────────────────────────────────────────

    internal fun <T> selectBestFile(
        files: List<T>,
        stream: AddonStream,
        season: Int?,
        episode: Int?,
        pathOf: (T) -> String,
        isVideo: (T) -> Boolean,
        sortKey: (T) -> Long,
    ): T? {
        // Only files that isVideo accepts are candidates; with none it returns null and each
        // caller falls back to the largest file or fails.
        val videos = files.filter(isVideo)
        if (videos.isEmpty()) return null

        // Step one: the hinted filename, matched by full normalized path or by base name, ignoring
        // case; it is used only when exactly one file matches, so an ambiguous hint falls through.
        val wantedFilename = stream.behaviorHints?.filename?.let(::normalizedPath)?.takeIf { it.isNotBlank() }
        if (wantedFilename != null) {
            val baseName = wantedFilename.substringAfterLast('/')
            videos.filter { f ->
                val p = normalizedPath(pathOf(f))
                p.equals(wantedFilename, ignoreCase = true) || p.substringAfterLast('/').equals(baseName, ignoreCase = true)
            }.let { if (it.size == 1) return it.last() }
        }

        if (season != null && season > 0 && episode != null && episode > 0) {
            // Step two: season 1, episode 2 matches "Show.S01E02.mkv" and "show 1x02.mkv" but not
            // "S01E12" or "S01E21"; the lookarounds stop matches inside longer numbers, and among
            // several matches the biggest file wins.
            val rx = Regex("(?<![a-z0-9])(?:s0*${season}e0*${episode}|0*${season}x0*${episode})(?![0-9])", RegexOption.IGNORE_CASE)
            videos.filter { rx.containsMatchIn(normalizedPath(pathOf(it)).substringAfterLast('/')) }
                .let { if (it.isNotEmpty()) return it.maxByOrNull(sortKey) }
        }

        // Step three: fileIdx indexes the full file list, not the video subset, and is honoured
        // only when that file is a video.
        val idx = stream.fileIdx?.toInt()
        if (idx != null) files.getOrNull(idx)?.let { if (isVideo(it)) return it }

        // Last resort: the video with the largest sortKey.
        return videos.maxByOrNull(sortKey)
    }

    /**
     * Returns null for a missing key, an object, array or JSON null, and for a primitive that
     * cannot be read as a boolean.
     */
    internal fun JsonObject.booleanOrNull(key: String): Boolean? {
        val el = get(key); if (el == null || !el.isJsonPrimitive) return null
        return runCatching { el.asBoolean }.getOrNull()
    }

    /**
     * A primitive that is not a number, such as "abc", makes asInt throw, and that is turned into
     * null.
     */
    internal fun JsonObject.intOrNull(key: String): Int? {
        val el = get(key); if (el == null || !el.isJsonPrimitive) return null
        return runCatching { el.asInt }.getOrNull()
    }

    internal fun JsonObject.longOrNull(key: String): Long? {
        val el = get(key); if (el == null || !el.isJsonPrimitive) return null
        return runCatching { el.asLong }.getOrNull()
    }

    /**
     * Numbers and booleans come back as their text, so a numeric id reads as "123"; JSON null and
     * non-primitives give null.
     */
    internal fun stringOrNull(json: JsonObject, key: String): String? {
        val el = json.get(key) ?: return null; return if (el.isJsonPrimitive) el.asString else null
    }

    internal fun JsonElement.asJsonObjectOrNull(): JsonObject? = if (isJsonObject) asJsonObject else null

    /**
     * Missing key gives an empty list; blank strings and non-primitive items are dropped.
     */
    internal fun stringList(json: JsonObject, key: String): List<String> {
        val arr = json.getAsJsonArray(key) ?: return emptyList()
        return arr.mapNotNull { el -> if (el.isJsonPrimitive) el.asString.takeIf { it.isNotBlank() } else null }
    }

    /**
     * "\Season 1\ep.mkv" becomes "Season 1/ep.mkv"; only one leading slash is removed.
     */
    internal fun normalizedPath(path: String) = path.trim().replace('\\', '/').removePrefix("/")

    internal fun String.hasVideoExtension(): Boolean {
        // "movie.MKV?token=1" counts as video because the query part is cut off before the suffix
        // check.
        val path = substringBefore('?').trim()
        return videoExtensions.any { path.endsWith(it, ignoreCase = true) }
    }

    /**
     * URLEncoder writes spaces as "+" and a real plus as "%2B", so swapping "+" for "%20" only
     * changes spaces: "a b+c" becomes "a%20b%2Bc".
     */
    internal fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    // ─── HTTP ─────────────────────────────────────────────────────────────

    private val http: OkHttpClient by lazy { OkHttpClient() }

    /**
     * Every provider call sends the key as a Bearer header, including those that also carry it in
     * the URL or form.
     */
    internal fun executeJsonGet(url: String, bearerToken: String): JsonObject {
        val req = Request.Builder().url(url)
            .header("User-Agent", USER_AGENT)
            .header("Authorization", "Bearer $bearerToken")
            .get().build()
        return executeForJson(req)
    }

    internal fun executeJsonPost(url: String, body: RequestBody, bearerToken: String): JsonObject {
        val req = Request.Builder().url(url)
            .header("User-Agent", USER_AGENT)
            .header("Authorization", "Bearer $bearerToken")
            .post(body).build()
        return executeForJson(req)
    }

    /**
     * Blocking call; callers reach it from resolve, which already runs on the IO dispatcher.
     */
    internal fun executeForJson(request: Request): JsonObject {
        http.newCall(request).execute().use { resp ->
            val text = resp.body?.string()
            // An empty body, invalid JSON or a non-object top level all leave json null instead of
            // throwing here.
            val json = runCatching { JsonParser.parseString(text ?: "").asJsonObject }.getOrNull()
            // On a non-2xx reply the message is taken from error, then detail, then message, for
            // example "HTTP 401: bad token", else just the code.
            if (!resp.isSuccessful) {
                val msg = json?.let { stringOrNull(it, "error") ?: stringOrNull(it, "detail") ?: stringOrNull(it, "message") }
                throw IllegalStateException(if (msg != null && msg.isNotBlank()) "HTTP ${resp.code}: $msg" else "HTTP ${resp.code}")
            }
            // A successful reply that is not a JSON object becomes an empty object, so callers
            // report their own missing-field errors.
            if (json == null) return JsonObject()
            return json
        }
    }

    /**
     * For calls whose body is not needed; any 2xx passes and other codes throw with the URL.
     */
    internal fun executeRawPost(url: String, body: RequestBody, bearerToken: String) {
        val req = Request.Builder().url(url).header("User-Agent", USER_AGENT)
            .header("Authorization", "Bearer $bearerToken").post(body).build()
        http.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful && resp.code != 204 && resp.code != 202)
                throw IllegalStateException("HTTP ${resp.code} from ${req.url}")
        }
    }

    internal fun executeRawDelete(url: String, bearerToken: String) {
        val req = Request.Builder().url(url).header("User-Agent", USER_AGENT)
            .header("Authorization", "Bearer $bearerToken").delete().build()
        // Status is not checked; the response is only closed so the connection is released.
        http.newCall(req).execute().close()
    }
}
