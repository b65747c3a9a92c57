/*
 * Turns a logo source URL into a list of indexed logo entries and stores them as a tab-separated
 * cache file. fetchLogos moves the work onto the IO dispatcher and hands it to LogoCacheLoader.
 * loadLogos treats a GitHub repository URL specially: for each candidate ref it tries the jsDelivr
 * flat file listing, then the GitHub git-tree API. Any other URL is downloaded once and parsed as
 * JSON or as an HTML link listing. Every download streams into a temporary file in the cache
 * directory under a 16 MB cap, and every parser stops adding entries at 50000. Entries get names,
 * groups and match keys from shared helpers, and writeIndexFile and readCacheStamp write and read
 * the header line and rows.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonToken
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.URI
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Builds a logo index from a remote [ExternalLogoSource] and caches its
 * metadata on disk.
 *
 * Supported source types:
 *  - `GitHub repository` – a GitHub repo URL. The file tree is read through
 *    the jsDelivr package API (GitHub API as a fallback) and logo URLs point at
 *    cdn.jsdelivr.net or raw.githubusercontent.com.
 *  - `Remote logo index` – a URL to a JSON document (a plain array of logos or
 *    an object wrapping an array) or to an HTML directory listing.
 *
 * Only file metadata is cached – never logo image bytes.
 */
object LogoSourceLoader {

    /**
     * Upper bound on entries per index; the parsers skip or stop once a list reaches this size.
     */
    private const val MAX_INDEX_FILES = 50000
    /**
     * 16 MiB, or 16,777,216 bytes. download checks it against the declared Content-Length and
     * again against the bytes actually streamed.
     */
    private const val MAX_INDEX_FILE_BYTES = 16L * 1024 * 1024

    /** Image file endings that are treated as logos when walking a tree. */
    private val IMAGE_EXTENSIONS = setOf("png", "", "jpg", "jpeg", "gif")
    /** Extensions whose URLs never become logo entries. */
    private val SKIPPED_EXTENSIONS = setOf(
        "svg", "", "txt", "json", "xml", "", "yaml", "html", "",
        "css", "", "", "pdf", "zip", "", "", "gitignore", "license"
    )

    internal val ownerPattern = Regex("")
    private val ownerNamePattern = Regex("")
    private val ignoreCasePattern = Regex("", RegexOption.IGNORE_CASE)
    private val firstNameCleanupPattern = Regex("")
    private val secondNameCleanupPattern = Regex("")
    /**
     * Thread-safe map from a string key to a coroutine Mutex; it is internal, so other code in the
     * module can share it.
     */
    internal val sourceCache = ConcurrentHashMap<String, kotlinx.coroutines.sync.Mutex>()
    /**
     * Created on the first download and reused for every later request; lazy initialization is
     * synchronized by default.
     */
    private val httpClient by lazy { OkHttpClient() }

    /** Indexes the logos of [source] into its cache file (see [LogoCacheLoader]). */
    suspend fun fetchLogos(
        context: Context,
        source: ExternalLogoSource,
        forceRefresh: Boolean
    ): Result<IndexResult> = withContext(Dispatchers.IO) {
        // The whole load blocks on network and disk, so it runs on the IO dispatcher;
        // LogoCacheLoader's Result is returned unchanged.
        LogoCacheLoader(context, source, forceRefresh).load()
    }

    /**
     * Returns the entries for url or throws. It makes blocking OkHttp calls, so it must run on a
     * background thread, as fetchLogos arranges.
     */
    internal fun loadLogos(context: Context, url: String): List<IndexedLogoEntry> {
        val repo = parseRepoUrl(url)
        if (repo != null) {
            val repoRef = repo.ref
            // An explicit ref gives a single candidate; a bare repository URL tries "main" first
            // and then "master".
            val candidates = if (repoRef != null && repoRef.isNotBlank()) listOf(repoRef) else listOf("main", "master")
            // Holds the most recent failure across both passes so that the final throw reports it.
            var lastError: Throwable? = null

            for (candidateRef in candidates) {
                val refEncoded = encodePath(candidateRef)
                // jsDelivr package listing for the repository at this ref; encodePath
                // percent-encodes the ref, so a ref such as "v 1" becomes "v%201".
                val treeUrl = "https://data.jsdelivr.com/v1/packages/gh/${repo.owner}/${repo.repo}@$refEncoded?structure=flat"
                // System.nanoTime in the name gives each attempt its own temporary file inside the
                // cache directory.
                val tmpTree = File(getLogoCacheDir(context), "tmp_${System.nanoTime()}.json")

                // A download error and a parse error both end up as a failure here.
                val jdResult = runCatching {
                    download(treeUrl, tmpTree, "application/json")
                    BufferedReader(tmpTree.reader(Charsets.UTF_8)).use { reader ->
                        JsonReader(reader).use { parseJsDelivrFiles(it, repo, candidateRef) }
                    }
                }

                // A non-empty list returns from loadLogos at once, because return inside these
                // inline lambdas leaves the enclosing function. An empty list is neither a result
                // nor an error, so the next candidate is tried. The temporary file is deleted in
                // every branch.
                jdResult.fold(
                    onSuccess = { list -> if (list.isNotEmpty()) { runCatching { tmpTree.delete() }; return list } else runCatching { tmpTree.delete() } },
                    onFailure = { lastError = it; runCatching { tmpTree.delete() } }
                )
            }

            // Reached only when no jsDelivr attempt produced entries; the GitHub git-tree API is
            // queried recursively for the same candidates.
            for (candidateRef in candidates) {
                val refEncoded = encodePath(candidateRef)
                val githubTreeUrl = "https://api.github.com/repos/${repo.owner}/${repo.repo}/git/trees/$refEncoded?recursive=1"
                val tmpTree = File(getLogoCacheDir(context), "tmp_gh_${System.nanoTime()}.json")

                val ghResult = runCatching {
                    download(githubTreeUrl, tmpTree, "application/vnd.github+json")
                    BufferedReader(tmpTree.reader(Charsets.UTF_8)).use { reader ->
                        JsonReader(reader).use { parseGithubTree(it, repo, candidateRef) }
                    }
                }

                ghResult.fold(
                    onSuccess = { list -> if (list.isNotEmpty()) { runCatching { tmpTree.delete() }; return list } else runCatching { tmpTree.delete() } },
                    onFailure = { lastError = it; runCatching { tmpTree.delete() } }
                )
            }

            // Rethrows the latest recorded failure. If every attempt returned an empty list
            // without an error, a generic IOException is thrown instead.
            throw lastError
                ?: IOException("Could not load GitHub repository index.")
        }

        // Any URL that parseRepoUrl rejects is treated as a generic remote index.
        val tmpFile = File(getLogoCacheDir(context), "tmp_gen_${System.nanoTime()}")
        try {
            // The Accept header prefers JSON, then HTML, then anything; the returned Content-Type
            // drives the format choice below.
            val contentType = download(url, tmpFile, "application/json, text/html;q=0.9, */*;q=0.8")
            val body = tmpFile.readText(Charsets.UTF_8)
            // HTML is assumed only when the content type lacks "json" and the trimmed body starts
            // with neither "[" nor "{". So a text/plain body "[...]" is still parsed as JSON.
            val isHtml = !contentType.contains("json", ignoreCase = true) &&
                !body.trim().startsWith("[") && !body.trim().startsWith("{")
            return if (isHtml) parseHtmlLinks(body, url) else parseJsonLogos(body, url)
        } finally {
            // The temporary file is removed even when parsing throws.
            runCatching { tmpFile.delete() }
        }
    }

    /**
     * mkdirs runs on every call; it simply returns false when the directory already exists.
     */
    fun getLogoCacheDir(context: Context): File {
        val dir = File(context.applicationContext.cacheDir, "external_logo_sources")
        dir.mkdirs()
        return dir
    }

    /**
     * Hashing the key keeps arbitrary key characters out of the file name.
     */
    fun cacheFileFor(context: Context, key: String): File =
        File(getLogoCacheDir(context), "${hashKey(key)}.tsv")

    /**
     * The SHA-256 digest is 64 hex characters; take(32) keeps the first 32, which is 128 bits.
     */
    internal fun hashKey(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }.take(32)
    }

    /**
     * Streams the response body into outputFile and returns the Content-Type header, or an empty
     * string when it is absent. Any non-2xx status throws IOException.
     */
    private fun download(urlString: String, outputFile: File, acceptHeader: String): String {
        val request = Request.Builder()
            .url(urlString)
            .header("User-Agent", "Mitalin-IPTV")
            .header("Accept", acceptHeader)
            .build()

        val response = httpClient.newCall(request).execute()
        try {
            if (!response.isSuccessful) {
                val status = response.code
                // 403 and 429 get a rate-limit message only for api.github.com URLs; other hosts
                // with those codes fall through to the generic status error.
                if (status == 403 || status == 429) {
                    if (urlString.contains("api.github.com")) {
                        throw IOException(
                            "GitHub API rate limit reached (HTTP $status). Try again later."
                        )
                    }
                }
                throw IOException("HTTP $status from logo source.")
            }

            val body = response.body ?: throw IOException("Empty response from logo source.")
            // contentLength() is -1 when the length is unknown, so this early check passes and the
            // streaming loop enforces the limit.
            if (body.contentLength() > MAX_INDEX_FILE_BYTES) {
                throw IOException("Logo source index exceeds 16 MB limit.")
            }

            val input = body.source()
            // Copies in 16 KiB chunks so large indexes never sit in memory whole.
            val buffer = ByteArray(16 * 1024)
            var totalRead = 0L
            outputFile.outputStream().use { output ->
                while (true) {
                    val read = input.read(buffer)
                    if (read == -1) break
                    totalRead += read
                    // When this throws, outputFile keeps partial data; every caller deletes its
                    // temporary file afterwards.
                    if (totalRead > MAX_INDEX_FILE_BYTES) {
                        throw IOException("Logo source index exceeds 16 MB limit.")
                    }
                    output.write(buffer, 0, read)
                }
            }

            return response.header("Content-Type").orEmpty()
        } finally {
            // The response is closed on every path, including errors, which releases the
            // connection.
            response.close()
        }
    }

    /** Parses the header line of a cached index file. */
    private fun parseCacheStamp(line: String): CacheMetadata? {
        if (!line.startsWith("")) return null
        val parts = line.split(*charArrayOf())
        // Fields 1 to 3 carry the time, entry count and source label; a line with fewer than four
        // fields is rejected.
        if (parts.size < 4) return null
        val timestamp = parts[1].toLongOrNull() ?: return null
        val fileCount = parts[2].toIntOrNull() ?: return null
        val type = parts[3]
        // A non-positive time or a negative count makes the header unreadable. The stored source
        // type goes into sourceUrl.
        return if (timestamp > 0 && fileCount >= 0) {
            CacheMetadata(fetchedAtMs = timestamp, entryCount = fileCount, sourceUrl = type)
        } else {
            null
        }
    }

    /** Reads the header line of a cached index file; null when missing or unreadable. */
    internal fun readCacheStamp(file: File): CacheMetadata? {
        // A missing path or a directory yields null without opening anything.
        if (!file.isFile) return null
        // Any read or parse exception becomes null rather than propagating.
        return runCatching {
            BufferedReader(InputStreamReader(FileInputStream(file), Charsets.UTF_8)).use { reader ->
                reader.readLine()?.let { parseCacheStamp(it) }
            }
        }.getOrNull()
    }

    /**
     * Tabs and line breaks become spaces so that a value can never split a field or a row; "A\tB"
     * becomes "A B".
     */
    private fun sanitizeField(value: String): String =
        value.replace('\t', ' ').replace('\r', ' ').replace('\n', ' ')

    /** Writes the index to a temporary file first and then moves it into place. */
    internal fun writeIndexFile(file: File, sourceType: String, entries: List<IndexedLogoEntry>) {
        // One timestamp is taken before writing and is stored in the header.
        val now = System.currentTimeMillis()
        file.parentFile?.mkdirs()
        // The temporary file sits beside the target in the same directory, so renameTo stays
        // within one file system.
        val tmpFile = File(file.parentFile, "${file.name}.${System.nanoTime()}.tmp")
        try {
            // Layout: a header line with time, entry count and source type separated by tabs, then
            // one row per entry with display name, group, normalized key and image URL in that
            // order. Readers must use the same column order.
            BufferedWriter(OutputStreamWriter(FileOutputStream(tmpFile), Charsets.UTF_8)).use { writer ->
                writer.write("")
                writer.write(now.toString())
                writer.write('\t'.code)
                writer.write(entries.size.toString())
                writer.write('\t'.code)
                writer.write(sanitizeField(sourceType))
                writer.newLine()
                for (entry in entries) {
                    writer.write(sanitizeField(entry.displayName))
                    writer.write('\t'.code)
                    writer.write(sanitizeField(entry.group))
                    writer.write('\t'.code)
                    writer.write(sanitizeField(entry.normalizedKey))
                    writer.write('\t'.code)
                    writer.write(sanitizeField(entry.imageUrl))
                    writer.newLine()
                }
            }
            // The old file is removed first because File.renameTo can fail when the target exists
            // on some platforms.
            if (file.exists()) {
                file.delete()
            }
            // If the rename fails, the file is copied and the copy source removed; copyTo does not
            // overwrite by default, which works because the target was deleted above.
            if (!tmpFile.renameTo(file)) {
                tmpFile.copyTo(file)
                tmpFile.delete()
            }
        } finally {
            // Cleans up the temporary file when writing or moving threw part way.
            if (tmpFile.exists()) {
                runCatching { tmpFile.delete() }
            }
        }
    }

    /**
     * Example: relativePath "logos/us/abc_news.png" with subpath "logos" gives stripped
     * "us/abc_news.png", folder "us" and fileName "abc_news.png". The name comes from deriveName
     * and the group from groupLabel.
     */
    private fun buildEntry(relativePath: String, subpath: String, imageUrl: String): IndexedLogoEntry {
        val stripped = if (subpath.isNotEmpty()) {
            relativePath.removePrefix("$subpath/")
        } else {
            relativePath
        }
        val slash = stripped.lastIndexOf('/')
        // slash > 0 leaves the folder empty when the only slash is at index 0. The file name uses
        // slash >= 0, so it drops that leading slash.
        val folder = if (slash > 0) stripped.substring(0, slash) else ""
        val fileName = if (slash >= 0) stripped.substring(slash + 1) else stripped
        val name = deriveName(fileName)
        // The normalized key is the ChannelNameMatcher.tokenize tokens joined by single spaces,
        // and later matching uses it.
        return IndexedLogoEntry(
            displayName = name,
            group = groupLabel(folder),
            normalizedKey = ChannelNameMatcher.tokenize(name).joinToString(" "),
            imageUrl = imageUrl
        )
    }

    /**
     * Decodes %XX escapes as raw bytes and writes every other character as its UTF-8 bytes, then
     * reads all the bytes back as UTF-8. Example: "Caf%C3%A9" gives bytes 43 61 66 C3 A9, which is
     * "Café".
     */
    fun percentDecode(input: String): String {
        if (!input.contains('%')) return input
        val out = ByteArrayOutputStream(input.length)
        var i = 0
        while (i < input.length) {
            val c = input[i]
            // Both hex digits must exist and be valid; otherwise the "%" is copied literally, so
            // "%zz" and a trailing "%4" stay as they are.
            if (c == '%' && i + 2 < input.length) {
                val hi = Character.digit(input[i + 1], 16)
                val lo = Character.digit(input[i + 2], 16)
                if (hi >= 0 && lo >= 0) {
                    out.write(((hi shl 4) or lo))
                    i += 3
                    continue
                }
            }
            val bytes = c.toString().toByteArray(Charsets.UTF_8)
            out.write(bytes, 0, bytes.size)
            i += 1
        }
        // Byte sequences that are not valid UTF-8 come out as replacement characters rather than
        // throwing.
        return out.toString(Charsets.UTF_8.name())
    }

    /**
     * Each non-empty segment is encoded byte by byte: A–Z, a–z, 0–9 and "-", "_", ".", "~" stay,
     * and every other byte becomes %XX. The segments are then joined with "/". Example: the
     * segment "é b.png" becomes "%C3%A9%20b.png".
     */
    fun encodePath(rawPath: String): String {
        val safeChars = ('A'..'Z') + ('a'..'z') + ('0'..'9') + listOf('-', '_', '.', '~')
        return rawPath.split(*charArrayOf())
            .filter { it.isNotEmpty() }
            .map { segment ->
                buildString {
                    for (byte in segment.toByteArray(Charsets.UTF_8)) {
                        // Masking turns negative bytes from multi-byte characters into 0..255. Any
                        // value of 0x80 or more maps to a character outside safeChars, so it is
                        // always escaped.
                        val code = byte.toInt() and 0xFF
                        val char = code.toChar()
                        if (char in safeChars) {
                            append(char)
                        } else {
                            append('%')
                            // High nibble first, then low nibble; 0xC3 gives "C" then "3".
                            append(HEX_DIGITS[code ushr 4 and 0xF])
                            append(HEX_DIGITS[code and 0xF])
                        }
                    }
                }
            }
            .joinToString("/")
    }

    /**
     * Uppercase digits, so escapes look like %C3 rather than %c3.
     */
    private const val HEX_DIGITS = "0123456789ABCDEF"

    /**
     * Returns the trimmed value of the first key, in the given order, that holds a non-blank JSON
     * string. Numbers, objects, arrays, nulls and blank strings are passed over.
     */
    private fun JsonObject.firstString(vararg keys: String): String? {
        for (key in keys) {
            val element: JsonElement? = get(key)
            if (element != null && element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                val value = element.asString.trim()
                if (value.isNotEmpty()) return value
            }
        }
        return null
    }

    private fun deriveName(fileName: String): String {
        val decoded = percentDecode(fileName).trim()
        var candidate = decoded.substringAfterLast('/')
        candidate = candidate.substringBefore('?')
        candidate = candidate.substringBefore('#')
        // Only extensions that hasImageExtension accepts are removed; any other ending stays part
        // of the name.
        if (hasImageExtension(candidate)) {
            candidate = candidate.substringBeforeLast('.')
        }
        candidate = candidate.replace(firstNameCleanupPattern, " ")
        candidate = candidate.replace(secondNameCleanupPattern, " ").trim()
        if (candidate.isEmpty()) {
            return decoded.ifBlank { "Logo" }
        }
        return toDisplayName(candidate)
    }

    /**
     * Percent-decodes and trims trailing slashes. An empty folder gives an empty group; otherwise
     * each non-blank segment is title-cased and the segments are joined with " / ".
     */
    fun groupLabel(relativeDir: String): String {
        val decoded = percentDecode(relativeDir).trimEnd('/')
        if (decoded.isEmpty()) return ""
        return decoded.split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" / ") { toDisplayName(it) }
    }

    /**
     * Uppercases the first character of each word when it is lowercase, using Locale.ROOT, and
     * leaves the rest alone. So "abc" gives "Abc", "iPhone" gives "IPhone" and "ABC" stays "ABC".
     * Blank words are dropped and words are joined with single spaces.
     */
    private fun toDisplayName(value: String): String =
        value.split(*charArrayOf())
            .filter { it.isNotBlank() }
            .joinToString(" ") { word ->
                word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
            }

    /**
     * The query, fragment and directories are ignored. A dot at index 0 or at the very end means
     * there is no extension, so ".png" and "logo." fail, while "Logo.PNG?x=1" passes as "png".
     */
    private fun hasImageExtension(name: String): Boolean {
        val cleaned = name.substringBefore('#').substringBefore('?')
        val base = cleaned.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        if (dot <= 0 || dot >= base.length - 1) return false
        val ext = base.substring(dot + 1).lowercase()
        return ext in IMAGE_EXTENSIONS
    }

    /**
     * Absolute http(s) links are kept as they are. Other links are resolved against context, and
     * give null when context is null or resolution throws. The final URL still passes through
     * LogoCacheLoader.normalizeLogoUrl, which may also reject it.
     */
    private fun resolveLogoUrl(context: URI?, href: String): String? {
        val trimmed = href.trim()
        if (trimmed.isEmpty()) return null
        val absolute = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            else -> context?.runCatching { resolve(trimmed).toString() }?.getOrNull()
        } ?: return null

        val cleaned = absolute.substringBefore('#').substringBefore('?')
        val base = cleaned.substringAfterLast('/')
        val dot = base.lastIndexOf('.')
        // Uses the same dot bounds as hasImageExtension but checks the skip list instead. A URL
        // with no extension is therefore accepted, unlike in parseHtmlLinks, which requires an
        // image extension.
        val isAsset = dot in 1 until base.length - 1 && base.substring(dot + 1).lowercase() in SKIPPED_EXTENSIONS
        if (isAsset) return null
        return LogoCacheLoader.normalizeLogoUrl(absolute)
    }

    // ---- GitHub repository ----

    /**
     * Walks the GitHub git-tree JSON with a streaming reader so large
     * collections never force the whole tree into memory.
     */
    private fun parseGithubTree(reader: JsonReader, repo: GitHubRepoRef, ref: String): List<IndexedLogoEntry> {
        // The ref is encoded once for every URL. A root that is not an object gives an empty list;
        // keys other than "tree" are skipped whole.
        val encodedRef = encodePath(ref)
        // The trailing slash keeps subpath "logos" from matching paths under "logos2/".
        val subWithSlash = if (repo.subpath.isEmpty()) "" else repo.subpath + "/"
        val entries = mutableListOf<IndexedLogoEntry>()

        if (reader.peek() != JsonToken.BEGIN_OBJECT) return entries
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "tree" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // At the cap, remaining elements are skipped rather than abandoned, so the
                    // reader stays balanced for the endArray and endObject calls.
                    if (entries.size >= MAX_INDEX_FILES) {
                        reader.skipValue()
                        continue
                    }
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    reader.beginObject()
                    var path: String? = null
                    var type: String? = null
                    while (reader.hasNext()) {
                        // Only string "path" and "type" values are read; every other field is
                        // skipped.
                        when (reader.nextName()) {
                            "path" -> if (reader.peek() == JsonToken.STRING) path = reader.nextString() else reader.skipValue()
                            "type" -> if (reader.peek() == JsonToken.STRING) type = reader.nextString() else reader.skipValue()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()

                    // Only "blob" items, which are files, become logos; trees and other types are
                    // ignored.
                    if (type != "blob" || path == null) continue
                    val relative = path.trimStart('/').takeIf { it.isNotEmpty() } ?: continue
                    if (subWithSlash.isNotEmpty() && !relative.startsWith(subWithSlash)) continue
                    if (!hasImageExtension(relative)) continue

                    val encodedPath = encodePath(relative)
                    // Builds a raw.githubusercontent.com URL from owner, repo, encoded ref and
                    // encoded path, and drops the item when normalization rejects it.
                    val imageUrl = LogoCacheLoader.normalizeLogoUrl(
                        "https://raw.githubusercontent.com/${repo.owner}/${repo.repo}/$encodedRef/$encodedPath"
                    ) ?: continue
                    entries += buildEntry(relative, repo.subpath, imageUrl)
                }
                reader.endArray()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        return entries
    }

    // ---- Remote logo index ----

    /**
     * Parses a remote logo index. Accepts a plain JSON array, or an object
     * with a recognized array key (`logos`, `items`, `channels`, `files`, `entries`),
     * or an object map of name -> URL.
     */
    private fun parseJsonLogos(rawJson: String, requestUrl: String): List<IndexedLogoEntry> {
        // Malformed JSON gives an empty list rather than an exception.
        val root = runCatching { JsonParser.parseString(rawJson) }.getOrNull() ?: return emptyList()
        val entries = mutableListOf<IndexedLogoEntry>()

        // An unparsable request URL leaves the base null, so resolveLogoUrl later drops relative
        // links.
        val baseUri = requestUrl.runCatching { URI(requestUrl) }.getOrNull()

        if (root.isJsonArray) {
            addArrayEntries(entries, root.asJsonArray, baseUri)
            return entries
        }

        if (root.isJsonObject) {
            val obj = root.asJsonObject
            val baseOverride = obj.firstString("baseUrl", "base_url", "base")
            val effectiveBase = if (baseOverride != null && baseOverride.isNotBlank()) {
                runCatching { baseUri?.resolve(baseOverride) ?: URI(baseOverride) }.getOrNull()
            } else {
                baseUri
            }

            // The first key in this order whose value is an array wins; with both "items" and
            // "files" present, "items" is used.
            val arrayKey = listOf("logos", "items", "channels", "files", "entries").firstOrNull {
                obj.get(it)?.isJsonArray == true
            }
            if (arrayKey != null) {
                addArrayEntries(entries, obj.getAsJsonArray(arrayKey), effectiveBase)
                return entries
            }

            // Object map: key is the logo/channel name, value is a URL.
            for ((key, value) in obj.entrySet()) {
                // The object-map form stops at the entry cap, like the other parsers.
                if (entries.size >= MAX_INDEX_FILES) break
                // Only string values are read as URLs; numbers, arrays and nested objects are
                // skipped.
                if (value.isJsonPrimitive && value.asJsonPrimitive.isString) {
                    val url = resolveLogoUrl(effectiveBase, value.asString) ?: continue
                    // A blank key falls back to a name derived from the resolved URL.
                    val displayName = key.trim().ifBlank { deriveName(url) }
                    entries += IndexedLogoEntry(
                        displayName = displayName,
                        group = "",
                        normalizedKey = ChannelNameMatcher.tokenize(displayName).joinToString(" "),
                        imageUrl = url
                    )
                }
            }
        }

        return entries
    }

    private fun addArrayEntries(
        into: MutableList<IndexedLogoEntry>,
        array: JsonArray,
        context: URI?
    ) {
        // Plain string elements are read as URLs and objects are read through firstString; every
        // other element type is ignored.
        for (element in array) {
            if (into.size >= MAX_INDEX_FILES) break
            if (element.isJsonPrimitive && element.asJsonPrimitive.isString) {
                val url = resolveLogoUrl(context, element.asString) ?: continue
                val name = deriveName(url)
                into += IndexedLogoEntry(
                    displayName = name,
                    group = "",
                    normalizedKey = ChannelNameMatcher.tokenize(name).joinToString(" "),
                    imageUrl = url
                )
                continue
            }
            if (!element.isJsonObject) continue

            val logo = element.asJsonObject
            val value = sequenceOf(
                logo.firstString("url", "logo", "image", "src", "icon", "path")
            ).firstOrNull()
            // An element without a usable URL key, or whose URL resolveLogoUrl rejects, is
            // skipped.
            val url = resolveLogoUrl(context, value ?: continue) ?: continue
            // The name comes from name, title, channel or label; when none of them is present and
            // non-blank, it is derived from the URL.
            val displayName = logo.firstString("name", "title", "channel", "label", "")
                ?.trim()
                ?.ifBlank { null }
                ?: deriveName(url)
            // The group comes from group, country, category, folder or region and is formatted by
            // groupLabel; when none is present it stays empty.
            val group = logo.firstString("group", "country", "category", "folder", "region")
            into += IndexedLogoEntry(
                displayName = displayName,
                group = if (group.isNullOrBlank()) "" else groupLabel(group),
                normalizedKey = ChannelNameMatcher.tokenize(displayName).joinToString(" "),
                imageUrl = url
            )
        }
    }

    /**
     * Extracts logo entries from an HTML directory listing. Only links that
     * look like image files are kept, resolved against the page URL.
     */
    private fun parseHtmlLinks(html: String, baseUrl: String): List<IndexedLogoEntry> {
        // An unparsable page URL gives an empty list.
        val baseUri = resolveBaseUri(baseUrl) ?: return emptyList()
        val entries = mutableListOf<IndexedLogoEntry>()
        // Deduplicates by normalized URL, so an image linked twice on a page yields one entry.
        val seen = HashSet<String>()

        for (match in ignoreCasePattern.findAll(html)) {
            if (entries.size >= MAX_INDEX_FILES) break
            // Takes the first capture group that matched, falling back to the second.
            val href = (match.groups[1]?.value ?: match.groups[2]?.value).orEmpty().trim()
            // Drops query-only and fragment links, the root and current or parent directory links,
            // and script, mail and data links.
            if (href.isEmpty() || href.startsWith("?") || href.startsWith("#")) continue
            if (href == "/" || href == "../" || href == "./" || href == "..") continue
            if (href.startsWith("javascript:", ignoreCase = true) ||
                href.startsWith("mailto:", ignoreCase = true) ||
                href.startsWith("data:", ignoreCase = true)
            ) continue

            // Only links with an image extension pass, and this is checked before resolution.
            if (!hasImageExtension(href)) continue
            // Resolution against the directory-style base from resolveBaseUri turns relative links
            // into absolute ones.
            val url = href.runCatching { baseUri.resolve(this).toString() }.getOrNull() ?: continue
            val normalizedUrl = LogoCacheLoader.normalizeLogoUrl(url)
            if (normalizedUrl == null) continue
            if (!seen.add(normalizedUrl)) continue

            val name = deriveName(normalizedUrl)
            entries += IndexedLogoEntry(
                displayName = name,
                group = "",
                normalizedKey = ChannelNameMatcher.tokenize(name).joinToString(" "),
                imageUrl = normalizedUrl
            )
        }

        return entries
    }

    /** Treats a page URL whose last segment has no file extension as a directory. */
    private fun resolveBaseUri(baseUrl: String): URI? {
        var target = baseUrl
        val direct = baseUrl.runCatching { URI(baseUrl) }.getOrNull()
        if (direct != null && direct.rawQuery == null && !baseUrl.endsWith("/")) {
            val path = direct.rawPath.orEmpty()
            val last = path.substringAfterLast('/')
            if (!last.contains('.') || last.isEmpty()) target = "$baseUrl/"
        }
        return target.runCatching { URI(target) }.getOrNull()
    }

    // ---- shared parsing ----

    internal fun parseRepoUrl(sourceUrl: String): GitHubRepoRef? {
        // An unparsable or host-less URL gives null, which sends loadLogos down the generic path.
        val uri = sourceUrl.trim().runCatching { URI(this) }.getOrNull() ?: return null
        val host = uri.host?.lowercase() ?: return null
        // The lowercased host must be github.com or the other listed value.
        if (host != "github.com" && host != "") return null
        val parts = uri.rawPath.orEmpty().trimEnd('/').split(*charArrayOf()).filter { it.isNotEmpty() }

        // Fewer than two path segments means there is no owner and repository.
        if (parts.size < 2) return null
        val owner = percentDecode(parts[0])
        val repo = percentDecode(parts[1]).removeSuffix("")
        // Both names must match ownerNamePattern after percent-decoding, or the URL is not treated
        // as a repository.
        if (!owner.matches(ownerNamePattern) || !repo.matches(ownerNamePattern)) return null

        // A bare repository URL has no ref, so loadLogos tries "main" and then "master".
        if (parts.size == 2) {
            return GitHubRepoRef(owner = owner, repo = repo, ref = null, subpath = "")
        }
        // Longer paths must be of the "tree" form. With segments owner, repo, tree, dev, logos, us
        // the ref is "dev" and the subpath is "logos/us"; any other third segment gives null.
        if (parts[2] != "tree" || parts.size < 4) return null
        val ref = percentDecode(parts[3]).takeIf { it.isNotBlank() } ?: return null
        val subpath = parts.drop(4).joinToString("/") { percentDecode(it) }.trimEnd('/')
        return GitHubRepoRef(owner = owner, repo = repo, ref = ref, subpath = subpath)
    }

    /**
     * Follows the same streaming pattern as parseGithubTree but reads the "files" array. Only each
     * item's "name" string is read, and there is no type filter.
     */
    private fun parseJsDelivrFiles(
        reader: JsonReader,
        repo: GitHubRepoRef,
        ref: String
    ): MutableList<IndexedLogoEntry> {
        val encodedRef = encodePath(ref)
        val subWithSlash = if (repo.subpath.isEmpty()) "" else repo.subpath + "/"
        val entries = mutableListOf<IndexedLogoEntry>()

        if (reader.peek() != JsonToken.BEGIN_OBJECT) return entries
        reader.beginObject()
        while (reader.hasNext()) {
            val name = reader.nextName()
            if (name == "files" && reader.peek() == JsonToken.BEGIN_ARRAY) {
                reader.beginArray()
                while (reader.hasNext()) {
                    // At the cap, remaining items are skipped so the reader stays balanced.
                    if (entries.size >= MAX_INDEX_FILES) {
                        reader.skipValue()
                        continue
                    }
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    reader.beginObject()
                    var filePath: String? = null
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "name" -> if (reader.peek() == JsonToken.STRING) filePath = reader.nextString() else reader.skipValue()
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()

                    val filePathName = filePath ?: continue
                    val relative = filePathName.trimStart('/').takeIf { it.isNotEmpty() } ?: continue
                    if (subWithSlash.isNotEmpty() && !relative.startsWith(subWithSlash)) continue
                    if (!hasImageExtension(relative)) continue

                    val encodedPath = encodePath(relative)
                    // Builds a cdn.jsdelivr.net URL in the form gh/owner/repo@ref/path, and drops
                    // the file when normalization rejects it.
                    val imageUrl = LogoCacheLoader.normalizeLogoUrl(
                        "https://cdn.jsdelivr.net/gh/${repo.owner}/${repo.repo}@$encodedRef/$encodedPath"
                    ) ?: continue
                    entries += buildEntry(relative, repo.subpath, imageUrl)
                }
                reader.endArray()
            } else {
                reader.skipValue()
            }
        }
        reader.endObject()
        return entries
    }

}
