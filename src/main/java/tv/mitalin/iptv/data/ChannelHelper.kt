package tv.mitalin.iptv.data

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Process
import com.google.gson.JsonObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import javax.crypto.SecretKey
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.multiview.MultiviewSourceId
import tv.mitalin.iptv.ui.multiview.MultiviewSources

/**
 * Shared helpers of the playlist sources: portal credentials and links, portal catalogue items and
 * resume references, channel logos and names, programme recordings and reminders, and the
 * diagnostic log exports.
 */
object ChannelHelper {

    /** Set once the process-wide start-up work has run. */
    @JvmField var initialized = false

    /** The settings-cache key, once loaded (see EncryptedAccountCache). */
    @Volatile @JvmField var cachedKey: SecretKey? = null

    private val sharedClient: OkHttpClient by lazy { OkHttpClient() }

    // Request headers of links handed out by a portal, by link.
    private val linkHeaders = ConcurrentHashMap<String, Pair<String, String>>()

    private val yearPattern = Regex("\\b(19\\d{2}|20\\d{2})\\b")

    @JvmStatic fun httpClient(): OkHttpClient = sharedClient

    @JvmStatic fun client(): OkHttpClient = sharedClient

    // ── Portal credentials ───────────────────────────────────────────────────

    /** "00-1a-79-aa-bb-cc" or "001a79aabbcc" → "00:1A:79:AA:BB:CC"; other text is only trimmed. */
    @JvmStatic
    fun normalizeMac(mac: String): String {
        val hex = mac.trim().uppercase(Locale.ROOT).filter { it in '0'..'9' || it in 'A'..'F' }
        if (hex.length != 12) return mac.trim().uppercase(Locale.ROOT)
        return hex.chunked(2).joinToString(":")
    }

    @JvmStatic fun normalizeMacAddress(mac: String): String = normalizeMac(mac)

    /** Adds http:// when no scheme is given and drops surrounding blanks. */
    @JvmStatic
    fun normalizeUrl(url: String): String {
        val trimmed = url.trim()
        return if (trimmed.contains("://")) trimmed else "http://$trimmed"
    }

    @JvmStatic fun normalizeServerUrl(url: String): String = normalizeUrl(url)

    @JvmStatic fun normalizeSerial(serial: String): String = serial.trim()

    /**
     * The password column of a portal playlist: the MAC address, then "|" and the serial number
     * when there is one.
     */
    @JvmStatic
    fun buildPassword(mac: String, serial: String): String =
        if (serial.isBlank()) mac else "$mac|${serial.trim()}"

    @JvmStatic fun derivePassword(mac: String, serial: String): String = buildPassword(mac, serial)

    /** Splits a portal password column into MAC address and serial number. */
    @JvmStatic
    fun parseMacAndSerial(value: String): Pair<String, String> =
        Pair(normalizeMac(value.substringBefore('|')), value.substringAfter('|', "").trim())

    // ── Portal links ─────────────────────────────────────────────────────────

    /** The address in a portal command: "ffmpeg http://x/1.ts" → "http://x/1.ts"; "" when none. */
    @JvmStatic
    fun resolveLink(cmd: String): String {
        val trimmed = cmd.trim()
        val candidate = if (trimmed.contains("://") && trimmed.substringBefore("://").contains(' ')) {
            trimmed.substringAfterLast(' ', trimmed)
        } else {
            trimmed
        }
        return candidate.takeIf { it.contains("://") }.orEmpty()
    }

    /** A link a player can open: a network scheme, a real host and no empty stream parameter. */
    @JvmStatic
    fun isPlayableLink(link: String): Boolean {
        if (link.isBlank()) return false
        val uri = runCatching { java.net.URI(link.trim()) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme !in setOf("http", "https", "rtmp", "rtsp", "udp", "rtp")) return false
        val host = uri.host ?: return false
        if (host.equals("localhost", true)) return false
        return !link.contains("stream=&") && !link.endsWith("stream=")
    }

    /** Remembers the portal and cookie a link was handed out with, for [buildRequestHeaders]. */
    @JvmStatic
    fun cacheLink(link: String, portal: String, cookie: String) {
        linkHeaders[link] = Pair(portal, cookie)
    }

    @JvmStatic
    fun buildRequestHeaders(userAgent: String, url: String, includeUserAgent: Boolean): Map<String, String> {
        val (portal, cookie) = linkHeaders[url] ?: return emptyMap()
        val headers = LinkedHashMap<String, String>()
        if (includeUserAgent && userAgent.isNotBlank()) headers["User-Agent"] = userAgent
        headers["Referer"] = portal
        headers["Cookie"] = cookie
        return headers
    }

    @JvmStatic
    fun createApiClient(context: Context, playlist: PlaylistEntity): ApiClient =
        ApiClient(playlist.serverUrl, SecureStringStore.decrypt(context, playlist.password))

    @JvmStatic fun apiFor(context: Context, playlist: PlaylistEntity): ApiClient = createApiClient(context, playlist)

    @JvmStatic fun resolveClient(context: Context, playlist: PlaylistEntity): ApiClient = createApiClient(context, playlist)

    // ── Portal catalogue items ───────────────────────────────────────────────

    @JvmStatic
    fun parseStalkerItem(json: String?): CatalogItem? {
        if (json.isNullOrBlank()) return null
        return runCatching { ContentRepository.gson.fromJson(json, CatalogItem::class.java) }.getOrNull()
    }

    @JvmStatic fun stalkerItemToJson(item: CatalogItem): String = ContentRepository.gson.toJson(item)

    @JvmStatic fun toJson(item: CatalogItem): String = stalkerItemToJson(item)

    /** The numeric part of a portal id ("123:4" → 123); other ids get a stable positive number. */
    @JvmStatic
    fun parseItemId(id: String): Int =
        id.substringBefore(':').trim().toIntOrNull() ?: (id.hashCode() and Int.MAX_VALUE)

    @JvmStatic fun parseIntId(id: String): Int = parseItemId(id)

    @JvmStatic
    fun parseYearValue(year: String?): Int? =
        year?.let { yearPattern.find(it)?.value?.toIntOrNull() }

    @JvmStatic fun normalizeKey(id: String): String = id.trim().lowercase(Locale.ROOT)

    @JvmStatic
    fun toMetaPreview(item: CatalogItem, isSeries: Boolean): MetaPreview = MetaPreview(
        id = item.id,
        type = if (isSeries) "series" else "movie",
        name = item.name,
        poster = item.posterUrl,
        description = item.description,
        releaseInfo = item.year,
        imdbRating = item.rating,
        genres = item.genres?.split(',', '/')?.map { it.trim() }?.filter { it.isNotEmpty() },
        cast = item.actors?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
        director = item.director?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() },
        runtime = item.runtimeMinutes.takeIf { it > 0 }?.let { "$it min" },
        classification = item.classification,
    )

    @JvmStatic
    fun toVodStream(item: CatalogItem): VodStream = VodStream(
        vodId = parseItemId(item.id),
        name = item.name,
        posterUrl = item.posterUrl,
        categoryId = item.category.orEmpty(),
        containerExtension = "",
        tmdbId = item.tmdbId,
        rating = item.rating,
        year = parseYearValue(item.year),
        genre = item.genres,
        cast = item.actors,
        director = item.director,
        synopsis = item.description,
        runtimeSecs = item.runtimeMinutes * 60,
        classification = item.classification,
    )

    @JvmStatic
    fun toSeriesItem(item: CatalogItem): SeriesItem = SeriesItem(
        seriesId = parseItemId(item.id),
        name = item.name,
        posterUrl = item.posterUrl,
        categoryId = item.category.orEmpty(),
        plot = item.description.orEmpty(),
        tmdbId = item.tmdbId,
        rating = item.rating,
        genre = item.genres,
        cast = item.actors,
        director = item.director,
        year = parseYearValue(item.year),
        runtime = item.runtimeMinutes,
        classification = item.classification,
    )

    // Portal items opened from a library or a detail page, by "playlist:series flag:numeric id".
    private fun sources(context: Context) =
        context.applicationContext.getSharedPreferences("stalker_sources", Context.MODE_PRIVATE)

    /** Remembers a portal item and its module, so its detail page can be opened again. */
    @JvmStatic
    fun rememberSource(context: Context, profileId: Long, isVod: Boolean, credentials: CatalogItem, module: String) {
        val entry = JsonObject().apply {
            add("item", ContentRepository.gson.toJsonTree(credentials))
            addProperty("module", module)
        }
        sources(context).edit().putString("$profileId:$isVod:${parseItemId(credentials.id)}", entry.toString()).apply()
    }

    @JvmStatic
    fun recordLibraryEntry(context: Context, session: CatalogItem, contentId: Long, syncRemote: Boolean, moduleSlug: String) =
        rememberSource(context, contentId, moduleSlug == "series", session, moduleSlug)

    /** A remembered portal item with its module. */
    @JvmStatic
    fun findStalkerSource(itemId: Int, playlistId: Long, context: Context, isSeries: Boolean): Pair<CatalogItem, String>? {
        val json = sources(context).getString("$playlistId:$isSeries:$itemId", null) ?: return null
        return runCatching {
            val entry = com.google.gson.JsonParser.parseString(json).asJsonObject
            val item = ContentRepository.gson.fromJson(entry.get("item"), CatalogItem::class.java)
            Pair(item, entry.get("module")?.asString ?: if (isSeries) "series" else "vod")
        }.getOrNull()
    }

    @JvmStatic
    fun loadStalkerSeries(seriesId: Int, playlistId: Long, context: Context, isSeries: Boolean): Pair<CatalogItem, String>? =
        findStalkerSource(seriesId, playlistId, context, isSeries)

    // ── Resume references of portal titles ───────────────────────────────────

    /** "playlist:show:season:item", the key part of "vod_stalker_…" and "series_stalker_…" ids. */
    @JvmStatic
    fun buildStalkerKey(playlistId: Long, show: String?, season: String?, itemId: String): String =
        "$playlistId:${show.orEmpty()}:${season.orEmpty()}:$itemId"

    @JvmStatic fun buildStalkerStreamId(playlistId: Long, show: String?, season: String?, itemId: String): String =
        buildStalkerKey(playlistId, show, season, itemId)

    @JvmStatic fun stalkerContentId(playlistId: Long, show: String?, season: String?, itemId: String): String =
        buildStalkerKey(playlistId, show, season, itemId)

    @JvmStatic fun buildResumeKey(playlistId: Long, show: String?, season: String?, itemId: String): String =
        buildStalkerKey(playlistId, show, season, itemId)

    private fun resumeReferences(context: Context) =
        context.applicationContext.getSharedPreferences("stalker_resume", Context.MODE_PRIVATE)

    @JvmStatic
    fun saveResumeReference(context: Context, key: String, reference: ResumeReference) {
        resumeReferences(context).edit().putString(key, ContentRepository.gson.toJson(reference)).apply()
    }

    @JvmStatic
    fun findResumeReference(context: Context, key: String): ResumeReference? {
        val json = resumeReferences(context).getString(key, null) ?: return null
        return runCatching { ContentRepository.gson.fromJson(json, ResumeReference::class.java) }.getOrNull()
    }

    @JvmStatic fun resumeReferenceFor(context: Context, key: String): ResumeReference? = findResumeReference(context, key)

    @JvmStatic fun findStalkerResume(context: Context, key: String): ResumeReference? = findResumeReference(context, key)

    @JvmStatic fun findByContentId(context: Context, contentId: String): ResumeReference? = findResumeReference(context, contentId)

    @JvmStatic fun findContent(context: Context, contentId: String): ResumeReference? = findResumeReference(context, contentId)

    // ── Channel logos and names ──────────────────────────────────────────────

    /** A remote logo address as stored: trimmed http(s) URL, else null. */
    @JvmStatic
    fun UriHelper(url: String): String? =
        url.trim().takeIf { it.startsWith("http://", true) || it.startsWith("https://", true) }

    /** True when [path] is an http(s) logo address or a file inside [filesDir] (saved logos). */
    @JvmStatic
    fun checkCast(path: String, filesDir: String): Boolean {
        if (path.isBlank()) return false
        if (UriHelper(path) != null) return true
        val file = runCatching { File(path).canonicalFile }.getOrNull() ?: return false
        val root = runCatching { File(filesDir).canonicalFile }.getOrNull() ?: return false
        return file.path.startsWith(root.path + File.separator) && file.isFile
    }

    @JvmStatic fun isValidLogo(path: String, filesDir: String): Boolean = checkCast(path, filesDir)

    /** [path] when it is an http(s) logo address or names a non-empty local logo file, else null. */
    @JvmStatic
    fun validLogoOrNull(path: String): String? =
        path.takeIf { UriHelper(it) != null || File(it).let { file -> file.isFile && file.length() > 0 } }

    /** Deletes a replaced custom logo file, when it lies in the app's files. */
    @JvmStatic
    fun showIndicator(context: Context, path: String) {
        if (UriHelper(path) == null && checkCast(path, context.filesDir.absolutePath)) File(path).delete()
    }

    @JvmStatic
    fun deleteFile(context: Context, path: String) = showIndicator(context, path)

    /** The custom logo of a channel when one is saved, else its own logo. */
    @JvmStatic
    fun resolveLogoUrl(context: Context, channel: Channel): String? =
        PlaylistRefreshStore(context).getLocalLogo(channel.streamId, channel.playlistId) ?: channel.preferredLogoUrl

    @JvmStatic fun logoUrl(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun logoUrlFor(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun channelLogoUrl(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun resolveChannelLogo(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun channelUrl(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun recordingsDirFor(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    @JvmStatic fun buildExtraHeaders(context: Context, channel: Channel): String? = resolveLogoUrl(context, channel)

    /** The name the user gave the channel, else its own. */
    @JvmStatic
    fun displayName(context: Context, channel: Channel): String =
        ChannelNameStore(context).getName(channel.playlistId, channel.streamId, channel.name)

    /** The name of the channel's group in its playlist, else its source label. */
    @JvmStatic
    fun channelSubtitle(context: Context, channel: Channel): String =
        CatalogueCache(context).getCategories(channel.playlistId)
            ?.firstOrNull { it.categoryId == channel.categoryId }?.categoryName
            ?: channel.sourceLabel

    /** The id of the category [raw] names, by id first, then by name (both lower-cased). */
    @JvmStatic
    fun resolveGroupId(raw: String, byIdLower: Map<String, Category>, byNameLower: Map<String, Category>): String? {
        val key = raw.trim().lowercase()
        if (key.isEmpty()) return null
        return (byIdLower[key] ?: byNameLower[key])?.categoryId
    }

    @JvmStatic
    fun resolveGroupKey(raw: String, byIdLower: Map<String, Category>, byNameLower: Map<String, Category>): String? =
        resolveGroupId(raw, byIdLower, byNameLower)

    /** The same channel in the other permitted playlists, best first. */
    @JvmStatic
    suspend fun findDuplicateSources(context: Context, sources: MultiviewSources, primary: Channel): List<MultiviewSourceId> {
        val playlists = sources.playlists()
        val cache = ChannelCache.getInstance(context)
        val all = ArrayList<Channel>()
        for (playlist in playlists) all.addAll(cache.getChannels(playlist))
        val labels = playlists.associate { it.id to it.label }
        return ChannelNameNormalizer.findMatchingChannels(
            primary.name, primary.playlistId, primary.streamId, primary.tvgId, all, labels, 10,
        ).filter { !it.isCurrent }.map { MultiviewSourceId(it.channel.playlistId, it.channel.streamId) }
    }

    @JvmStatic
    suspend fun findAlternativeSources(context: Context, sources: MultiviewSources, primary: Channel): List<MultiviewSourceId> =
        findDuplicateSources(context, sources, primary)

    // ── Recordings and reminders ─────────────────────────────────────────────

    /** The scheduled recording of this programme on this channel, if any. */
    @JvmStatic
    fun createProgrammeRecording(context: Context, channel: Channel, programme: EpgTimelineProgramme): ScheduledRecording? =
        RecordingStore(context).findScheduledFor(channel.streamId, channel.playlistId)
            .firstOrNull { it.matchesProgramme(programme.title, programme.startUnix) }

    /** The series recording of this channel with this title, if any. */
    @JvmStatic
    fun findSeriesRecording(context: Context, channel: Channel, title: String): SeriesRecording? =
        RecordingStore(context).getSeriesRecordings().firstOrNull {
            it.playlistId == channel.playlistId && it.streamId == channel.streamId && it.title.equals(title, ignoreCase = true)
        }

    @JvmStatic
    fun findExistingRecording(context: Context, channel: Channel, title: String): SeriesRecording? =
        findSeriesRecording(context, channel, title)

    @JvmStatic
    fun saveSeriesRecording(context: Context, recording: SeriesRecording) {
        RecordingStore(context).addSeriesRecording(recording)
    }

    /**
     * Schedules a recording of [programme], from its start to its end plus the post-roll, and
     * returns the message to show.
     */
    @JvmStatic
    fun scheduleRecordingFor(context: Context, channel: Channel, programme: EpgTimelineProgramme, seriesId: Long): Int {
        val now = System.currentTimeMillis() / 1000L
        if (programme.endUnix <= now) return R.string.programme_already_ended
        if (createProgrammeRecording(context, channel, programme) != null) return R.string.recording_already_scheduled
        val store = RecordingStore(context)
        val recording = ScheduledRecording(
            id = RecordingScheduler.nextRecordingId(),
            channelName = displayName(context, channel),
            title = programme.title,
            startUnix = maxOf(programme.startUnix, now),
            stopUnix = programme.endUnix + store.getPostRollMinutes() * 60L,
            playlistId = channel.playlistId,
            streamId = channel.streamId,
            programmeStartUnix = programme.startUnix,
            seriesId = seriesId,
            streamUrl = channel.streamUrl,
            userAgent = PlaylistSettingsStore(context).getSettings(channel.playlistId).userAgent,
            programmeEndUnix = programme.endUnix,
        )
        store.addScheduled(recording)
        RecordingScheduler.scheduleRecording(context, recording)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !context.getSystemService(android.app.AlarmManager::class.java).canScheduleExactAlarms()
        ) return R.string.recording_scheduled_permission_required
        return R.string.recording_scheduled
    }

    @JvmStatic
    suspend fun scheduleRecording(context: Context, channel: Channel, programme: EpgTimelineProgramme) {
        kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) { scheduleRecordingFor(context, channel, programme, 0L) }
    }

    @JvmStatic
    suspend fun prepareRecording(context: Context, channel: Channel, programme: EpgTimelineProgramme) =
        scheduleRecording(context, channel, programme)

    /** Sets a reminder for [programme] and arms its alarm; returns the message to show. */
    @JvmStatic
    fun scheduleProgramme(context: Context, channel: Channel, programme: EpgTimelineProgramme, seriesId: Long): Int {
        if (programme.startUnix <= System.currentTimeMillis() / 1000L) return R.string.programme_already_started
        val exists = ReminderStore(context).getReminders().any {
            it.playlistId == channel.playlistId && it.streamId == channel.streamId && it.startUnix == programme.startUnix
        }
        if (exists) return R.string.reminder_already_set
        addProgrammeReminder(context, channel, programme, seriesId)
        return R.string.schedule_set
    }

    @JvmStatic
    fun addProgrammeReminder(context: Context, channel: Channel, programme: EpgTimelineProgramme, seriesId: Long) {
        ReminderStore(context).addReminder(
            Reminder(
                id = RecordingScheduler.nextRecordingId(),
                playlistId = channel.playlistId,
                streamId = channel.streamId,
                channelName = displayName(context, channel),
                title = programme.title,
                startUnix = programme.startUnix,
            )
        )
        IptvSettings.rescheduleReminders(context)
    }

    // ── Downloads ────────────────────────────────────────────────────────────

    /** Starts a download (or, with [isRecording], a recording) of a stream; false when one runs. */
    @JvmStatic
    fun startDownload(
        context: Context,
        urlResolver: (suspend () -> String)? = null,
        url: String,
        title: String,
        contentName: String? = null,
        contentId: String,
        contentType: String,
        posterUrl: String? = null,
        description: String? = null,
        headers: Map<String, String>? = null,
        playlistId: Long = -1L,
        streamId: Int = 0,
        durationSeconds: Long = 0L,
        isRecording: Boolean = false,
    ): Boolean = RecordingService.startRecording(
        context, url, urlResolver, title, contentName, contentId, contentType,
        posterUrl = posterUrl,
        description = description,
        headers = headers,
        userAgent = headers?.get("User-Agent"),
        playlistId = playlistId,
        streamId = streamId,
        streamDurationSeconds = durationSeconds,
        isDownload = !isRecording,
    )

    @JvmStatic fun stopDownload(context: Context) = RecordingService.stopDownload(context)

    @JvmStatic fun stopRecording(context: Context) = RecordingService.stop(context)

    @JvmStatic fun clearPlayback(context: Context) = RecordingService.stop(context)

    // ── Diagnostics ──────────────────────────────────────────────────────────

    @JvmStatic
    fun hasDiagnosticLogs(context: Context): Boolean = DiagnosticLog.getLogFiles(context).any { it.length() > 0L }

    @JvmStatic fun hasStoredLogs(context: Context): Boolean = hasDiagnosticLogs(context)

    @JvmStatic fun readDiagnosticLog(context: Context, maxBytes: Int): String = DiagnosticLog.readRecentLogs(context, maxBytes)

    @JvmStatic fun collectLogs(context: Context, maxBytes: Int): String = DiagnosticLog.readRecentLogs(context, maxBytes)

    @JvmStatic fun clearDiagnosticLogs(context: Context) = DiagnosticLog.clearLogs(context)

    @JvmStatic
    fun showDiagnosticLogs(activity: tv.mitalin.iptv.ui.settings.SettingsHubActivity) = activity.showAbout("about:diag_view")

    @JvmStatic
    fun describeProcess(context: Context): String {
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
        return "pid=${Process.myPid()} version=${version ?: "?"} sdk=${Build.VERSION.SDK_INT} device=${Build.MANUFACTURER} ${Build.MODEL}"
    }

    /** A header describing app and device, then the recent log, within [maxChars]. */
    @JvmStatic
    fun buildDiagnosticReport(context: Context, maxChars: Int): String {
        val header = "Diagnostic report\n${describeProcess(context)}\ntime=${System.currentTimeMillis()}\n\n"
        val room = (maxChars - header.length).coerceAtLeast(0)
        return (header + DiagnosticLog.readRecentLogs(context, maxChars).takeLast(room)).take(maxChars)
    }

    @JvmStatic fun buildBackupJson(context: Context, maxChars: Int): String = buildDiagnosticReport(context, maxChars)

    @JvmStatic
    fun shareDiagnosticReport(activity: Activity) {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Diagnostic report")
            .putExtra(Intent.EXTRA_TEXT, buildDiagnosticReport(activity, 300000))
        activity.startActivity(Intent.createChooser(intent, null))
    }

    @JvmStatic
    fun buildLogPayload(subject: String, logs: String, deviceModel: String, appVersion: String, email: String?): String =
        JsonObject().apply {
            addProperty("subject", subject)
            addProperty("logs", logs)
            addProperty("deviceModel", deviceModel)
            addProperty("appVersion", appVersion)
            if (email != null) addProperty("email", email)
        }.toString()

    @JvmStatic
    fun logImportReport(context: Context, event: String, summary: String, details: String) {
        DiagnosticLog.log("backup", "$event: $summary\n$details", event)
    }

    @JvmStatic
    fun logImportFailure(context: Context, event: String, summary: String, details: String) =
        logImportReport(context, event, summary, details)

    /**
     * A locked backup header: the 0x01 magic and a big-endian PBKDF2 iteration count of 100000,
     * followed by salt and IV (37 bytes in all).
     */
    @JvmStatic
    fun isEncryptedEnvelope(bytes: ByteArray): Boolean {
        if (bytes.size < 37 || bytes[0] != 1.toByte()) return false
        val iterations = ((bytes[1].toInt() and 0xff) shl 24) or ((bytes[2].toInt() and 0xff) shl 16) or
            ((bytes[3].toInt() and 0xff) shl 8) or (bytes[4].toInt() and 0xff)
        return iterations == 100000
    }

    /** A JSON request body, gzip-compressed from 1 KiB on; the flag tells whether it is. */
    @JvmStatic
    fun prepareBody(json: String): Pair<RequestBody, Boolean> {
        val type = "application/json; charset=utf-8".toMediaType()
        val bytes = json.toByteArray(Charsets.UTF_8)
        if (bytes.size < 1024) return Pair(bytes.toRequestBody(type), false)
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { it.write(bytes) }
        return Pair(out.toByteArray().toRequestBody(type), true)
    }

    /**
     * The signed-in start of the home screen: true when the account service still accepts the
     * stored session, so the account's state is pulled next; null without a session.
     */
    suspend fun loadInitialChannels(context: Context): Boolean? {
        val session = AccountSessionStore(context).readSession() ?: return null
        return runCatching { AccountSyncManager.verifyToken(context, session.token) }.getOrDefault(false)
    }

    /** Opens the channel and catalogue caches ahead of first use. */
    @JvmStatic
    fun initializeCaches(context: Context) {
        ChannelCache.getInstance(context)
        CatalogueCache(context)
    }

    /** Logs why the previous runs of the app ended (Android 11 and later). */
    @JvmStatic
    fun scheduleBackgroundWork(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return
        val manager = context.getSystemService(android.app.ActivityManager::class.java) ?: return
        for (info in manager.getHistoricalProcessExitReasons(context.packageName, 0, 5)) {
            DiagnosticLog.log("process", 30, MappingFunction(27).invoke(info) as String, "process-exit")
        }
    }
}

/** The user agent to send: the given one, or the default when it is blank and [fallback] is set. */
fun resolveUserAgent(userAgent: String?, fallback: Boolean): String =
    userAgent?.trim()?.takeIf { it.isNotEmpty() } ?: if (fallback) DEFAULT_USER_AGENT else ""

/** Headers a player needs for [url]; empty unless it is a link handed out by a portal. */
fun buildRequestHeaders(userAgent: String, url: String, includeUserAgent: Boolean): Map<String, String> =
    ChannelHelper.buildRequestHeaders(userAgent, url, includeUserAgent)

private const val DEFAULT_USER_AGENT = "IPTVSmartersPro"
