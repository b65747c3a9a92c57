/*
 * Decides whether a newer app build exists and returns it as an UpdateCheckResult. It first reads
 * a JSON version record from the R2 endpoint, using an ETag and cached fields in SharedPreferences
 * so that a 304 reply can rebuild the last result. Starting from that version, or from the
 * installed one, it probes the download host for APKs with higher patch numbers and then for the
 * next minor. The static web endpoint is queried only when no newer downloadable build was found,
 * and at most once per twelve hours. All HTTP and parse failures end up as a failed Result from
 * check.
 */
package tv.mitalin.iptv.util

import android.content.Context
import com.google.gson.JsonParser
import okhttp3.Request

/**
 * Performs the version-check HTTP(S) calls. It queries the R2 endpoint
 * first, probes the download host for newer patch and minor builds, and
 * falls back to the static web endpoint only when no newer version was
 * found that way.
 */
class AppUpdateChecker(
    private val context: Context,
    private val baseUrl: String
) {
    /**
     * Runs a single update check and captures any Throwable in the
     * returned [Result].
     */
    fun check(): Result<UpdateCheckResult> = runCatching { checkForUpdate() }

    /**
     * Runs three stages in order: R2 lookup, host probing, then static fallback. Each later stage
     * starts from what the earlier one left in the server* variables, and the method returns as
     * soon as a stage yields a code above the installed one with a non-blank APK URL.
     */
    private fun checkForUpdate(): UpdateCheckResult {
        val cur = AppUpdateManager.getCurrentVersion(context)
        val curName = cur.first; val curCode = cur.second
        // This one private preferences file holds the R2 cache, both ETags and the static-check
        // timestamp.
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // Any failure on the R2 path just means there is no R2 result.
        val r2Result = runCatching {
            val endpoint = Request.Builder().url(R2_UPDATE_ENDPOINT).get()
            val r2ETag = prefs.getString("r2_etag", null)
            // The ETag is stored only after a successful R2 read, so the first check never sends
            // If-None-Match.
            if (r2ETag != null) endpoint.header("If-None-Match", r2ETag)
            // The response is closed by use, and the block's value, a result or null, becomes
            // r2Result.
            AppUpdateManager.httpClient.value.newCall(endpoint.build()).execute().use { r2Resp ->
                if (r2Resp.code == 304) {
                    // Prefilled from last cached response.
                    val cachedVCode = prefs.getLong("r2_code", 0)
                    val cachedName = prefs.getString("r2_name", null)
                    val cachedApkUrl = prefs.getString("r2_apk_url", null)
                    // A cached result is rebuilt only when code, name and URL are all present;
                    // otherwise a 304 behaves like a failed R2 call.
                    if (cachedVCode > 0 && !cachedName.isNullOrBlank() && !cachedApkUrl.isNullOrBlank()) {
                        val fileSizeBytes = prefs.getLong("r2_size", 0)
                        val updatedAt = prefs.getString("r2_updated", "") ?: ""
                        val releaseNotes = prefs.getString("r2_notes", "") ?: ""
                        val sha256 = prefs.getString("r2_sha", "") ?: ""
                        UpdateCheckResult(
                            true, cachedName, cachedVCode, curName, curCode,
                            cachedApkUrl, fileSizeBytes, updatedAt, releaseNotes, sha256
                        )
                    } else null
                } else if (r2Resp.isSuccessful) {
                    val body = r2Resp.body?.string()
                    // A blank or non-object body makes asJsonObject throw, which the enclosing
                    // runCatching turns into a null r2Result.
                    val obj = JsonParser.parseString(body ?: "").asJsonObject
                    val v = obj.get("versionName")?.takeUnless { e -> e.isJsonNull }?.asString ?: curName
                    val c = obj.get("versionCode")?.takeUnless { e -> e.isJsonNull }?.asLong ?: curCode
                    val rawApk = obj.get("apkUrl")?.takeUnless { e -> e.isJsonNull }?.asString
                    // An untrusted or missing apkUrl is replaced by a URL built from name and
                    // code, for example "1.4.2" and 42 give ".../app-1.4.2-42.apk".
                    val apk = if (rawApk.isNullOrBlank() || !AppUpdateManager.isTrustedUrl(rawApk))
                        "$R2_PROBE_DOMAIN/app-$v-$c.apk" else rawApk
                    val fileSizeBytes = obj.get("fileSizeBytes")?.takeUnless { e -> e.isJsonNull }?.asLong ?: 0L
                    val updatedAt = obj.get("updatedAt")?.takeUnless { e -> e.isJsonNull }?.asString ?: ""
                    val releaseNotes = obj.get("releaseNotes")?.takeUnless { e -> e.isJsonNull }?.asString ?: ""
                    val sha256 = obj.get("sha256")?.takeUnless { e -> e.isJsonNull }?.asString?.trim() ?: ""

                    // Stores every field the 304 branch above reads back, so the two branches must
                    // use the same keys.
                    prefs.edit()
                        .putString("r2_etag", r2Resp.header("ETag"))
                        .putLong("r2_code", c)
                        .putString("r2_name", v)
                        .putString("r2_apk_url", apk)
                        .putLong("r2_size", fileSizeBytes)
                        .putString("r2_updated", updatedAt)
                        .putString("r2_notes", releaseNotes)
                        .putString("r2_sha", sha256)
                        .apply()

                    UpdateCheckResult(
                        true, v, c, curName, curCode,
                        apk, fileSizeBytes, updatedAt, releaseNotes, sha256
                    )
                } else null
            }
        }.getOrNull()

        // Start from the R2 result, or the installed version when there is none.
        var serverName = r2Result?.serverVersionName ?: curName
        // With no R2 result the installed code is the baseline, so only probing or the static
        // endpoint can find an update.
        var serverCode = r2Result?.serverVersionCode ?: curCode
        var serverApk = r2Result?.apkUrl ?: ""
        var serverFileSize = r2Result?.fileSizeBytes ?: 0L
        var serverUpdatedAt = r2Result?.updatedAt ?: ""

        // Probe the download host for newer patch and minor builds.
        var releaseNotes = ""
        var sha256 = ""

        // A non-semver version name skips the probing.
        val parts = SEMVER_PATTERN.matchEntire(serverName.trim())
        if (parts != null) {
            val major = parts.groupValues[1].toInt()
            val minor = parts.groupValues[2].toInt()
            val basePatch = parts.groupValues[3].toInt()
            // Kept separate from serverCode so every probed code is offset from the starting code,
            // not from the last hit.
            val baseCode = serverCode
            // Reset on each hit, so a single missing patch is skipped over but two in a row end
            // the walk.
            var consecutiveMisses = 0
            var discoveredCode = baseCode

            // Patch walk: probe up to 25 patches, stopping after two misses in a row.
            for (patchOffset in 1..25) {
                val patch = basePatch + patchOffset
                val ver = "$major.$minor.$patch"
                // The code rises by one per patch step. From "1.4.2" and code 42, offset 1 probes
                // app-1.4.3-43.apk; if 43 exists and 44 and 45 do not, the walk stops after 45
                // with 1.4.3 and 43.
                val code = baseCode + patchOffset
                val pUrl = "$R2_PROBE_DOMAIN/app-$ver-$code.apk"
                // A non-null result counts as a hit, and its first value is the size and its
                // second the update time.
                val probeResult = AppUpdateManager.probeDownloadMetadata(pUrl)
                if (probeResult != null) {
                    serverFileSize = probeResult.first
                    serverUpdatedAt = probeResult.second
                    serverName = ver
                    serverCode = code
                    serverApk = pUrl
                    discoveredCode = code
                    consecutiveMisses = 0
                } else {
                    consecutiveMisses++
                    if (consecutiveMisses >= 2) break
                }
            }

            // Minor bump: if no patch was found, try the next minor with patch 0.
            if (discoveredCode == baseCode) {
                // The next minor gets the base code plus one, so "1.4.2" and code 42 probe
                // app-1.5.0-43.apk.
                val nextMinor = minor + 1
                val ver = "$major.$nextMinor.0"
                val code = baseCode + 1
                val mUrl = "$R2_PROBE_DOMAIN/app-$ver-$code.apk"
                val probeResult = AppUpdateManager.probeDownloadMetadata(mUrl)
                if (probeResult != null) {
                    serverFileSize = probeResult.first
                    serverUpdatedAt = probeResult.second
                    serverName = ver
                    serverCode = code
                    serverApk = mUrl
                }
            }
        }

        // Release notes come from the R2 result; its checksum is only
        // used when its version code matches the one found.
        if (serverCode > curCode && serverApk.isNotBlank()) {
            releaseNotes = r2Result?.releaseNotes ?: ""
            // A probed build is a different file from the one R2 described, so the R2 checksum is
            // dropped unless the codes match.
            if (r2Result != null && serverCode == r2Result.serverVersionCode) {
                sha256 = r2Result.sha256
            }
            return UpdateCheckResult(
                available = true,
                serverVersionName = serverName,
                serverVersionCode = serverCode,
                installedVersionName = curName,
                installedVersionCode = curCode,
                apkUrl = serverApk,
                fileSizeBytes = serverFileSize,
                updatedAt = serverUpdatedAt,
                releaseNotes = releaseNotes,
                sha256 = sha256
            )
        }

        // Fallback: static JSON endpoint, queried at most once per interval.
        val now = System.currentTimeMillis()
        val lastStaticCheck = prefs.getLong("last_static_check_ms", 0)
        // Within twelve hours of the last static attempt no network call is made and the installed
        // version is reported.
        if (now - lastStaticCheck < STATIC_CHECK_INTERVAL_MS) {
            return UpdateCheckResult(
                available = false,
                serverVersionName = curName,
                serverVersionCode = curCode,
                installedVersionName = curName,
                installedVersionCode = curCode,
                apkUrl = D2_LATEST_APK_URL
            )
        }
        // The timestamp is written before the request, so a failed or unreachable static endpoint
        // also waits out the full interval.
        prefs.edit().putLong("last_static_check_ms", now).apply()

        val versionRequest = Request.Builder().url("$baseUrl/downloads/apk-version.json").get()
        val staticETag = prefs.getString("static_etag", null)
        // The ETag is sent if present; a 304 reply is not a 2xx code, so it takes the
        // not-successful branch below.
        if (staticETag != null) versionRequest.header("If-None-Match", staticETag)

        return AppUpdateManager.followRedirects(versionRequest.build())
            .use { versionResponse ->
            if (!versionResponse.isSuccessful) {
                UpdateCheckResult(
                    available = false,
                    serverVersionName = curName,
                    serverVersionCode = curCode,
                    installedVersionName = curName,
                    installedVersionCode = curCode,
                    apkUrl = D2_LATEST_APK_URL
                )
            } else {
                val freshBody = versionResponse.body?.string()
                val freshObj = JsonParser.parseString(freshBody ?: "").asJsonObject
                val freshVersionName = freshObj.get("versionName")?.takeUnless { e -> e.isJsonNull }?.asString ?: curName
                val freshVersionCode = freshObj.get("versionCode")?.takeUnless { e -> e.isJsonNull }?.asLong ?: curCode
                val rawApkUrl = freshObj.get("apkUrl")?.takeUnless { e -> e.isJsonNull }?.asString
                val apkPath = freshObj.get("apkPath")?.takeUnless { e -> e.isJsonNull }?.asString ?: "/downloads/app-latest.apk"
                // The choice runs in order: a trusted apkUrl, then apkPath when it is an absolute
                // http(s) URL and trusted, else the latest-APK URL. The default relative apkPath
                // therefore always ends on the last choice.
                val apkUrl = if (rawApkUrl != null && rawApkUrl.isNotBlank() &&
                    AppUpdateManager.isTrustedUrl(rawApkUrl)) {
                    rawApkUrl
                } else if (apkPath.startsWith("http") &&
                    AppUpdateManager.isTrustedUrl(apkPath)) {
                    apkPath
                } else {
                    D2_LATEST_APK_URL
                }
                val freshFileSizeBytes = freshObj.get("fileSizeBytes")?.takeUnless { e -> e.isJsonNull }?.asLong ?: 0L
                val freshUpdatedAt = freshObj.get("updatedAt")?.takeUnless { e -> e.isJsonNull }?.asString ?: ""
                val freshReleaseNotes = freshObj.get("releaseNotes")?.takeUnless { e -> e.isJsonNull }?.asString ?: ""
                val freshSha256 = freshObj.get("sha256")?.takeUnless { e -> e.isJsonNull }?.asString?.trim() ?: ""

                // The ETag is updated only after a successful read, so a later 304 refers to the
                // body parsed here.
                prefs.edit().putString("static_etag", versionResponse.header("ETag")).apply()

                // Version fields fall back to the installed name and code when the JSON omits
                // them.
                UpdateCheckResult(
                    available = true,
                    serverVersionName = freshVersionName,
                    serverVersionCode = freshVersionCode,
                    installedVersionName = curName,
                    installedVersionCode = curCode,
                    apkUrl = apkUrl,
                    fileSizeBytes = freshFileSizeBytes,
                    updatedAt = freshUpdatedAt,
                    releaseNotes = freshReleaseNotes,
                    sha256 = freshSha256,
                )
            }
        }
    }

    private companion object {
        /**
         * Name of the SharedPreferences file used for the R2 cache, both ETags and the
         * static-check timestamp.
         */
        const val PREFS_NAME = "app_update_http_cache"
        const val R2_UPDATE_ENDPOINT = "https://downloads.app.example/apk-version.json"
        const val R2_PROBE_DOMAIN = "https://downloads.app.example"
        const val D2_LATEST_APK_URL = "https://downloads.app.example/app-latest.apk"

        // 12 hours.
        const val STATIC_CHECK_INTERVAL_MS = 43200000L
        /**
         * Only three dot-separated digit groups match, so names such as "v1.4.2" or "1.4.2-beta"
         * skip both probing stages.
         */
        val SEMVER_PATTERN = Regex("^(\\d+)\\.(\\d+)\\.(\\d+)$")
    }
}
