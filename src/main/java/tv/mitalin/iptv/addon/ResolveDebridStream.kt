/*
 * Resolves an addon stream to a debrid link by trying each active provider in the store's order
 * and returning the first success. One magnet URI is built up front and shared by every attempt,
 * and providers with a blank API key are skipped. Each step is logged under a short session id so
 * that one call's lines can be grouped. When nothing succeeds, the last provider error is
 * returned.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import android.os.SystemClock
import tv.mitalin.iptv.data.DiagnosticLog
import java.util.UUID

suspend fun resolveDebridStream(
    context: Context,
    stream: AddonStream,
    season: Int?,
    episode: Int?,
): Result<DirectDebridResolver.ResolvedDebridStream> {
    // The first eight characters of a random UUID, used only to tie this call's log lines
    // together.
    val sid = UUID.randomUUID().toString().take(8)
    val store = DebridStore(context)
    // This order sets fallback priority, so later providers are called only after earlier ones
    // fail or are skipped.
    val providers = store.activeProvidersInOrder()
    DiagnosticLog.log("debrid", 30, "begin sid=$sid build=github enabled=${store.enabled} providers=${providers.joinToString(",") { it.id }} preferred=${store.preferredProvider} cachedOnly=${store.cachedOnly} shape=${stream.shape()} hash=${stream.infoHash?.take(8)}", "debrid")
    if (providers.isEmpty()) {
        DiagnosticLog.log("debrid", 30, "sid=$sid outcome=fail reason=no-providers", "debrid")
        return Result.failure(IllegalStateException("No Debrid API key configured."))
    }
    // A null magnet fails the whole call, because run is inline and the return leaves
    // resolveDebridStream, not just the block.
    val magnet =
        DirectDebridResolver.buildMagnetUri(stream)
            ?: run {
                DiagnosticLog.log("debrid", 30, "sid=$sid outcome=fail reason=no-magnet", "debrid")
                return Result.failure(IllegalArgumentException("Stream does not contain a valid infoHash or magnet link."))
            }
    // Skipped providers never set this, so it stays null if every key is blank.
    var lastError: Throwable? = null
    providers.forEach { provider ->
        val apiKey = store.apiKeyFor(provider)
        // Moves to the next provider without logging and without touching lastError.
        if (apiKey.isBlank()) {
            return@forEach
        }
        val startedAt = SystemClock.elapsedRealtime()
        // runCatching turns any exception from a provider call into a failure, so the loop goes on
        // to the next provider.
        runCatching {
                when (provider) {
                    DebridProvider.REAL_DEBRID ->
                        DirectDebridResolver.resolveRealDebrid(
                            apiKey = apiKey,
                            magnetUri = magnet,
                            stream = stream,
                            season = season,
                            episode = episode,
                            cachedOnly = store.cachedOnly,
                        )
                    DebridProvider.TORBOX ->
                        DirectDebridResolver.resolveTorBox(
                            apiKey = apiKey,
                            magnetUri = magnet,
                            stream = stream,
                            season = season,
                            episode = episode,
                            cachedOnly = store.cachedOnly,
                        )
                    // Unlike the other three providers, Premiumize is not passed the cachedOnly
                    // setting.
                    DebridProvider.PREMIUMIZE ->
                        DirectDebridResolver.resolvePremiumize(
                            apiKey = apiKey,
                            magnetUri = magnet,
                            stream = stream,
                            season = season,
                            episode = episode,
                        )
                    DebridProvider.ALLDEBRID ->
                        DirectDebridResolver.resolveAllDebrid(
                            apiKey = apiKey,
                            magnetUri = magnet,
                            stream = stream,
                            season = season,
                            episode = episode,
                            cachedOnly = store.cachedOnly,
                        )
                }
            }
            .onSuccess { resolved ->
                DiagnosticLog.log("debrid", 30, "sid=$sid provider=${provider.id} outcome=ok ms=${SystemClock.elapsedRealtime() - startedAt} file=${resolved.filename?.substringAfterLast('.', "?") ?: "?"}", "debrid")
                // This is a non-local return through the inline forEach and onSuccess, so it exits
                // the function and skips any remaining providers.
                return Result.success(resolved)
            }
            .onFailure { error ->
                lastError = error
                DiagnosticLog.log("debrid", 30, "sid=$sid provider=${provider.id} outcome=fail ms=${SystemClock.elapsedRealtime() - startedAt} err=${error.javaClass.simpleName} msg=${error.message?.take(160)}", "debrid")
            }
    }
    // The tried count is the full provider list, which includes providers skipped for a blank key.
    DiagnosticLog.log("debrid", 30, "sid=$sid outcome=fail tried=${providers.size} last=${lastError?.message?.take(160)}", "debrid")
    // When every provider was skipped, lastError is null and the generic IllegalStateException is
    // returned instead.
    return Result.failure(lastError ?: IllegalStateException("Could not resolve stream through configured Debrid service."))
}
