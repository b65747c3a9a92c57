/*
 * Builds the short display strings shown for addon titles and binds them to text views. metaLine
 * and continueWatchingMetaLine each collect optional pieces (date or year, runtime, up to three
 * genres, episode number and title) into a list and join them with a spaced bullet, skipping any
 * piece that formats to null. Both send runtimes through formatRuntime and years through
 * formatYearRange, so inputs like "95" or "2019-2021" render the same way in both.
 * bindMetadataBlock takes already-formatted strings and shows each view only when its trimmed text
 * is non-empty.
 */
package tv.mitalin.iptv.addon

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatting helpers for addon metadata text. */
object AddonMetaFormat {
    /**
     * The English locale keeps month abbreviations the same whatever the device language is.
     */
    private val fullDateOut: DateTimeFormatter =
        DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH)

    fun metaLine(
        date: String? = null,
        yearText: String? = null,
        runtime: String? = null,
        genres: List<String>? = null,
        fullDate: Boolean = false
    ): String {
        val parts = mutableListOf<String>()
        formatDateOrYear(date, yearText, fullDate)?.let { parts.add(it) }
        formatRuntime(runtime)?.let { parts.add(it) }
        // Blank genres are removed before the cap of three, so blanks earlier in the list do not
        // use up slots.
        val g = (genres ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(3)
        if (g.isNotEmpty()) parts.add(g.joinToString(" / "))
        return parts.joinToString("  •  ")
    }

    fun continueWatchingMetaLine(
        season: Int? = null,
        episode: Int? = null,
        episodeTitle: String? = null,
        seriesName: String? = null,
        genres: List<String>? = null,
        runtime: String? = null,
        releaseDate: String? = null,
        releaseYear: String? = null
    ): String {
        val lines = mutableListOf<String>()
        val s = season ?: 0
        val ep = episode ?: 0
        // The number appears only when both season and episode are positive, so a null or 0 season
        // hides it entirely.
        if (s > 0 && ep > 0) lines.add("S${s} E${ep}")
        // Titles that only restate the number or the series name are dropped. For example, with
        // season 1 and episode 3, "Episode 3", "s1e3" and "S1 E3" are all skipped.
        val title = episodeTitle?.trim()?.takeIf {
            it.isNotEmpty() &&
                !it.equals("Episode $ep", ignoreCase = true) &&
                !it.equals("S${s}E${ep}", ignoreCase = true) &&
                !it.equals("S${s} E${ep}", ignoreCase = true) &&
                (seriesName.isNullOrBlank() || !it.equals(seriesName.trim(), ignoreCase = true))
        }
        title?.let { lines.add(it) }
        val cast = (genres ?: emptyList())
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .take(3)
        if (cast.isNotEmpty()) lines.add(cast.joinToString(" / "))
        // Runtime and year share one item, so runtime "95" with year "2019" gives "1h 35m (2019)".
        // When formatRuntime returns null, the elvis branch adds the year on its own.
        formatRuntime(runtime)?.let { dur ->
            val y = formatYearRange(releaseDate, releaseYear)
            val timeLine =
                when {
                    y != null -> "$dur ($y)"
                    else -> dur
                }
            lines.add(timeLine)
        } ?: formatYearRange(releaseDate, releaseYear)?.let { lines.add(it) }
        return lines.joinToString("  •  ")
    }

    fun ratingBadge(rating: String?): String {
        // Null, blank, non-numeric, zero and negative ratings all give an empty string, which
        // bindMetadataBlock treats as hidden.
        val value = rating?.trim()?.toDoubleOrNull() ?: return ""
        if (value <= 0) return ""
        // Locale.US forces a dot as the decimal separator, so "8" becomes "8.0".
        return String.format(Locale.US, "%.1f", value)
    }

    fun bindMetadataBlock(
        textRating: TextView,
        textMeta: TextView,
        textCast: TextView,
        textDirector: TextView,
        textSynopsis: TextView,
        rating: String,
        meta: String,
        cast: String,
        director: String,
        synopsis: String
    ) {
        val r = rating.trim()
        val m = meta.trim()
        val c = cast.trim()
        val d = director.trim()
        val s = synopsis.trim()

        textRating.text = r
        textRating.isVisible = r.isNotEmpty()
        textMeta.text = m
        textMeta.isVisible = m.isNotEmpty()
        // Indent the meta text only when a rating is shown before it (12dp).
        (textMeta.layoutParams as? ViewGroup.MarginLayoutParams)?.let { lp ->
            val density = textMeta.resources.displayMetrics.density
            // Converts 12dp to pixels with rounding. At density 2.0 this is 24 + 0.5, which
            // truncates to 24px.
            val start = if (r.isNotEmpty()) (density * 12f + 0.5f).toInt() else 0
            // Reassigning layoutParams requests a new layout, so it is done only when the margin
            // actually changes.
            if (lp.marginStart != start) {
                lp.marginStart = start
                textMeta.layoutParams = lp
            }
        }
        (textRating.parent as? View)?.let { row ->
            if (row !== textCast.parent) row.isVisible = r.isNotEmpty() || m.isNotEmpty()
        }
        textCast.text = c
        textCast.isVisible = c.isNotEmpty()
        textDirector.text = d
        textDirector.isVisible = d.isNotEmpty()
        textSynopsis.text = s
        textSynopsis.isVisible = s.isNotEmpty()
    }

    /**
     * Text that already has an hour marker, such as "1h 30m" or "2 hours", is returned unchanged.
     * Otherwise the first number is read as minutes: "95 min" gives "1h 35m", "60" gives "1h" and
     * "45" gives "45m". Text with no digits is returned as is, and zero minutes gives null.
     */
    fun formatRuntime(runtime: String?): String? {
        val raw = runtime?.trim().orEmpty()
        if (raw.isEmpty()) return null
        if (Regex("""\d+\s*h""", RegexOption.IGNORE_CASE).containsMatchIn(raw)) return raw
        val totalMins = Regex("""(\d+)""").find(raw)?.groupValues?.get(1)?.toIntOrNull()
            ?: return raw
        if (totalMins <= 0) return null
        val h = totalMins / 60
        val m = totalMins % 60
        return when {
            h > 0 && m > 0 -> "${h}h ${m}m"
            h > 0 -> "${h}h"
            else -> "${m}m"
        }
    }

    private fun formatDateOrYear(
        date: String?,
        year: String?,
        fullDate: Boolean = false
    ): String? {
        // A year containing a hyphen or dash is treated as a range and takes priority over the
        // date, so "2019 - 2021" gives "2019–2021".
        year?.trim()?.takeIf { it.isNotEmpty() }?.let { y ->
            if (y.any { it == '-' || it == '–' || it == '—' }) return formatYearRange(y)
        }
        val releaseDate = date?.trim().orEmpty()
        if (releaseDate.isNotEmpty()) {
            // With fullDate, the text is first parsed as a full instant in UTC, then its first ten
            // characters as a local date. If both fail, it falls through to extracting a bare
            // year.
            if (fullDate) {
                try {
                    val instant = Instant.parse(releaseDate)
                    return instant.atZone(ZoneOffset.UTC)
                        .toLocalDate()
                        .format(fullDateOut)
                } catch (_: Throwable) {
                }
                if (releaseDate.length >= 10) {
                    try {
                        return LocalDate.parse(releaseDate.substring(0, 10))
                            .format(fullDateOut)
                    } catch (_: Throwable) {
                    }
                }
            }
            Regex("""\b(19|20)\d{2}\b""").find(releaseDate)?.value?.let { return it }
        }
        // Falls back to the raw year text even when it is not a four-digit year.
        return year?.trim()?.takeIf { it.isNotEmpty() }
    }

    fun formatYearRange(yearText: String?, fallbackYear: String? = null): String? {
        val raw = yearText?.trim()?.takeIf { it.isNotEmpty() }
        if (raw != null) {
            // Matches only a whole string of four digits, a dash and an optional second four
            // digits. The output always uses an en dash with no spaces, so "2019-" yields "2019–".
            val range = Regex("""^(\d{4})\s*[-–—]\s*(\d{4})?$""").find(raw)
            if (range != null) {
                val start = range.groupValues[1]
                val end = range.groupValues.getOrNull(2)?.takeIf { it.isNotEmpty() }
                return when {
                    end != null -> "$start–$end"
                    else -> "$start–"
                }
            }
            Regex("""\b(19|20)\d{2}\b""").find(raw)?.value?.let { return it }
            // Text with no recognisable 19xx or 20xx year is kept verbatim.
            return raw
        }
        // Unlike yearText, the fallback is used only when it contains a 19xx or 20xx year.
        fallbackYear?.trim()?.takeIf { it.isNotEmpty() }?.let { fb ->
            Regex("""\b(19|20)\d{2}\b""").find(fb)?.value?.let { return it }
        }
        return null
    }
}
