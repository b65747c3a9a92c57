package tv.mitalin.iptv.addon

/**
 * Removes common SDH/CC-only markup from subtitle cue text.
 *
 * The rules only strip bracketed labels, music markers and speaker labels in uppercase
 * (for example `JOHN:` or `DR. SMITH (V.O.):`).
 */
object SdhSubtitleFilter {

    private val wholeCuePatterns = listOf(
        Regex("""^\s*(?:\[[^\]]*\]|\([^)]*\)|\{[^}]*\})\s*$"""),
        Regex("""^\s*♪[^♪]*♪?\s*$"""),
    )

    private val speakerLabel = Regex("""^\s*[A-Z][A-Z' .-]{0,24}(?:\s*\([^)]{0,24}\))?\s*:\s*""")
    private val inlineBrackets = Regex("""\s*(?:\[[^\]]{0,48}\]|\([^)]{0,48}\)|\{[^}]{0,48}\})\s*""")
    private val musicLine = Regex("""#\s*♪[^♪#]*[♪#]\s*#""")

    fun cleanCue(cue: String?): String? {
        // Null or blank input comes back unchanged.
        if (cue.isNullOrBlank()) return cue
        // A cue made only of a bracketed label or music line is dropped whole.
        if (wholeCuePatterns.any { it.containsMatchIn(cue) }) return null

        var cleaned = speakerLabel.replaceFirst(cue, "")
        cleaned = musicLine.replace(cleaned, " ")
        cleaned = inlineBrackets.replace(cleaned, " ")
        cleaned = cleaned.replace(Regex("""\s{2,}"""), " ").trim()
        // A cue emptied by the stripping becomes null too.
        return cleaned.ifBlank { if (cue.isBlank()) cue else null }
    }
}
