package tv.mitalin.iptv.data

import com.google.gson.JsonObject
import http.Request
import network.HttpClient
import java.util.concurrent.TimeUnit

/**
 * Loads the account config through [SettingsSync], falling back to a direct
 * `/api/config` request when that path answers with HTTP 404 or 405.
 */
internal class SyncConfigLoader(
    private val provider: AccountApiClient,
    private val token: String,
    private val view: String?,
) {
    suspend fun load(): JsonObject? {
        // Without an app context the settings sync is skipped and the config is fetched directly.
        provider.appContext?.let { context ->
            runCatching {
                val result = SettingsSync(
                    context = context,
                    baseUrl = provider.baseUrl,
                    cache = EncryptedAccountCache(context),
                    configFetcher = InitialConfigFetcher(token = token, rawView = view, sync = provider),
                    profileFieldsFetcher = ProfileFieldsFetcher(provider, token),
                    channelChangesFetcher = ChannelChangesFetcher(provider, token),
                    namespace = SyncedEpgPlan.sharedCacheNamespace(token),
                ).syncSettings(view)
                provider.currentUserId = result.revision
                // runCatching is inline, so this return leaves load() itself. The direct request
                // below runs only after a 404 or 405.
                return result.config
            }.onFailure { error ->
                val apiError = error as? ApiException
                // Errors that are not an ApiException have a null status. Null is not in the set,
                // so those errors are rethrown too.
                if (apiError?.statusCode !in setOf(404, 405)) throw error
            }
        }
        val sync = view.isNullOrBlank()
        val path = if (sync) "/api/config?view=sync" else "/api/config?view=$view"
        val request =
            Request
                .Builder()
                .url("${provider.baseUrl}$path")
                .header("Authorization", "Bearer $token")
                .noCache()
        // Send If-Catalogue-Revision only on full-mode requests where we
        // previously stored the catalogue revision for this exact token.
        // This lets the backend skip sending channels/groups when nothing
        // changed — the server responds with catalogueUnchanged:true.
        if (sync && provider.pendingDeviceCode == token) {
            provider.sessionEmail?.let { request.header("If-Catalogue-Revision", it) }
        }
        val cached = provider.profileCache[path]?.takeIf { it.token == token }
        cached?.let { request.header("If-Config-Revision", it.revision) }
        val response =
            HttpClient(provider.apiClient.newBuilder().timeout(30, TimeUnit.SECONDS)).newCall(request.build()).execute()
        // A 304 without a cached entry falls through to parseResponse. Returning a copy keeps
        // callers from mutating the cached object.
        if (response.code == 304 && cached != null) {
            response.close()
            provider.currentUserId = cached.revision
            return cached.value.deepCopy()
        }
        return provider.parseResponse(response)?.let { body ->
            provider.currentUserId = body["updatedAt"]?.takeUnless { it.isJsonNull }?.asString
            val config = body.getAsJsonObject("config")
            if (config != null) {
                if (sync) {
                    // When catalogueUnchanged=true the server may omit channels
                    // and groups entirely.  Pull them from the in-memory cache
                    // (cachedAccountState) and splice them back in.
                    val unchanged = body["catalogueUnchanged"]?.asBoolean == true
                    // This check reads the token before it is overwritten below, so it must stay
                    // ahead of that assignment.
                    if (unchanged && provider.pendingDeviceCode == token) {
                        listOf("channels", "groups").forEach { field ->
                            if (!config.has(field)) {
                                provider.cachedAccountState?.get(field)?.let { config.add(field, it.deepCopy()) }
                            }
                        }
                    }
                    provider.pendingDeviceCode = token
                    provider.sessionEmail = body["catalogueRevision"]?.takeUnless { it.isJsonNull }?.asString
                    // Snapshot post-merge catalogue so catalogueUnchanged optimisation
                    // works correctly on the *next* refresh.
                    provider.cachedAccountState =
                        JsonObject().apply {
                            listOf("channels", "groups").forEach { field ->
                                config.get(field)?.let { add(field, it.deepCopy()) }
                            }
                        }
                }
                // When updatedAt is absent there is no revision. Nothing is cached, and the next
                // request carries no If-Config-Revision.
                provider.currentUserId?.let { revision ->
                    provider.profileCache[path] = CachedConfig(token, revision, config.deepCopy())
                }
            }
            // A body without a config object yields null and leaves both caches untouched.
            config
        }
    }
}
