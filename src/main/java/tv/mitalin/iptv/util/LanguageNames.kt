/*
 * Turns a language code into a readable name for display. It does this through the static-style
 * companion function, and the abstract class is never instantiated. The input is lowercased,
 * special words are handled, three-letter aliases are swapped, and Locale is asked for a name in
 * the device locale. The uppercased input comes back whenever no real name results.
 */
package tv.mitalin.iptv.util

import java.util.Locale

/** Maps language codes to full display names.
 *  Uses Locale.forLanguageTag to resolve codes to full language names in the
 *  device's locale. ISO 639-2 codes are first mapped to their ISO 639-1 form. */
abstract class LanguageNames {
    companion object {

        /** ISO 639-2 codes mapped to the matching ISO 639-1 codes. */
        private val languageAliases = mapOf(
            "fre" to "fr", "fra" to "fr",
            "ger" to "de", "deu" to "de",
            "dut" to "nl", "nld" to "nl",
            "spa" to "es", "por" to "pt",
            "chi" to "zh", "zho" to "zh",
            "jpn" to "ja", "kor" to "ko",
            "rus" to "ru", "ara" to "ar",
            "hin" to "hi", "ita" to "it",
            "tur" to "tr", "ell" to "el",
            "gre" to "el", "heb" to "he",
            "tha" to "th", "vie" to "vi",
            "ind" to "id", "msa" to "ms",
            "may" to "ms", "ces" to "cs",
            "cze" to "cs", "hun" to "hu",
            "ron" to "ro", "rum" to "ro",
            "ukr" to "uk", "bul" to "bg",
            "hrv" to "hr", "srp" to "sr",
            "slk" to "sk", "slo" to "sk",
            "slv" to "sl", "cat" to "ca",
            "sqi" to "sq", "alb" to "sq",
            "mkd" to "mk", "mac" to "mk",
            "lav" to "lv", "lit" to "lt",
            "est" to "et", "isl" to "is",
            "ice" to "is", "gle" to "ga",
            "bel" to "be", "kat" to "ka",
            "geo" to "ka", "hye" to "hy",
            "arm" to "hy", "aze" to "az",
            "kaz" to "kk", "uzb" to "uz",
            "tgl" to "tl", "fil" to "tl",
            "swa" to "sw", "afr" to "af",
            "amh" to "am", "urd" to "ur",
            "fas" to "fa", "per" to "fa",
        )

        fun displayLanguage(code: String?): String {
            // Null, empty or whitespace-only input all give "Unknown".
            if (code.isNullOrBlank()) return "Unknown"
            // Locale.US keeps the lowercasing free of device-locale rules such as the Turkish
            // dotted i.
            val lower = code.trim().lowercase(Locale.US)
            if (lower == "none") return "None"
            if (lower == "unknown" || lower == "und" || lower == "unk") return "Unknown"
            // Codes not in the table pass through with underscores made hyphens, so "pt_BR"
            // becomes the tag "pt-br".
            val tag = languageAliases[lower] ?: lower.replace('_', '-')
            return try {
                val locale = Locale.forLanguageTag(tag)
                // With a region, the name includes it, e.g. "pt-br" gives "Portuguese (Brazil)" on
                // an English device. Without one, "fre" maps to "fr" and gives "French".
                val name = if (locale.country.isNotEmpty())
                    locale.getDisplayName(Locale.getDefault())
                else
                    locale.getDisplayLanguage(Locale.getDefault())
                // Locale echoes an unknown code back, e.g. "xyz" gives "xyz", so a name equal to
                // the tag counts as unresolved. The original, untrimmed code is then uppercased.
                if (name.isNullOrBlank() || name.equals(tag, ignoreCase = true)) code.uppercase()
                else name.replaceFirstChar { it.titlecase(Locale.getDefault()) }
            } catch (e: Exception) {
                // Any failure in the lookup falls back to the same uppercased original code.
                code.uppercase()
            }
        }
    }
}
