package tv.mitalin.iptv.data

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.view.KeyEvent
import com.google.gson.JsonArray
import java.io.File
import java.net.URI
import java.text.SimpleDateFormat
import java.time.OffsetDateTime
import java.util.Locale
import tv.mitalin.iptv.data.model.Channel

/**
 * Process-wide parental unlock state and the small shared helpers that settings, guide, search
 * and sync code call.
 *
 * The unlock fields hold SystemClock.elapsedRealtime deadlines, so they are lost with the process
 * and never survive a reboot.
 */
object IptvSettings {

    /** Subtitle text colours offered by the quick picker: white, yellow, cyan, green. */
    @JvmField
    val SUBTITLE_COLORS = intArrayOf(Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN)

    /**
     * Content unlock: until this elapsedRealtime, items whose rating is unknown open under an
     * "unrated = pin" policy. Set ten minutes ahead after a PIN check; 0 closes it.
     */
    @JvmStatic @Volatile
    var lastRefreshMillis: Long = 0L

    /** Settings unlock: until this elapsedRealtime, PIN-gated settings pages open without asking. */
    @JvmStatic @Volatile
    var lastWriteMillis: Long = 0L

    /** The settings unlock deadline under the names the settings screens read it by. */
    @JvmStatic
    var unlockedUntil: Long
        get() = lastWriteMillis
        set(value) { lastWriteMillis = value }

    @JvmStatic
    var settingsUnlockUntil: Long
        get() = lastWriteMillis
        set(value) { lastWriteMillis = value }

    @JvmStatic
    var settingsUnlockedUntil: Long
        get() = lastWriteMillis
        set(value) { lastWriteMillis = value }

    /** Parental grant the account server returned for the last PIN check; sent as X-Parental-Grant. */
    @JvmStatic @Volatile
    var lastErrorMessage: String? = null

    /** The server grant under the name the PIN change and grant checks store it by. */
    @JvmStatic
    var serverGrant: String?
        get() = lastErrorMessage
        set(value) { lastErrorMessage = value }

    /** The profile the current unlock was granted for. */
    @JvmStatic @Volatile
    var lastSourceTag: String? = null

    /** The playlist a remote-control request last selected. */
    @JvmStatic @Volatile
    var currentPlaylistId: Long = 0L

    /** Lower-case letters and digits, every other run of characters one space, trimmed. */
    @JvmStatic
    fun normalizeName(name: String): String =
        name.lowercase(Locale.ROOT)
            .replace("&", " and ")
            .replace(Regex("[^\\p{L}\\p{Nd}]+"), " ")
            .trim()

    /** Re-arms one exact alarm per stored reminder that has not started yet. */
    @JvmStatic
    fun rescheduleReminders(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val prefs = ReminderPrefs(appContext).prefs
        val leadMillis = prefs.getInt("reminder_lead_minutes", 5).coerceIn(0, 60) * 60_000L
        val timeoutMs = prefs.getInt("reminder_popup_timeout_seconds", 30).coerceIn(5, 300) * 1000L
        val action = prefs.getInt("reminder_default_action", 0).coerceIn(0, 2)
        // "Wake from sleep for reminders": a waking alarm, else one that waits for the device to wake.
        val type = if (prefs.getBoolean("reminder_wake_from_sleep", false)) AlarmManager.RTC_WAKEUP else AlarmManager.RTC
        val now = System.currentTimeMillis()
        for (reminder in ReminderStore(appContext).getReminders()) {
            val startMillis = reminder.startUnix * 1000L
            if (startMillis <= now) continue
            val intent = Intent(appContext, ReminderReceiver::class.java)
                .setAction("tv.mitalin.iptv.REMIND")
                .putExtra("extra_reminder_title", reminder.title)
                .putExtra("extra_reminder_channel", reminder.channelName)
                .putExtra("extra_reminder_timeout_ms", timeoutMs)
                .putExtra("extra_reminder_action", action)
                .putExtra("extra_reminder_id", reminder.id)
            // The request code is the reminder id as Int, the same code the clear-all action
            // cancels with.
            val pending = PendingIntent.getBroadcast(
                appContext, reminder.id.toInt(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val triggerAt = maxOf(now, startMillis - leadMillis)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
                alarmManager.setExactAndAllowWhileIdle(type, triggerAt, pending)
            } else {
                alarmManager.setAndAllowWhileIdle(type, triggerAt, pending)
            }
        }
    }

    /** Snaps an interval in hours to the nearest supported guide update interval. */
    @JvmStatic
    fun nearestUpdateInterval(hours: Int): Int =
        PlaylistSettingsStore.updateIntervalOptions.minByOrNull { kotlin.math.abs(it - hours) } ?: 24

    /** Label of a remote-control action id; an unknown id is shown as it is. */
    @JvmStatic
    fun actionLabel(action: String): String = RemoteKeyMapper.actionLabels[action] ?: action

    /** Label of a remote button name, e.g. "ch_up" gives "Ch up" and "custom_183" "Prog red". */
    @JvmStatic
    fun buttonLabel(button: String, longPress: Boolean): String {
        val base = when {
            button == "ok" -> "OK"
            button.startsWith("custom_") -> button.removePrefix("custom_").toIntOrNull()
                ?.let { KeyEvent.keyCodeToString(it).removePrefix("KEYCODE_") }
                ?.lowercase(Locale.ROOT)?.replace('_', ' ')
                ?.replaceFirstChar { it.titlecase(Locale.ROOT) }
                ?: button
            else -> button.removeSuffix("_key").replace('_', ' ').replaceFirstChar { it.titlecase(Locale.ROOT) }
        }
        return if (longPress) "$base (long press)" else base
    }

    /** The button label under the name the custom-button confirmation uses. */
    @JvmStatic
    fun keyDisplayName(button: String, longPress: Boolean): String = buttonLabel(button, longPress)

    /**
     * Parses a UTC offset typed as h:mm, h or ±hh:mm (e.g. "-5:30", "+2", "0") into minutes.
     * Returns null outside -24:00..24:00 or for anything else.
     */
    @JvmStatic
    fun parseUtcOffsetMinutes(text: String): Int? {
        val match = Regex("^\\s*(?:UTC|GMT)?\\s*([+-]?)(\\d{1,2})(?::([0-5]\\d))?\\s*$", RegexOption.IGNORE_CASE)
            .matchEntire(text) ?: return null
        val hours = match.groupValues[2].toInt()
        val minutes = match.groupValues[3].toIntOrNull() ?: 0
        val total = hours * 60 + minutes
        if (total > 24 * 60) return null
        return if (match.groupValues[1] == "-") -total else total
    }

    /** The stored external logo sources; entries without an id or URL are skipped. */
    @JvmStatic
    fun parseExternalLogoSources(array: JsonArray): List<ExternalLogoSource> =
        array.mapNotNull { element ->
            val item = element.takeIf { it.isJsonObject }?.asJsonObject ?: return@mapNotNull null
            val id = item.get("id")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            val url = item.get("url")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            if (id.isEmpty() || url.isEmpty()) return@mapNotNull null
            val name = item.get("name")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
            ExternalLogoSource(id, name.ifEmpty { url }, url)
        }

    /** The external logo sources under the name the logo picker reads them by. */
    @JvmStatic
    fun externalLogoSources(array: JsonArray): List<ExternalLogoSource> = parseExternalLogoSources(array)

    /**
     * Custom logos saved for these channels (files custom_logos/{playlistId}_{streamId}_*.png),
     * keyed by channel name; the newest file wins.
     */
    @JvmStatic
    fun resolveLogoFolders(context: Context, channels: List<Channel>): Map<String, String> {
        val files = File(context.filesDir, "custom_logos").listFiles()?.takeIf { it.isNotEmpty() }
            ?: return emptyMap()
        val result = LinkedHashMap<String, String>()
        for (channel in channels) {
            val prefix = "${channel.playlistId}_${channel.streamId}_"
            files.filter { it.name.startsWith(prefix) }
                .maxByOrNull { it.lastModified() }
                ?.let { result[channel.name] = android.net.Uri.fromFile(it).toString() }
        }
        return result
    }

    /**
     * Age a content rating stands for: "G", "U", "TV-Y" give 0, "PG" 8, "PG-13" 13, "15" 15,
     * "R", "TV-MA" 18; a number with or without "+" is taken as it is. Unknown ratings give null.
     */
    @JvmStatic
    fun ratingToAge(rating: String?): Int? {
        val value = rating?.trim()?.uppercase(Locale.ROOT)?.removePrefix("RATED ")?.removePrefix("FSK ")
            ?.takeIf { it.isNotEmpty() } ?: return null
        return when (value) {
            "G", "U", "E", "ALL", "TV-Y", "TV-G", "AL" -> 0
            "TV-Y7", "TV-Y7-FV" -> 7
            "PG", "TV-PG" -> 8
            "PG-13", "12A" -> 13
            "TV-14" -> 14
            "M", "MA15+" -> 15
            "R", "NC-17", "TV-MA", "X", "R18", "R18+" -> 18
            else -> Regex("^(\\d{1,2})\\+?$").matchEntire(value)?.groupValues?.get(1)?.toInt()
        }
    }

    /** Channel numbers mapped to their tvg ids; channels without a number or id are skipped. */
    @JvmStatic
    fun mapChannelNumbersToTvgIds(channels: List<Channel>): Map<Int, String> {
        val result = LinkedHashMap<Int, String>()
        for (channel in channels) {
            val tvgId = channel.tvgId?.trim()?.takeIf { it.isNotEmpty() } ?: continue
            if (channel.num > 0) result.putIfAbsent(channel.num, tvgId)
        }
        return result
    }

    /** Key of a channel in per-channel maps: "playlistId:streamId", or the stream id alone. */
    @JvmStatic
    fun channelKey(channel: Channel, withPlaylist: Boolean): String =
        if (withPlaylist) formatKey(channel.streamId, channel.playlistId) else channel.streamId.toString()

    /** Name key under which channels of several sources meet; null for a name with no letters or digits. */
    @JvmStatic
    fun toLogoEntry(channel: Channel): String? = normalizeName(channel.name).takeIf { it.isNotEmpty() }

    /** Parses "playlistId:streamId" into (playlistId, streamId); null unless both are positive. */
    @JvmStatic
    fun parseKeyPair(raw: String): Pair<Long, Int>? {
        val playlistId = raw.substringBefore(':', "").trim().toLongOrNull() ?: return null
        val streamId = raw.substringAfter(':', "").trim().toIntOrNull() ?: return null
        if (playlistId <= 0L || streamId <= 0) return null
        return playlistId to streamId
    }

    /** "playlistId:streamId", the form [parseKeyPair] reads. */
    @JvmStatic
    fun formatKey(streamId: Int, playlistId: Long): String = "$playlistId:$streamId"

    @JvmStatic
    fun firstNonBlank(vararg values: String?): String? = values.firstOrNull { !it.isNullOrBlank() }

    /** "scheme://authority" of a URL, or null when it has none. */
    @JvmStatic
    fun extractOrigin(url: String): String? = runCatching {
        val uri = URI(url.trim())
        val scheme = uri.scheme ?: return@runCatching null
        val authority = uri.rawAuthority ?: return@runCatching null
        "$scheme://$authority"
    }.getOrNull()

    /**
     * The URL on its own host, then the same path and query on each backup host (a host given
     * without a scheme takes the URL's). One candidate per host.
     */
    @JvmStatic
    fun buildStreamCandidates(url: String, backupHosts: List<String>): List<Candidate> {
        val origin = extractOrigin(url) ?: return emptyList()
        val rest = url.trim().substring(origin.length)
        val scheme = origin.substringBefore("://")
        val candidates = ArrayList<Candidate>()
        candidates.add(Candidate(url, origin))
        for (raw in backupHosts) {
            val host = raw.trim().trimEnd('/')
            if (host.isEmpty()) continue
            val backupOrigin = extractOrigin(if ("://" in host) host else "$scheme://$host") ?: continue
            if (candidates.none { it.host.equals(backupOrigin, ignoreCase = true) }) {
                candidates.add(Candidate(backupOrigin + rest, backupOrigin))
            }
        }
        return candidates
    }

    /** True for the messages of a provider's connection limit (403, 509, 511 and the like). */
    @JvmStatic
    fun isConnectionLimitError(message: String?): Boolean {
        val msg = message?.lowercase(Locale.ROOT) ?: return false
        return "403" in msg || "509" in msg || "511" in msg ||
            "connection limit" in msg || "max connections" in msg || "too many" in msg
    }

    /** The stream a channel plays from: its URL without query or fragment; null when blank. */
    @JvmStatic
    fun resolveStreamSource(channel: Channel): String? =
        channel.streamUrl.substringBefore('#').substringBefore('?').trim().takeIf { it.isNotEmpty() }

    /**
     * True when the channel's archive is addressed in whole minutes: panel sources (type 0 and
     * portals, type 3) and channels without a catch-up URL template of their own.
     */
    @JvmStatic
    fun isCatchupDisabled(playlistType: Int, channel: Channel): Boolean =
        playlistType == 0 || playlistType == 3 || channel.catchupSource.isNullOrBlank()

    /** Drops the seconds from a unix time when [round] is true. */
    @JvmStatic
    fun roundDownToMinute(unixSeconds: Long, round: Boolean): Long =
        if (round) unixSeconds - Math.floorMod(unixSeconds, 60L) else unixSeconds

    /**
     * Milliseconds of an ISO-8601 time ("2025-01-31T20:00:00Z", with offset or fraction), an
     * XMLTV time ("20250131200000 +0000") or unix seconds/milliseconds; null when unparsable.
     */
    @JvmStatic
    fun parseEpgTimestamp(value: String): Long? {
        val text = value.trim()
        if (text.isEmpty()) return null
        text.toLongOrNull()?.let { return if (it < 100_000_000_000L) it * 1000L else it }
        runCatching { return OffsetDateTime.parse(text).toInstant().toEpochMilli() }
        runCatching { return java.time.Instant.parse(text).toEpochMilli() }
        val xmltv = Regex("^(\\d{14})\\s*([+-]\\d{4})?$").matchEntire(text) ?: return null
        return runCatching {
            SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US)
                .parse("${xmltv.groupValues[1]} ${xmltv.groupValues[2].ifEmpty { "+0000" }}")?.time
        }.getOrNull()
    }

    /**
     * Marks the library deletions kept from before accounts were scoped as belonging to this
     * account, the first time an account is seen.
     */
    @JvmStatic
    fun stampLegacyOwner(context: Context, email: String) {
        val normalized = email.trim().lowercase(Locale.ROOT).ifEmpty { return }
        val prefs = context.applicationContext.getSharedPreferences("mitalin_library_tombstones", Context.MODE_PRIVATE)
        if (!prefs.contains("legacy_owner")) {
            prefs.edit().putString("legacy_owner", SyncedEpgPlan.ownerKey(normalized)).commit()
        }
    }

    /** Marks the unscoped resume history as belonging to this account, the first time one is seen. */
    @JvmStatic
    fun stampResumeOwner(context: Context, email: String) {
        val normalized = email.trim().lowercase().ifEmpty { return }
        val prefs = context.applicationContext.getSharedPreferences("resume_sync_history", Context.MODE_PRIVATE)
        if (!prefs.contains("_scopeOwner")) {
            prefs.edit().putString("_scopeOwner", SyncedEpgPlan.hashShort(normalized)).commit()
        }
    }
}

/** [IptvSettings.parseEpgTimestamp] for a value that may be missing. */
fun String?.parseEpgTimestamp(): Long? = this?.let(IptvSettings::parseEpgTimestamp)
