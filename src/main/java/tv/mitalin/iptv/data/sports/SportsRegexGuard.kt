package tv.mitalin.iptv.data.sports

// Hands back a compiled Regex only after the pattern has passed every gate: length limit, nested-quantifier scan,
// compilation and a set of timed probe matches. The gate guards construction; it is not a per-match watchdog, so a
// returned regex may still be slow on other inputs.
object SportsRegexGuard {
    const val MAX_PATTERN_LENGTH = 4000

    /**
     * Both limits are checked only after a match returns. A match that never ends is not cut
     * short.
     */
    private const val PROBE_STEP_LIMIT_MS = 50L
    private const val PROBE_TOTAL_LIMIT_MS = 1500L
    /**
     * Longest repeated-unit prefix built for the adversarial probes, before the tail is appended.
     */
    private const val PROBE_MAX_LENGTH = 256

    fun compileOrNull(pattern: String?): Regex? = check(pattern).first

    // Returns the compiled regex and null, or null and the reason for rejection.
    fun check(pattern: String?): Pair<Regex?, String?> {
        // Cheapest gates run first, so over-long or nested patterns are never compiled or probed.
        if (pattern == null) return null to "not a string"
        if (pattern.isBlank()) return null to "blank"
        if (pattern.length > MAX_PATTERN_LENGTH) {
            return null to "too long (${pattern.length})"
        }
        if (hasNestedQuantifier(pattern)) return null to "nested quantifier"
        val compiled =
                try {
                    Regex(pattern)
                } catch (e: Throwable) {
                    return null to "compile: ${e.javaClass.simpleName}"
                }
        if (!passesProbes(compiled)) return null to "probe timeout"
        return compiled to null
    }

    // Catches `(...)*` / `(...)+` / `(...){n,m}` where the group body itself contains a quantifier — the classic
    // catastrophic-backtrack shape. Escaped characters and character-class bodies are skipped by the loop below.
    internal fun hasNestedQuantifier(p: String): Boolean {
        // One entry per open group. An entry turns true once a quantifier appears in that group,
        // directly or through a closed inner group.
        val groupStarted = ArrayList<Boolean>()
        var i = 0
        var inCharClass = false
        var justClosedGroupHadQuantifier = false
        while (i < p.length) {
            val c = p[i]
            when {
                c == '\\' -> {
                    // Escaped char is consumed alongside.
                    i += 2
                    justClosedGroupHadQuantifier = false
                    continue
                }
                c == '[' && !inCharClass -> {
                    inCharClass = true
                    justClosedGroupHadQuantifier = false
                    // A `]` right after `[` or `[^` is literal, so `[]a]` is one class.
                    if (i + 1 < p.length && p[i + 1] == '^') {
                        i += 2
                    } else {
                        i += 1
                    }
                    if (i < p.length && p[i] == ']') i += 1
                    continue
                }
                c == ']' && inCharClass -> {
                    inCharClass = false
                    i += 1
                    continue
                }
                inCharClass -> {
                    // Inside char class — `*` etc. are literal.
                    i += 1
                    continue
                }
                c == '(' -> {
                    groupStarted.add(false)
                    justClosedGroupHadQuantifier = false
                    i += 1
                    continue
                }
                c == ')' -> {
                    // An unmatched `)` is treated as a group without a quantifier.
                    val hadInner = if (groupStarted.isNotEmpty()) groupStarted.removeAt(groupStarted.size - 1) else false
                    // Popping a nested-with-quantifier confirms the current enclosing group contains a quantifier
                    // — reflect that on the enclosing group so an outer quantifier can reject too
                    // (otherwise `((a+))*` would slip past because by the time we see `*`, the inner
                    // quantifier's flag has been popped).
                    if (hadInner) {
                        markGroupHasQuantifier(groupStarted)
                    }
                    // Only the next character can act on this flag. Every other branch resets it.
                    justClosedGroupHadQuantifier = hadInner
                    i += 1
                    continue
                }
                // `?` is not counted, so `(a+)?` passes.
                c == '*' || c == '+' -> {
                    if (justClosedGroupHadQuantifier) {
                        return true
                    }
                    markGroupHasQuantifier(groupStarted)
                    justClosedGroupHadQuantifier = false
                }
                c == '{' -> {
                    // Bounded repeat like `(a+){1,3}`. An upper bound of at most 1 (`{1}`, `{0,1}`, `{1,1}`) does
                    // not repeat; a larger or open upper bound (`{2}`, `{1,3}`, `{2,}`) counts like `*`/`+`.
                    // A `{...}` that doesn't parse as a bound is treated as a literal brace.
                    val closeIdx = p.indexOf('}', i)
                    if (closeIdx > i) {
                        val body = p.substring(i + 1, closeIdx)
                        // Examples: `{2,}` gives ["2", ""] with open upper bound, so it repeats.
                        // `{1}` gives upper 1, so it does not repeat. `{,3}` has an empty first
                        // part, so it is a literal brace.
                        val parts = body.split(',')
                        val parsedOk =
                                parts.size in 1..2 &&
                                        parts[0].all(Char::isDigit) &&
                                        parts[0].isNotEmpty() &&
                                        (parts.size == 1 || parts[1].all(Char::isDigit))
                        if (parsedOk) {
                            val upper =
                                    if (parts.size == 1) parts[0].toIntOrNull()
                                    else parts[1].ifEmpty { null }?.toIntOrNull()
                            val repeats = upper == null || upper > 1
                            if (repeats && justClosedGroupHadQuantifier) {
                                return true
                            }
                            if (repeats) {
                                markGroupHasQuantifier(groupStarted)
                            }
                            justClosedGroupHadQuantifier = false
                            i = closeIdx + 1
                            continue
                        }
                    }
                    justClosedGroupHadQuantifier = false
                }
                else -> {
                    justClosedGroupHadQuantifier = false
                }
            }
            i += 1
        }
        return false
    }

    private fun markGroupHasQuantifier(groupStarted: ArrayList<Boolean>) {
        if (groupStarted.isNotEmpty()) {
            groupStarted[groupStarted.lastIndex] = true
        }
    }

    private fun passesProbes(regex: Regex): Boolean {
        val totalStart = System.nanoTime()
        // Anything thrown while matching, such as a stack overflow, rejects the pattern.
        return runCatching {
                    for (probe in realisticProbes) {
                        if (!runProbe(regex, totalStart, probe)) return@runCatching false
                    }
                    for (unit in adversarialUnits) {
                        for (tail in adversarialTails) {
                            var len = 4
                            while (len <= PROBE_MAX_LENGTH) {
                                // Example: unit "ab" at len 5 repeats 3 times, giving "ababab",
                                // then takes "ababa" and appends "!" to make "ababa!".
                                val seed = unit.repeat((len + unit.length - 1) / unit.length).take(len) + tail
                                if (!runProbe(regex, totalStart, seed)) return@runCatching false
                                // Lengths run 4..32 by 2, 36..64 by 4, then 80..256 by 16. That is
                                // 35 per unit and tail, 280 adversarial probes in all.
                                len += if (len < 32) 2 else if (len < 64) 4 else 16
                            }
                        }
                    }
                    true
                }
                .getOrDefault(false)
    }

    private fun runProbe(regex: Regex, totalStart: Long, input: String): Boolean {
        val stepStart = System.nanoTime()
        // The result is ignored; only the elapsed time decides.
        regex.containsMatchIn(input)
        val stepMs = elapsedMs(stepStart)
        val totalMs = elapsedMs(totalStart)
        // The running total also fails a fast probe once all probes together exceed 1500 ms.
        return stepMs <= PROBE_STEP_LIMIT_MS && totalMs <= PROBE_TOTAL_LIMIT_MS
    }

    private fun elapsedMs(startNanos: Long) = (System.nanoTime() - startNanos) / 1_000_000

    // Ordinary channel names and event titles.
    private val realisticProbes =
            listOf(
                    "sky sports main event",
                    "us espn 2 hd",
                    "uk tnt sports 1 premier league live",
                    "movistar la liga",
                    "bbc one hd",
                    "nfl redzone",
                    "premier league arsenal v chelsea",
            )

    // Catastrophic-backtrack inputs: a unit repeated to a growing length, followed by a tail.
    private val adversarialUnits = listOf("a", "ab", "0", "sports ")
    private val adversarialTails = listOf("!", "\u2603")
}
