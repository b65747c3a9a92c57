/*
 * Strips sensitive detail from free text with a fixed chain of regex replacements: URLs, Bearer or
 * Basic credentials, JWT-shaped tokens, key=value secrets, e-mails, MAC addresses, IPv4 addresses
 * and long mixed IDs. Some passes insert fixed tags such as [JWT]; others use LogMessageFormatter
 * modes.
 */
package tv.mitalin.iptv.data;

import kotlin.text.Regex;

import java.util.Set;

public abstract class Redactor {
    public static final Regex urlPattern;
    public static final Set<String> pathSegmentKeywords;
    public static final Set<String> categoryKeywords;
    public static final Regex numericIdPattern;
    public static final Regex fileExtensionPattern;
    public static final Regex credentialPattern;
    public static final Regex bearerPattern;
    public static final Regex jwtPattern;
    public static final Regex emailPattern;
    public static final Regex macAddressPattern;
    public static final Regex ipAddressPattern;
    public static final Regex longTokenPattern;

    // Masks URLs, auth headers, JWTs, credentials, e-mails, MAC and IP addresses and long IDs in the text.
    public static String redact(String raw) {
        // Null and empty input both give an empty string, so callers never get null.
        if (raw == null || raw.length() == 0) {
            return "";
        }
        // URLs go first; later passes see whatever URL_MODE leaves in place.
        var replaced = urlPattern.replace(raw, LogMessageFormatter.URL_MODE);
        // Needs the scheme word plus at least six token characters: "Bearer abc" is left alone,
        // "Bearer abcdef" matches.
        var out = bearerPattern.replace(replaced, LogMessageFormatter.BEARER_MODE);
        // Matches the eyJ prefix followed by three dot-separated parts, so eyJa.b.c becomes [JWT].
        out = jwtPattern.replace(out, "[JWT]");
        out = credentialPattern.replace(out, LogMessageFormatter.CREDENTIAL_MODE);
        out = emailPattern.replace(out, "[EMAIL]");
        // Six hex pairs joined by colons or hyphens, such as 0A:1B:2C:3D:4E:5F, become [MAC].
        out = macAddressPattern.replace(out, "[MAC]");
        out = ipAddressPattern.replace(out, LogMessageFormatter.IP_MODE);
        // Runs last and needs 32 or more word characters with at least one digit and one letter,
        // so 32 digits alone stay.
        out = longTokenPattern.replace(out, "[ID]");
        return out;
    }

    static {
        // The scheme is 2 to 10 characters starting with a letter. Group 2 runs until whitespace,
        // a quote, an angle bracket, a backtick or a backslash.
        urlPattern = new Regex("\\b([a-zA-Z][a-zA-Z0-9+.\\-]{1,9})://([^\\s\"'<>`\\\\]+)");
        pathSegmentKeywords = kotlin.collections.SetsKt.setOf(new String[]{"live", "movie", "movies", "series", "timeshift", "streaming", "hls", "dash", "play", "get.php", "player_api.php", "xmltv.php", "panel_api.php", "portal.php", "server", "load.php", "c", "stalker_portal", "api", "epg", "index.m3u8", "playlist.m3u8", "master.m3u8", "chunklist.m3u8", "index.m3u", "playlist.m3u", "manifest.mpd", "xmltv.xml", "epg.xml", "epg.xml.gz", "auth", "v1", "v2", "v3"});
        categoryKeywords = kotlin.collections.SetsKt.setOf(new String[]{"live", "movie", "movies", "series", "timeshift"});
        // Matches a whole string of 1 to 12 digits with an optional short extension, such as
        // "12345.ts", but not a 13-digit string.
        numericIdPattern = new Regex("^\\d{1,12}(\\.[A-Za-z0-9]{1,6})?$");
        fileExtensionPattern = new Regex("\\.([A-Za-z0-9]{1,6})$");
        // Keys match without case on word boundaries, and an optional quote after the key covers
        // JSON. The value stops at &, whitespace, comma, semicolon, quote, } or ], so in
        // "password=abc&x=1" only "password=abc" matches.
        credentialPattern = new Regex("(?i)\\b(password|passwd|pass|pwd|secret|token|access_token|refresh_token|id_token|accesstoken|refreshtoken|api_key|apikey|api-key|x-api-key|auth|authorization|signature|sig|username|user_name|user|login|mac|key|session|sessionid|session_id|jwt|cookie|xtream_password|xtream_username|email|client_secret)\\b([\"']?)\\s*[=:]\\s*(?:\"[^\"]*\"|'[^']*'|[^&\\s,;\"'}\\]]+)");
        bearerPattern = new Regex("(?i)\\b(Bearer|Basic)\\s+[A-Za-z0-9._~+/=\\-]{6,}");
        jwtPattern = new Regex("\\beyJ[A-Za-z0-9_\\-]+\\.[A-Za-z0-9_\\-]+\\.[A-Za-z0-9_\\-]+");
        emailPattern = new Regex("[A-Za-z0-9._%+\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,}");
        macAddressPattern = new Regex("\\b(?:[0-9A-Fa-f]{2}[:\\-]){5}[0-9A-Fa-f]{2}\\b");
        ipAddressPattern = new Regex("\\b((?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d))\\.(?:25[0-5]|2[0-4]\\d|1?\\d?\\d)\\b");
        longTokenPattern = new Regex("\\b(?=[A-Za-z0-9_\\-]*\\d)(?=[A-Za-z0-9_\\-]*[A-Za-z])[A-Za-z0-9_\\-]{32,}\\b");
    }
}
