package tv.mitalin.iptv.data.sports

import android.os.Build
import com.google.gson.JsonObject
import java.util.Locale

/**
 * Normalises country signals (flag hrefs, English country names, two- and
 * three-letter codes) into the app's single `flag://<ISO-3166-alpha-2>` (or
 * `flag://GB-ENG/-SCT/-WLS`) token, and renders such a token as a flag emoji.
 */
internal object SportsCountryFlags {

    /** Prefix of the app's flag tokens. */
    const val PREFIX = "flag://"

    /** Upper-case ISO-3166 alpha-2 codes known to the platform. */
    private val iso2Countries: Set<String> by lazy {
        // Both lookup tables below are derived from this set, and it also gates the exact
        // two-letter match in flagToken. It is built lazily on first use.
        Locale.getISOCountries()
            .map { it.uppercase() }
            .toSet()
    }

    /** English country name (lowercase) → ISO-2, built from [iso2Countries]. The first code wins. */
    private val englishNameToIso2: Map<String, String> by lazy {
        buildMap {
            for (iso2 in iso2Countries) {
                // Codes whose display name cannot be produced are skipped rather than failing the
                // whole table. Names are lower-cased to match the lower-cased input in flagToken.
                val name = runCatching { Locale("", iso2).getDisplayCountry(Locale.ENGLISH) }
                    .getOrNull()?.trim()?.lowercase()
                if (name != null && name.isNotBlank()) putIfAbsent(name, iso2)
            }
        }
    }

    /** ISO-3 (uppercase) → ISO-2, built from [iso2Countries]. The first code wins. */
    private val iso3ToIso2: Map<String, String> by lazy {
        buildMap {
            for (iso2 in iso2Countries) {
                // isO3Country throws when a region has no three-letter code, and such regions are
                // skipped. The length check also drops empty results.
                val iso3 = runCatching { Locale("", iso2).isO3Country.uppercase() }.getOrNull()
                if (iso3 != null && iso3.isNotBlank() && iso3.length == 3) putIfAbsent(iso3, iso2)
            }
        }
    }

    // UK nation tokens → subdivision flag token; Northern Ireland maps to the plain GB flag.
    private val ukSubdivisions: Map<String, String> = mapOf(
        "eng" to "${PREFIX}GB-ENG",
        "england" to "${PREFIX}GB-ENG",
        "gb-eng" to "${PREFIX}GB-ENG",
        "gb_eng" to "${PREFIX}GB-ENG",
        "sco" to "${PREFIX}GB-SCT",
        "scotland" to "${PREFIX}GB-SCT",
        "gb-sct" to "${PREFIX}GB-SCT",
        "gb_sct" to "${PREFIX}GB-SCT",
        "wal" to "${PREFIX}GB-WLS",
        "wales" to "${PREFIX}GB-WLS",
        "cymru" to "${PREFIX}GB-WLS",
        "gb-wls" to "${PREFIX}GB-WLS",
        "gb_wls" to "${PREFIX}GB-WLS",
        "nir" to "${PREFIX}GB",
        "northern ireland" to "${PREFIX}GB",
        "gb-nir" to "${PREFIX}GB",
        "gb_nir" to "${PREFIX}GB",
    )

    /**
     * Sports-style and ISO-3 three-letter codes → ISO-2.
     * Tried before the ISO-3 lookup.
     */
    private val threeLetterAliases: Map<String, String> = mapOf(
        "GER" to "DE", "SUI" to "CH", "NED" to "NL", "HOL" to "NL", "CRO" to "HR",
        "RSA" to "ZA", "DEN" to "DK", "POR" to "PT", "GRE" to "GR", "CHI" to "CL",
        "URU" to "UY", "PAR" to "PY", "BUL" to "BG", "TPE" to "TW", "MAS" to "MY",
        "INA" to "ID", "PHI" to "PH", "VIE" to "VN", "UAE" to "AE", "KSA" to "SA",
        "GBR" to "GB", "IRE" to "IE", "IRL" to "IE", "CZE" to "CZ", "SVK" to "SK",
        "SLO" to "SI", "SVN" to "SI", "SRB" to "RS", "BIH" to "BA", "LAT" to "LV",
        "LVA" to "LV", "LTU" to "LT", "EST" to "EE", "FIN" to "FI", "SWE" to "SE",
        "NOR" to "NO", "ISL" to "IS", "POL" to "PL", "HUN" to "HU", "ROU" to "RO",
        "ROM" to "RO", "UKR" to "UA", "KAZ" to "KZ", "UZB" to "UZ", "GEO" to "GE",
        "ARM" to "AM", "AZE" to "AZ", "TUR" to "TR", "ISR" to "IL", "EGY" to "EG",
        "MAR" to "MA", "TUN" to "TN", "ALG" to "DZ", "DZA" to "DZ", "NGA" to "NG",
        "NGR" to "NG", "GHA" to "GH", "SEN" to "SN", "CMR" to "CM", "CIV" to "CI",
        "KEN" to "KE", "ZIM" to "ZW", "NZL" to "NZ", "AUS" to "AU", "USA" to "US",
        "CAN" to "CA", "MEX" to "MX", "BRA" to "BR", "ARG" to "AR", "COL" to "CO",
        "ECU" to "EC", "PER" to "PE", "VEN" to "VE", "BOL" to "BO", "CRC" to "CR",
        "PAN" to "PA", "JAM" to "JM", "DOM" to "DO", "PUR" to "PR", "PRI" to "PR",
        "CUB" to "CU", "CHN" to "CN", "JPN" to "JP", "KOR" to "KR", "IND" to "IN",
        "PAK" to "PK", "BAN" to "BD", "BGD" to "BD", "SRI" to "LK", "LKA" to "LK",
        "AFG" to "AF", "THA" to "TH", "SGP" to "SG", "SIN" to "SG", "HKG" to "HK",
        "ESP" to "ES", "FRA" to "FR", "ITA" to "IT", "BEL" to "BE", "AUT" to "AT",
        "LUX" to "LU", "MON" to "MC", "MCO" to "MC", "RUS" to "RU", "BLR" to "BY",
        "MDA" to "MD", "CYP" to "CY", "MLT" to "MT", "FIJ" to "FJ", "FJI" to "FJ",
        "SAM" to "WS", "WSM" to "WS", "TGA" to "TO", "TON" to "TO", "PNG" to "PG",
        "NAM" to "NA", "OMN" to "OM", "NEP" to "NP",
    )

    /**
     * English display-name aliases for countries whose Java/ISO name differs
     * from common usage. Tried before the ISO-3166 name table.
     */
    private val countryNameAliases: Map<String, String> = mapOf(
        "united states" to "US", "united states of america" to "US", "usa" to "US",
        "united kingdom" to "GB", "great britain" to "GB", "britain" to "GB", "uk" to "GB",
        "south korea" to "KR", "republic of korea" to "KR", "korea republic" to "KR",
        "north korea" to "KP", "czech republic" to "CZ", "czechia" to "CZ",
        "ivory coast" to "CI", "cote d'ivoire" to "CI", "côte d'ivoire" to "CI",
        "chinese taipei" to "TW", "taiwan" to "TW", "hong kong" to "HK", "hong kong sar" to "HK",
        "new zealand" to "NZ", "south africa" to "ZA",
        "russia" to "RU",
        "russian federation" to "RU",
        "turkiye" to "TR", "türkiye" to "TR", "turkey" to "TR",
        "netherlands" to "NL", "the netherlands" to "NL", "holland" to "NL",
        "uae" to "AE", "united arab emirates" to "AE", "vietnam" to "VN", "viet nam" to "VN",
        "moldova" to "MD", "bosnia and herzegovina" to "BA", "north macedonia" to "MK",
        "cape verde" to "CV", "cabo verde" to "CV",
        "iran" to "IR", "venezuela" to "VE", "bolivia" to "BO", "tanzania" to "TZ",
        "syria" to "SY",
    )

    /** Pulls the slug (before the extension) out of a `/countries/…` flag href path. */
    private val hrefStemRegex = Regex("""/countries/(?:\d+/)?([a-zA-Z0-9_-]+)\.[a-z0-9]+""", RegexOption.IGNORE_CASE)

    /**
     * The regional-indicator emoji pair for a two-letter upper-case code (e.g. `"FI"`
     * → "🇫🇮"), or null if [iso2] is not two letters A–Z.
     */
    private fun regionalIndicator(iso2: String): String? {
        // Only upper-case ASCII letters are accepted, so "fi" yields null; callers upper-case
        // first.
        if (iso2.length != 2 || iso2[0] !in 'A'..'Z' || iso2[1] !in 'A'..'Z') return null
        // Each regional indicator lies past U+FFFF and takes two UTF-16 chars, hence capacity 4.
        // For example, 'F' (0x46) + RI_OFFSET = U+1F1EB.
        return StringBuilder(4)
            .appendCodePoint(iso2[0].code + RI_OFFSET)
            .appendCodePoint(iso2[1].code + RI_OFFSET)
            .toString()
    }

    /**
     * The rendered emoji for a `flag://<CODE>` token. Handles ISO-2 regional-indicator
     * pairs and the `GB-ENG`/`GB-SCT`/`GB-WLS` tag-sequence subdivisions (API 26+ only;
     * below that the plain GB flag is used), and returns null for anything it can't
     * render. Code points past U+FFFF are built with `StringBuilder.appendCodePoint()`.
     */
    fun emojiForToken(token: String?, sdkInt: Int = Build.VERSION.SDK_INT): String? {
        if (token == null || !token.startsWith(PREFIX, ignoreCase = true)) return null
        val code = token.substring(PREFIX.length).trim().uppercase()
        return when (code) {
            "GB-ENG" -> if (sdkInt >= Build.VERSION_CODES.O) subdivisionFlag("gbeng") else regionalIndicator("GB")
            "GB-SCT" -> if (sdkInt >= Build.VERSION_CODES.O) subdivisionFlag("gbsct") else regionalIndicator("GB")
            "GB-WLS" -> if (sdkInt >= Build.VERSION_CODES.O) subdivisionFlag("gbwls") else regionalIndicator("GB")
            else -> regionalIndicator(code)
        }
    }

    /** U+1F3F4 (waving black flag) + tag letters + CANCEL TAG. */
    private fun subdivisionFlag(lowerTag: String): String {
        // A five-letter tag needs 2 + 5×2 + 2 = 14 UTF-16 chars, which fits in 16.
        val sb = StringBuilder(16)
        sb.appendCodePoint(0x1F3F4)
        // Each tag letter is its ASCII code lifted into the tag plane, for example 'g' (0x67)
        // becomes U+E0067. The tags passed in are always lower-case letters.
        for (i in lowerTag.indices) sb.appendCodePoint(lowerTag[i].code + TAG_OFFSET)
        sb.appendCodePoint(0xE007F) // CANCEL TAG
        return sb.toString()
    }

    /** U+1F1E6 (regional indicator A) − 'A' (0x41). */
    private const val RI_OFFSET = 0x1F1E6 - 'A'.code

    /** U+E0000 (tag plane start); a tag letter is U+E0000 plus the ASCII code. */
    private const val TAG_OFFSET = 0xE0000

    /**
     * Normalises a country-ish signal to the app's `flag://<ISO2>` (or
     * `flag://GB-ENG/-SCT/-WLS`) token, or null when nothing reduces to a country.
     * Accepts a `flag://` token, a flag href, or a bare name / code / slug.
     */
    fun flagToken(token: String?): String? {
        // token → a normalised lowercase "code" string.
        val code = run {
            if (token == null) return@run null
            var t = token.trim()
            if (t.isEmpty()) return@run null
            // Already a full token URI: keep its code.
            if (t.startsWith(PREFIX, ignoreCase = true)) t = t.substring(PREFIX.length)
            // An href-like path → pull the identifier we can.
            if (t.contains('/')) {
                // "/countries/500/fin.png" gives "fin" via the regex. Anything else falls back to
                // the last path segment with its query and extension removed.
                t = hrefStemRegex.find(t)?.groupValues?.get(1)
                    ?: t.substringAfterLast('/').substringBefore('?').substringBefore('.')
            }
            t
        }?.trim()

        val normalised = code?.lowercase() ?: return null
        // Placeholder words in flag hrefs or alt text mean "no country", not a country name.
        if (normalised.isEmpty() || normalised in setOf("default", "blank", "placeholder", "none", "null")) return null

        // UK subdivisions first (they're not ISO-2).
        ukSubdivisions[normalised]?.let { return it }

        // Exact ISO-2: a 2-letter token naming a known ISO region is already the code.
        val upper = normalised.uppercase()
        // A two-letter code the platform does not list falls through to the name aliases; this is
        // how "uk" reaches GB.
        if (upper.length == 2 && upper in iso2Countries) return "$PREFIX$upper"

        // Curated three-letter codes take precedence over the ISO-3 lookup below.
        if (upper.length == 3) {
            // Sports codes such as "SUI" or "GER" are not ISO-3. When a code appears in both
            // tables, the curated mapping here wins.
            threeLetterAliases[upper]?.let { return "$PREFIX$it" }
        }

        // ISO-3 → ISO-2.
        if (upper.length == 3) iso3ToIso2[upper]?.let { return "$PREFIX$it" }

        // Any country whose English name matches; underscores and runs of whitespace
        // collapse to single spaces first.
        val name = normalised.replace('_', ' ').replace(Regex("\\s+"), " ")
        // Curated names are checked first, so common names resolve even where the platform's
        // English name differs.
        countryNameAliases[name]?.let { return "$PREFIX$it" }
        englishNameToIso2[name]?.let { return "$PREFIX$it" }
        return null
    }

    /**
     * Extract a country token from a structured `flag{}` object: tries `href`,
     * then `alt`. Returns null when neither resolves.
     */
    fun fromEspnFlag(flag: JsonObject?): String? {
        if (flag == null) return null
        // href is used only when it is a JSON primitive; an object or array there is ignored.
        val href = flag.get("href")?.takeIf { it.isJsonPrimitive }?.asString
        // alt is consulted when href is missing or does not resolve to a country.
        return flagToken(href)
            ?: flagToken(flag.get("alt")?.takeIf { it.isJsonPrimitive }?.asString)
    }
}
