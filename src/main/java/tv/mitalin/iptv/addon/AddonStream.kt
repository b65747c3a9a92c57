/*
 * Holds one stream entry read through Gson, where the behaviorHints key maps to a
 * StreamBehaviorHints, and derives display labels from its optional text fields. Most derived
 * values join name, title, description and the hinted filename, lowercase that text and search it
 * for resolution, HDR, codec, seeder or size markers. Every property is recomputed on each access,
 * so nothing is cached or shared between calls.
 */
package tv.mitalin.iptv.addon

import com.google.gson.annotations.SerializedName

data class AddonStream(
    val name: String? = null,
    val title: String? = null,
    val description: String? = null,
    val url: String? = null,
    val ytId: String? = null,
    val infoHash: String? = null,
    val fileIdx: Int? = null,
    val externalUrl: String? = null,
    val sources: List<String>? = null,
    @SerializedName("behaviorHints")
    val behaviorHints: StreamBehaviorHints? = null,
    val subtitles: List<AddonSubtitle>? = null,
    val addonName: String? = null,
    val addonLogo: String? = null,
    val addonUrl: String? = null,
    val addonId: String? = null
) {
    /**
     * Collapses whitespace runs, so "Movie\n  1080p" becomes "Movie 1080p".
     */
    val headline: String
        get() = displayName.replace("\\s+".toRegex(), " ").trim()

    /**
     * The first non-blank of name, title and description wins; "Stream" is returned when all three
     * are null or blank.
     */
    val displayName: String
        get() {
            if (!name.isNullOrBlank()) return name
            if (!title.isNullOrBlank()) return title
            if (!description.isNullOrBlank()) return description
            return "Stream"
        }

    val displayDescription: String?
        get() {
            val second = when {
                !description.isNullOrBlank() -> description
                !title.isNullOrBlank() -> title
                else -> null
            }
            // Hides a second line that would repeat the headline; with only description set,
            // displayName already is the description, so this returns null.
            if (second.isNullOrBlank() || second == displayName) return null
            return second
        }

    val qualityBadge: String?
        get() {
            val raw = listOfNotNull(name, title, description, behaviorHints?.filename)
                .joinToString(" ")
                .lowercase()
            if (raw.isBlank()) return null

            val tags = buildList {
                // Checks run from highest resolution down and only the first match is added, so
                // "2160p 1080p" yields just "4K".
                when {
                    "4k" in raw || "2160" in raw -> add("4K")
                    "1080" in raw -> add("1080p")
                    "720" in raw -> add("720p")
                    "480" in raw -> add("480p")
                }
                // At most one of DV, HDR10+ and HDR is added, with DV first; the regex needs "dv"
                // as a standalone token, so "dvd" does not match.
                if ("dolby vision" in raw || "dovi" in raw || Regex("(^|[^a-z0-9])dv([^a-z0-9]|$)").containsMatchIn(raw)) {
                    add("DV")
                } else if ("hdr10+" in raw || "hdr10plus" in raw) {
                    add("HDR10+")
                } else if ("hdr" in raw) {
                    add("HDR")
                }
                if ("hevc" in raw || "h265" in raw || "h.265" in raw || "x265" in raw) add("HEVC")
                if ("av1" in raw) add("AV1")
            }

            // Returns null when no marker matched, for example "Movie 1080p x265" gives "1080p
            // HEVC".
            return tags.joinToString(" ").takeIf { it.isNotBlank() }
        }

    val resolutionRank: Int
        get() {
            val raw = listOfNotNull(name, title, description, behaviorHints?.filename)
                .joinToString(" ")
                .lowercase()
            // Uses the same resolution order as qualityBadge, from 4 for 4K down to 0 when nothing
            // matches.
            return when {
                "4k" in raw || "2160" in raw -> 4
                "1080" in raw -> 3
                "720" in raw -> 2
                "480" in raw -> 1
                else -> 0
            }
        }

    fun getSeeders(): Int {
        val raw = listOfNotNull(name, title, description).joinToString(" ").lowercase()
        // Accepts "seed" or "seeds", with optional spaces before it; "120 seeds" gives 120, and no
        // match gives 0.
        val match = Regex("(\\d{1,5})\\s*seeds?").find(raw)
        return match?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
    }

    val isDolbyVision: Boolean
        get() {
            val raw = listOfNotNull(name, title, description, behaviorHints?.filename)
                .joinToString(" ")
                .lowercase()
            return Regex("(^|[^a-z0-9])(dv|dovi|dolby[ ._-]?vision)([^a-z0-9]|$)").containsMatchIn(raw) ||
                Regex("(^|[^a-z0-9])dv(hdr|\\+|hdr10)?").containsMatchIn(raw)
        }

    private fun formatBytes(bytes: Long): String {
        // Uses binary units: 1,610,612,736 bytes gives "1.5 GB", and 524,288,000 bytes gives "500
        // MB".
        val gb = bytes.toDouble() / (1024 * 1024 * 1024)
        if (gb >= 1) return "%.1f GB".format(gb)
        val mb = bytes.toDouble() / (1024 * 1024)
        return "%.0f MB".format(mb)
    }

    val fileSizeLabel: String?
        get() {
            val bytes = behaviorHints?.videoSize
            // A positive size hint wins; a zero, negative or missing hint falls back to the text.
            if (bytes != null && bytes > 0) return formatBytes(bytes)

            // Fall back to a size mentioned in the stream's text, e.g. "1,4 GB"
            val raw = listOfNotNull(name, title, description, behaviorHints?.filename)
                .joinToString(" ")
            val regex = Regex("([\\d.,]+)\\s*(GB|MB|GiB|MiB)", RegexOption.IGNORE_CASE)
            // Returns the first match with commas removed and uppercased, so "1.4 gib" becomes
            // "1.4 GIB".
            return regex.find(raw)?.value?.replace(",", "")?.uppercase()
        }
}
