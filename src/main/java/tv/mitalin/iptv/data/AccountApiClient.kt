/*
 * Talks JSON over HTTPS to the account service. It covers device linking and password sign-in,
 * account status, per-profile watch state, playlist and parental uploads, and session token
 * refresh. The suspend request methods run on Dispatchers.IO, and most go through postJson,
 * postJsonGet or postStateJson, which hand the reply to parseResponse; that function turns non-2xx
 * replies into ApiException. Watch state is read in two steps: loadWatchState fetches the changed
 * profiles and holds their revisions in revisionsByProfile, and commitWatchRevisions must then
 * persist them. Token refresh runs under the companion's tokenRefreshLock, so it is serialized
 * across instances.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.os.Build
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.EventListener
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.data.model.Category

/**
 * The optional context is reduced to its application context; when it is absent, session lookups
 * fall back to IptvApplication.appContext. deviceId and deviceName are only added to the
 * device-link and sign-in bodies, and each is left out of the JSON when null.
 */
class AccountApiClient(
    context: Context? = null,
    private val deviceId: String? = null,
    private val deviceName: String? = Build.MODEL,
) {
    /**
     * Prefixes every request URL and is part of the keys used in WatchRegistry and
     * authResultCache.
     */
    @JvmField internal val baseUrl: String = "https://mitalin.tv"
    private val appContext: Context? = context?.applicationContext

    init {
        // Parsing failures count as insecure, so a malformed baseUrl also fails the require below.
        val secure = runCatching {
            val uri = URI(baseUrl)
            // The URL must use the https scheme and have a host, with no user info, query or
            // fragment embedded in it.
            uri.userInfo == null && uri.query == null && uri.fragment == null && uri.host != null &&
                uri.scheme == "https"
        }.getOrDefault(false)
        require(secure) { "Account connections require HTTPS." }
    }

    var cachedText: String? = null
    var cachedKey: String? = null
    var cachedLabel: String? = null
    var cachedJson: JsonObject? = null
    /**
     * Set by loadWatchState to the profile that was active during the load; commitWatchRevisions
     * stores it as the last committed active profile for the account.
     */
    var activeProfileName: String? = null

    /** The revision (updatedAt) of the account configuration this client last read or wrote. */
    @Volatile
    var currentUserId: String? = null

    /** [currentUserId] under the name the live sync reads it by. */
    val syncedRevision: String? get() = currentUserId

    /**
     * The shared companion client with 20-second timeouts. refreshSession calls it directly, so
     * the refresh request does not pass through the interceptors or event listener added to
     * httpClient.
     */
    private val baseClient: OkHttpClient = baseHttpClient

    /**
     * Built from baseClient through newBuilder, so it shares the connection pool and dispatcher
     * but has longer timeouts. It adds AuthInterceptor as an application interceptor and
     * AuthRestoreInterceptor at network level.
     */
    @JvmField internal val httpClient: OkHttpClient = baseClient.newBuilder()
        .connectTimeout(30L, TimeUnit.SECONDS)
        .readTimeout(120L, TimeUnit.SECONDS)
        .writeTimeout(120L, TimeUnit.SECONDS)
        .eventListenerFactory(DispatchAdapter(this, 0))
        .addInterceptor(AuthInterceptor(this))
        .addNetworkInterceptor(AuthRestoreInterceptor())
        .build()

    internal val requestMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Created lazily from httpClient's settings; postJson derives the 45-second read-timeout
     * client for slow endpoints from this one.
     */
    internal val apiClient: OkHttpClient by lazy { httpClient.newBuilder().build() }

    private val instanceCache = ConcurrentHashMap<String, Any>()

    /**
     * Revisions from the most recent loadWatchState, keyed by profile name in load order. They
     * stay pending until commitWatchRevisions writes them and clears the map.
     */
    private val revisionsByProfile = LinkedHashMap<String, String>()

    /**
     * Unauthenticated request. An empty reply throws ApiException(500); missing code, secret or
     * url fields become empty strings, while expiresAt stays null.
     */
    suspend fun startDeviceLink(): DeviceLink {
        val payload = JsonObject().apply {
            deviceId?.let { addProperty("deviceId", it) }
            deviceName?.let { addProperty("deviceName", it) }
        }
        val json = postJson("/api/device-link", payload.toString(), token = null)
            ?: throw ApiException(500, "Could not start device link")
        val code = json.get("code")?.asString ?: ""
        val secret = json.get("secret")?.asString ?: ""
        val url = json.get("url")?.asString ?: ""
        val expiresAt = json.get("expiresAt")?.asString
        return DeviceLink(code, secret, url, expiresAt)
    }

    /**
     * Returns null while the link is pending, and also when a linked reply carries no token. A
     * 404, an empty body, "expired" or any unknown status all end in IOException("Link expired").
     */
    suspend fun pollDeviceLinkToken(code: String, secret: String): AccountSignInResult? {
        val json = try {
            postJsonGet("/api/device-link/$code/token", linkSecret = secret)
        } catch (e: ApiException) {
            if (e.statusCode == 404) throw IOException("Link expired")
            throw e
        } ?: throw IOException("Link expired")
        return when (json.get("status")?.asString) {
            "pending" -> null
            "linked" -> {
                val token = json.get("token")?.asString ?: return null
                val refreshToken = json.get("refreshToken").asStringOrNull()
                val tokenExpiresAt = json.get("tokenExpiresAt").asStringOrNull()
                val email = json.get("email").asStringOrNull() ?: ""
                // When the reply carries isPremium, entitlement is taken from it directly. With
                // isPremium true and neither plan nor isLifetime present, plan becomes "lifetime"
                // and isLifetime becomes true; the plan comparison here is case-sensitive.
                if (json.has("isPremium") && !json.get("isPremium").isJsonNull) {
                    val isPremium = json.get("isPremium").asBoolean
                    val plan = json.get("plan").asStringOrNull() ?: if (isPremium) "lifetime" else "free"
                    val isLifetime = json.get("isLifetime").asBooleanOrNull() ?: (plan == "lifetime")
                    val expiresAt = json.get("entitlementExpiresAt").asStringOrNull()
                    val serverNow = json.get("serverNow").asStringOrNull()
                    return AccountSignInResult(
                        token, email, isPremium, plan, isLifetime, expiresAt, serverNow,
                        refreshToken, tokenExpiresAt,
                    )
                }
                // Without entitlement in the reply, the account endpoint is asked with the new
                // token. Any failure is swallowed, giving a free, non-lifetime result with no
                // expiry. The link reply's email is used when the account email is missing or
                // blank.
                val account = runCatching { fetchAccount(token) }.getOrNull()
                val resolvedEmail = account?.email?.let { if (it.isBlank()) email else it } ?: email
                AccountSignInResult(
                    token,
                    resolvedEmail,
                    account?.isPremium ?: false,
                    account?.plan ?: "free",
                    account?.isLifetime ?: false,
                    account?.entitlementExpiresAt,
                    account?.serverNow,
                    refreshToken,
                    tokenExpiresAt,
                )
            }
            "expired" -> throw IOException("Link expired")
            else -> throw IOException("Link expired")
        }
    }

    /**
     * isPremium is false when the field is missing or null, and plan defaults to "free".
     * isLifetime falls back to a case-insensitive plan check, so plan "LIFETIME" yields true.
     */
    suspend fun fetchAccount(token: String): AccountStatus {
        val json = postJsonGet("/api/account", token) ?: throw IOException("Empty response from /api/account")
        val email = json.get("email").asStringOrNull() ?: ""
        val plan = json.get("plan").asStringOrNull() ?: "free"
        val isLifetime = json.get("isLifetime").asBooleanOrNull() ?: plan.equals("lifetime", true)
        val isPremium = json.has("isPremium") && !json.get("isPremium").isJsonNull && json.get("isPremium").asBoolean
        val expiresAt = json.get("entitlementExpiresAt").asStringOrNull()
        val serverNow = json.get("serverNow").asStringOrNull()
        return AccountStatus(email, isPremium, plan, isLifetime, expiresAt, serverNow)
    }

    /**
     * Returns a replacement for a token the server rejected, or null. It needs a context and a
     * token that AuthTokenUtils treats as a session token. Only the stored session matching the
     * failed token, by exact or normalized comparison, is considered.
     */
    fun recoverSessionToken(failedToken: String): String? {
        val context = appContext ?: IptvApplication.appContext ?: return null
        val sessionStore = AccountSessionStore(context)
        if (!AuthTokenUtils.isSessionToken(context, failedToken)) return null
        var recovered: String? = null
        // Shared with ensureFreshToken on the companion, so at most one refresh runs at a time
        // across all instances.
        synchronized(tokenRefreshLock) {
            val session = sessionStore.readSession()
            if (session != null && tokensMatch(session.token, failedToken)) {
                // When the stored token matches only after normalization, its stored form is
                // returned without a network call. An identical token goes to refreshSession.
                if (session.token != failedToken && !session.token.isBlank()) {
                    recovered = session.token
                } else {
                    try {
                        val refreshed = refreshSession(session.token, session.refreshToken)?.token
                        if (refreshed == null) {
                            DiagnosticLog.log("auth", "session token refresh returned no token", "auth")
                        }
                        recovered = refreshed
                    } catch (e: Exception) {
                        // Only the exception's class name is logged; the refresh failure then
                        // yields null.
                        DiagnosticLog.log(
                            "auth",
                            "session token refresh failed type=" + e.javaClass.simpleName,
                            "auth",
                        )
                    }
                }
            }
        }
        return recovered
    }

    /**
     * Reads the whole state in one request. An empty body or a missing profiles object gives an
     * empty map. Each profile value must be a JSON object, or asJsonObject throws.
     */
    suspend fun fetchProfiles(token: String): Map<String, JsonObject> {
        val json = postJsonGet("/api/state", token) ?: return emptyMap()
        val profiles = json.get("profiles")?.asJsonObject ?: return emptyMap()
        return profiles.entrySet().associate { (name, profile) -> name to profile.asJsonObject }
    }

    /**
     * Downloads only the profiles whose server revision differs from the last committed one,
     * unless force is set. Call commitWatchRevisions after the result has been applied, so the
     * recorded revisions match the local data.
     */
    suspend fun loadWatchState(
        context: Context,
        token: String,
        force: Boolean,
    ): Map<String, JsonObject> {
        val manifest = postJsonGet("/api/state?revisions=1", token)
            ?: throw IOException("Could not check watch state.")
        // A server that sends no revisions object gets the full fetchProfiles path, and
        // revisionsByProfile is left untouched.
        val revisions = manifest.getAsJsonObject("revisions")
            ?: return fetchProfiles(token)
        // Caches whether the server reports state protocol 2 for this token.
        setAuthResultCache(token, manifest.get("stateProtocol")?.asInt == 2)
        val preferences = context.getSharedPreferences("account-watch-revisions", Context.MODE_PRIVATE)
        // Preference keys use the token's SHA-256 hash rather than the raw token.
        val accountPart = hashToken(token)
        val activeName = context
            .getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
            .getString("active_profile", "Default") ?: "Default"
        activeProfileName = activeName
        // True when no active profile has been committed for this account yet, or when a different
        // one was committed.
        val activeChanged = preferences.getString("active:$accountPart", null) != activeName
        val loaded = LinkedHashMap<String, JsonObject>()
        // Cleared first, so only this load's revisions are pending for the next commit.
        revisionsByProfile.clear()
        for ((profileName, element) in revisions.entrySet()) {
            if (!element.isJsonPrimitive) continue
            val nextRevision = element.asString
            // A non-active profile whose profile_<name>.json is missing from filesDir is fetched
            // even when its revision is unchanged.
            val localMissing = profileName != activeName &&
                !File(context.filesDir, "profile_$profileName.json").exists()
            // Skip rule, for example: stored "<hash>:Kids" is "r5", the manifest says "r5", the
            // file exists, Kids is not active and force is false, so Kids is skipped. After a
            // switch of active profile, the active one is fetched even with an unchanged revision.
            if (!force && !localMissing &&
                preferences.getString("$accountPart:$profileName", null) == nextRevision &&
                (!activeChanged || profileName != activeName)
            ) continue
            // One GET per changed profile, with the name URL-encoded. An empty body throws and
            // aborts the whole load before anything is committed.
            val selected = postJsonGet(
                "/api/state?profile=" + URLEncoder.encode(profileName, "UTF-8"), token
            ) ?: throw IOException("Could not load watch state.")
            // Every object-valued profile in the reply is merged in under the name the reply gives
            // it; entries that are not objects are dropped.
            selected.getAsJsonObject("profiles")?.entrySet()?.forEach { (name, payload) ->
                if (payload.isJsonObject) loaded[name] = payload.asJsonObject
            }
            // The revision is taken from this per-profile reply, not from the manifest. When the
            // reply has none, nothing is recorded, and the next load fetches that profile again.
            selected.getAsJsonObject("revisions")
                ?.get(profileName)
                ?.takeIf { it.isJsonPrimitive }
                ?.asString
                ?.let { value -> revisionsByProfile[profileName] = value }
        }
        // Holds only the profiles that were downloaded; an empty map means nothing changed.
        return loaded
    }

    fun commitWatchRevisions(context: Context, token: String) {
        val accountPart = hashToken(token)
        // Records a fresh WatchRegistry sequence under the same key that pushWatchState checks,
        // for each profile just loaded.
        for (profileName in revisionsByProfile.keys) {
            WatchRegistry.markSequence(
                "$baseUrl:$accountPart:$profileName",
                WatchRegistry.nextSequence(),
            )
        }
        val editor = context.getSharedPreferences("account-watch-revisions", Context.MODE_PRIVATE).edit()
        for ((profileName, revision) in revisionsByProfile) {
            editor.putString("$accountPart:$profileName", revision)
        }
        activeProfileName?.let { editor.putString("active:$accountPart", it) }
        // apply writes the preferences asynchronously, and the in-memory values are visible at
        // once.
        editor.apply()
        // Cleared so a repeated commit does not rewrite stale revisions.
        revisionsByProfile.clear()
    }

    suspend fun pushWatchState(
        context: Context,
        token: String,
        profileName: String,
        resume: JsonArray,
        library: JsonArray,
        watched: JsonArray,
        deletedLibraryIds: JsonArray?,
        updatedAt: Long,
        localRevisions: Map<*, *>,
        sequence: Long,
    ): Any? {
        // Uploads are ordered per account and profile; the key combines baseUrl, the token hash
        // and the profile name.
        val accountPart = hashToken(token)
        val key = "$baseUrl:$accountPart:$profileName"
        // If a newer sequence was already marked for the key, for example 7 against this call's 5,
        // this throws before any request is sent.
        if (WatchRegistry.latestSequence(key) > sequence) {
            throw WatchStateSupersededException()
        }
        // Marks this sequence before the upload starts, so older calls that arrive later are
        // rejected by the check above.
        WatchRegistry.markSequence(key, sequence)
        // Returns whatever runWhileCurrent yields for the block; syncWatchState counts only true
        // as success.
        return WatchRegistry.runWhileCurrent(key, sequence) {
            pushLibraryState(token, profileName, resume, library, watched, deletedLibraryIds)
        }
    }

    /**
     * One profile's watch-state upload under the session token [deviceId]; true when the account
     * took it. A newer upload of the same profile makes this one throw
     * WatchStateSupersededException.
     */
    suspend fun syncWatchState(
        context: Context,
        deviceId: String,
        profileId: String,
        resumePlayback: JsonArray,
        addonLibrary: JsonArray,
        watchedEpisodes: JsonArray,
        deletedContentIds: JsonArray?,
        exportedAtMs: Long,
        libraryEvents: Map<*, *>,
        syncTimeMs: Long,
    ): Boolean = pushWatchState(
        context, deviceId, profileId, resumePlayback, addonLibrary, watchedEpisodes,
        deletedContentIds, exportedAtMs, libraryEvents, syncTimeMs,
    ) == true

    /**
     * Returns the credentials object, or null when the body or the field is absent.
     */
    suspend fun fetchPlaylistCredentials(token: String, playlistId: String): JsonObject? {
        val query = "/api/playlists/credentials?playlistId=$playlistId"
        val json = postJsonGet(query, token)
        return json?.get("credentials")?.asJsonObject
    }

    /**
     * The compressed catalogue is sent as given. The source block carries the capture time plus
     * the playlist's refresh time and credential version. The result is true only when the reply
     * has success true.
     */
    suspend fun publishDeviceCatalogue(
        token: String,
        playlist: WebPlaylist,
        compressed: String,
        capturedAt: Long,
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("playlistId", playlist.id)
            addProperty("compressed", compressed)
            add("source", JsonObject().apply {
                addProperty("capturedAt", capturedAt)
                addProperty("expectedRefreshedAt", playlist.lastRefreshedAt)
                addProperty("credentialVersion", playlist.credentialVersion)
            })
        }
        val json = postJson("/api/playlists/device-catalogue", payload.toString(), token) ?: return false
        return json.get("success")?.asBoolean == true
    }

    /**
     * Uses the 45-second read-timeout client; an empty body throws IOException.
     */
    suspend fun reconcileAccountPlaylists(token: String, payload: JsonObject): JsonObject {
        return postJson("/api/account-sync/playlists", payload.toString(), token)
            ?: throw IOException("Could not reconcile account playlists.")
    }

    suspend fun requestTraktPairing(
        token: String,
        profileId: String,
        action: String,
        payload: JsonObject,
    ): JsonObject {
        // Works on a deep copy so the caller's payload is not mutated; action and profileId
        // overwrite any same-named keys in the copy.
        val requestBody = payload.deepCopy()
        requestBody.addProperty("action", action)
        requestBody.addProperty("profileId", profileId)
        return postJson("/api/trakt/device", requestBody.toString(), token)
            ?: throw IOException("Trakt pairing is temporarily unavailable.")
    }

    suspend fun resolveChannels(token: String, playlistId: String, lookup: JsonArray): JsonArray {
        // Both the playlist id and the lookup array's JSON text are URL-encoded into the query
        // string.
        val query = "/api/channels?playlistId=${URLEncoder.encode(playlistId, "UTF-8")}" +
            "&lookup=${URLEncoder.encode(lookup.toString(), "UTF-8")}"
        val json = postJsonGet(query, token)
        return json?.getAsJsonArray("channels") ?: throw IOException("Could not resolve channels for account sync.")
    }

    /**
     * mediaType is sent under the key "feature", and each category is reduced to its id and name.
     * Returns true only on success true.
     */
    suspend fun pushParentalCategories(
        token: String,
        playlistId: String,
        mediaType: String,
        credentialVersion: String,
        capturedAt: Long,
        categories: List<Category>,
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("playlistId", playlistId)
            addProperty("feature", mediaType)
            addProperty("credentialVersion", credentialVersion)
            addProperty("capturedAt", capturedAt)
            add("categories", JsonArray().apply {
                categories.forEach { add(JsonObject().apply {
                    addProperty("id", it.categoryId)
                    addProperty("name", it.categoryName)
                }) }
            })
        }
        val json = postJson("/api/parental/categories", payload.toString(), token)
        return json?.get("success")?.asBoolean == true
    }

    /**
     * Checks a PIN with the account's parental service, or sets a new one: with [pin] null the
     * [currentPin] is verified, otherwise [pin] replaces it. The reply carries the grant.
     */
    suspend fun changeParentalPin(token: String, pin: String?, currentPin: String): JsonObject =
        withContext(Dispatchers.IO) { parentalPinRequest(this@AccountApiClient, token, pin, currentPin) }

    /**
     * The request object is forwarded unchanged. Returns false on an empty body or a missing
     * success flag.
     */
    suspend fun applyEpg(token: String, request: JsonObject): Boolean {
        val json = postJson("/api/epg/apply", request.toString(), token) ?: return false
        return json.get("success")?.asBoolean == true
    }

    /**
     * Posted to /api/state through postStateJson, so the body is never gzipped. deletedLibraryIds
     * is left out when it is null or empty.
     */
    suspend fun pushLibraryState(
        token: String,
        profileName: String,
        resume: JsonArray,
        library: JsonArray,
        watched: JsonArray,
        deletedLibraryIds: JsonArray?,
    ): Boolean {
        val payload = JsonObject().apply {
            addProperty("profile", profileName)
            add("resume", resume)
            add("library", library)
            add("watched", watched)
            if (deletedLibraryIds != null && deletedLibraryIds.size() > 0) add("deletedLibraryIds", deletedLibraryIds)
        }
        val json = postStateJson(payload.toString(), token) ?: return false
        return json.get("success")?.asBoolean == true
    }

    /**
     * Deletion confirmed by a device link code and secret instead of a password; false unless the
     * reply reports success.
     */
    suspend fun deleteAccountWithLink(token: String, linkCode: String, linkSecret: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("confirmDeletion", true)
            addProperty("linkCode", linkCode)
            addProperty("linkSecret", linkSecret)
        }
        val json = postJson("/api/account/delete", payload.toString(), token) ?: return false
        return json.get("success")?.asBoolean == true
    }

    suspend fun deleteAccountWithPassword(token: String, password: String): Boolean {
        val payload = JsonObject().apply {
            addProperty("confirmDeletion", true)
            addProperty("password", password)
        }
        val json = postJson("/api/account/delete", payload.toString(), token) ?: return false
        return json.get("success")?.asBoolean == true
    }

    /**
     * Posted directly with httpClient instead of postJson, so the body is never gzipped. Returns
     * the parsed reply, or null when there is none.
     */
    suspend fun toggleAccountSync(sessionToken: String, enabled: Boolean): JsonObject? =
        withContext(Dispatchers.IO) {
            val payload = JsonObject().apply { addProperty("enabled", enabled) }
            val builder = Request.Builder()
            builder.url("$baseUrl/api/account/live")
            builder.post(payload.toString().toRequestBody(requestMediaType))
            builder.header("Authorization", "Bearer $sessionToken")
            parseResponse(httpClient.newCall(builder.build()).execute())
        }

    /**
     * The code is trimmed before sending. The redeem reply only needs to be non-null; the returned
     * status comes from a fresh fetchAccount.
     */
    suspend fun redeemCode(token: String, code: String): AccountStatus {
        val payload = JsonObject().apply { addProperty("code", code.trim()) }
        postJson("/api/redeem", payload.toString(), token)
            ?: throw ApiException(500, "Could not redeem code")
        // Fetch updated status
        return fetchAccount(token)
    }

    suspend fun signIn(email: String, password: String): AccountSignInResult {
        val payload = JsonObject().apply {
            deviceId?.let { addProperty("deviceId", it) }
            deviceName?.let { addProperty("deviceName", it) }
            addProperty("email", email)
            addProperty("password", password)
        }
        val json = postJson("/api/auth/token", payload.toString(), token = null)
            ?: throw ApiException(500, "Sign in failed")
        // A missing token becomes ApiException(500) carrying the server's error text when there is
        // one.
        val token = json.get("token")?.asString
            ?: throw ApiException(500, json.get("error")?.asString ?: "Sign in failed")
        val refreshToken = json.get("refreshToken").asStringOrNull()
        val tokenExpiresAt = json.get("tokenExpiresAt").asStringOrNull()
        val hasPremium = json.has("isPremium") && !json.get("isPremium").isJsonNull
        val isPremium = hasPremium && json.get("isPremium").asBoolean
        val plan = json.get("plan").asStringOrNull() ?: if (isPremium) "lifetime" else "free"
        // Case-sensitive here: plan "Lifetime" without an isLifetime field gives false.
        val isLifetime = json.get("isLifetime").asBooleanOrNull() ?: plan.equals("lifetime")

        // Without entitlement data in the token response, the account endpoint is asked instead.
        if (!hasPremium) {
            // Failures are swallowed; with no account data, the token reply's values are used
            // below, which means free and non-premium when isPremium is absent.
            val account = runCatching { fetchAccount(token) }.getOrNull()
            if (account != null) {
                return AccountSignInResult(
                    token,
                    if (account.email.isBlank()) email else account.email,
                    account.isPremium,
                    account.plan,
                    account.isLifetime,
                    account.entitlementExpiresAt,
                    account.serverNow,
                    refreshToken,
                    tokenExpiresAt,
                )
            }
        }

        val expiresAt = json.get("entitlementExpiresAt").asStringOrNull()
        val serverNow = json.get("serverNow").asStringOrNull()

        return AccountSignInResult(
            token, email, isPremium, plan, isLifetime, expiresAt, serverNow,
            refreshToken, tokenExpiresAt,
        )
    }

    /**
     * Blocking call, run on the caller's thread. The refresh token is the explicit one, or else
     * the stored one. Returns null when both it and failedToken are blank, or when the reply lacks
     * a token.
     */
    fun refreshSession(failedToken: String, explicitRefreshToken: String?): AccountSignInResult? {
        val context = appContext ?: IptvApplication.appContext
        val sessionStore = context?.let(::AccountSessionStore)
        val stored = sessionStore?.readSession()
        val refreshToken = explicitRefreshToken ?: stored?.refreshToken
        if (failedToken.isBlank() && (refreshToken == null || refreshToken.isBlank())) return null

        // The failed token is sent both as currentToken and as token, and as the bearer header
        // below.
        val payload = JsonObject().apply {
            if (refreshToken != null && !refreshToken.isBlank()) addProperty("refreshToken", refreshToken)
            if (!failedToken.isBlank()) {
                addProperty("currentToken", failedToken)
                addProperty("token", failedToken)
            }
        }
        val builder = Request.Builder()
        builder.url("$baseUrl/api/auth/refresh")
        builder.header("X-Mitalin-Entitlement-Version", "2")
        builder.post(payload.toString().toRequestBody(requestMediaType))
        if (!failedToken.isBlank()) builder.header("Authorization", "Bearer $failedToken")
        val json = parseResponse(baseClient.newCall(builder.build()).execute()) ?: return null
        val token = json.get("token").asStringOrNull() ?: return null
        // Keeps the previous refresh token when the reply does not rotate it.
        val nextRefresh = json.get("refreshToken").asStringOrNull() ?: refreshToken
        val expiresAt = json.get("tokenExpiresAt").asStringOrNull()
        // The email falls back to the stored session's email, then to an empty string.
        val email = json.get("email").asStringOrNull() ?: stored?.email ?: ""
        val isPremium = json.get("isPremium").asBooleanOrNull() ?: false
        val plan = json.get("plan").asStringOrNull() ?: if (isPremium) "lifetime" else "free"
        val isLifetime = json.get("isLifetime").asBooleanOrNull() ?: plan.equals("lifetime")
        val entitlementExpiresAt = json.get("entitlementExpiresAt").asStringOrNull()
        val serverNow = json.get("serverNow").asStringOrNull()

        // Persists the new session only when a context exists. The entitlement is saved only when
        // the reply carries isPremium, and any failure there is ignored.
        if (sessionStore != null && context != null) {
            sessionStore.storeSession(token, email, nextRefresh, expiresAt, serverNow)
            if (json.has("isPremium") && !json.get("isPremium").isJsonNull) {
                runCatching {
                    EntitlementManager(context).saveEntitlement(
                        plan, token, entitlementExpiresAt, serverNow, isPremium,
                    )
                }
            }
        }
        return AccountSignInResult(
            token, email, isPremium, plan, isLifetime, entitlementExpiresAt, serverNow,
            nextRefresh, expiresAt,
        )
    }

    /**
     * The whole cache is dropped once it reaches 20 entries, so it holds at most 20. An entry
     * expires one hour ahead when ok, or one minute ahead otherwise.
     */
    fun setAuthResultCache(token: String, ok: Boolean) {
        val cache = authResultCache
        if (cache.size >= 20) {
            cache.clear()
        }
        val accountPart = hashToken(token)
        cache["$baseUrl:$accountPart"] =
            Pair(System.currentTimeMillis() + (if (ok) 3_600_000 else 60_000), ok)
    }

    /**
     * Returns the token to send with a request, refreshing it first when the stored session is
     * due. Tokens that do not match the stored session pass through unchanged.
     */
    fun ensureFreshToken(requestToken: String): String {
        val context = appContext ?: IptvApplication.appContext ?: return requestToken
        val sessionStore = AccountSessionStore(context)
        val session = sessionStore.readSession()
        if (session == null || !tokensMatch(session.token, requestToken)) return requestToken
        val currentToken = session.token
        val refreshToken = session.refreshToken
        // Sessions without a refresh token that stay valid for more than two days are refreshed too.
        val lacksRefresh = (refreshToken == null || refreshToken.isBlank()) &&
            session.expiresAtMillis > System.currentTimeMillis() + 172_800_000L
        // Fast path without the lock: the stored token is returned as-is when no refresh is due.
        if (!lacksRefresh && !session.needsRefresh()) return currentToken
        return synchronized(tokenRefreshLock) {
            // Re-read under the lock, because another thread may have refreshed the session while
            // this one waited.
            val latest = sessionStore.readSession()
            if (latest == null) {
                currentToken
            } else if (!tokensMatch(latest.token, requestToken)) {
                requestToken
            } else {
                val latestRefresh = latest.refreshToken
                val latestLacksRefresh = (latestRefresh == null || latestRefresh.isBlank()) &&
                    latest.expiresAtMillis > System.currentTimeMillis() + 172_800_000L
                if (!latestLacksRefresh && !latest.needsRefresh()) {
                    latest.token
                } else if (lastRefreshFailedToken == latest.token &&
                    System.currentTimeMillis() - lastTokenRefreshMillis < 15_000L
                ) {
                    latest.token
                } else {
                    try {
                        // A null refresh result keeps the current token and does not arm the
                        // backoff; only a thrown exception does.
                        refreshSession(latest.token, latest.refreshToken)?.token ?: latest.token
                    } catch (e: Exception) {
                        lastRefreshFailedToken = latest.token
                        lastTokenRefreshMillis = System.currentTimeMillis()
                        latest.token
                    }
                }
            }
        }
    }

    /**
     * Calls count as sync traffic when the path, without its trailing slash, is in
     * syncEndpointPaths or starts with /api/config/ or /api/account-sync/. encodedPath excludes
     * the query, so /api/state?profile=x counts. A listener is returned only when a context is
     * available.
     */
    fun eventListenerFor(call: Call): EventListener {
        val path = call.request().url.encodedPath.trimEnd('/')
        val tracked = path in syncEndpointPaths ||
            path.startsWith("/api/config/") ||
            path.startsWith("/api/account-sync/")
        val context = appContext ?: IptvApplication.appContext
        if (tracked && context != null) {
            return AccountSyncEventListener(context)
        }
        return EventListener.NONE
    }

    suspend fun postJson(path: String, body: String, token: String?): JsonObject? =
        withContext(Dispatchers.IO) {
            // Only device-catalogue is sent as a plain body, so it never gets a Content-Encoding
            // header; the others are gzip-compressed from 1 KiB on.
            val (requestBody, gzipped) = if (path != "/api/playlists/device-catalogue") {
                // prepareBody returns the request body together with whether it was gzipped.
                sharedHelper.prepareBody(body)
            } else {
                Pair(body.toRequestBody(requestMediaType), false)
            }
            val builder = Request.Builder()
            builder.url(baseUrl + path)
            builder.post(requestBody)
            if (gzipped) builder.header("Content-Encoding", "gzip")
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            // The parental grant header goes only to trakt/device, and only when one is held.
            if (path == "/api/trakt/device") IptvSettings.lastErrorMessage?.let { builder.header("X-Parental-Grant", it) }
            // Slow endpoints get a client of their own with a 45-second read timeout.
            val client = if (path.startsWith("/api/account-sync/") || path == "/api/epg/apply" ||
                path == "/api/playlists/device-catalogue" || path == "/api/trakt/device"
            ) {
                // A new client is built for each call; newBuilder shares apiClient's pool and
                // dispatcher.
                apiClient.newBuilder().readTimeout(45L, TimeUnit.SECONDS).build()
            } else {
                httpClient
            }
            parseResponse(client.newCall(builder.build()).execute())
        }

    /**
     * Sends a GET, since no method is set on the builder. An HTTP error throws ApiException
     * through parseResponse.
     */
    suspend fun postJsonGet(path: String, token: String? = null, linkSecret: String? = null): JsonObject? =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url(baseUrl + path)
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            // The link secret is sent as a header, not in the URL.
            if (linkSecret != null) builder.header("X-Link-Secret", linkSecret)
            parseResponse(httpClient.newCall(builder.build()).execute())
        }

    /** A GET of the account API returning its JSON object, null when there is no body. */
    suspend fun sendRequest(path: String, token: String): JsonObject? = postJsonGet(path, token)

    /**
     * Always posts to /api/state with an uncompressed JSON body.
     */
    suspend fun postStateJson(body: String, token: String?): JsonObject? =
        withContext(Dispatchers.IO) {
            val builder = Request.Builder()
            builder.url("$baseUrl/api/state")
            builder.post(body.toRequestBody(requestMediaType))
            if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
            parseResponse(httpClient.newCall(builder.build()).execute())
        }

    companion object {
        /** The app's shared static helpers (request bodies, the home's signed-in start). */
        @JvmField
        val sharedHelper: ChannelHelper = ChannelHelper

        @JvmField
        val jsonMediaType: MediaType = "application/json; charset=utf-8".toMediaType()

        @JvmField
        val trackedKeys = LinkedHashSet<String>()

        /** The account sync calls in flight (see WebSyncSocketListener), cancelled when web sync is turned off. */
        @JvmField
        val seenKeys: MutableSet<Call> = LinkedHashSet()

        /**
         * Exact paths compared by eventListenerFor after trailing slashes are trimmed.
         */
        @JvmField
        val syncEndpointPaths: Set<String> = setOf(
            "/api/account/live", "/api/channels", "/api/config",
            "/api/epg/apply", "/api/parental", "/api/parental/categories",
            "/api/playlists/credentials", "/api/playlists/device-catalogue",
            "/api/playlists/import", "/api/state"
        )

        /**
         * Has no interceptors; it is the base of every instance's httpClient and the client
         * refreshSession calls.
         */
        @JvmField
        val baseHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20L, TimeUnit.SECONDS)
            .readTimeout(20L, TimeUnit.SECONDS)
            .writeTimeout(20L, TimeUnit.SECONDS)
            .build()

        @JvmField
        val tokenRefreshLock = Any()

        /**
         * Keyed by "baseUrl:tokenHash"; each value holds an expiry time in epoch milliseconds and
         * the protocol flag.
         */
        @JvmField
        val authResultCache = ConcurrentHashMap<String, Pair<Long, Boolean>>()

        /**
         * Backoff state shared by all instances; it is written only when a refresh throws.
         */
        @Volatile
        @JvmField
        var lastTokenRefreshMillis = 0L

        @Volatile
        @JvmField
        var lastRefreshFailedToken: String? = null

        /**
         * Always closes the response. On success it returns the body as a JSON object, or null
         * when the body is missing, is not JSON or is not an object. On failure it throws
         * ApiException with the first non-null of error, message and detail, and a reason only
         * when that field is a JSON string.
         */
        fun parseResponse(response: Response): JsonObject? {
            val status = response.code
            // The body is read before the status check so it is consumed and closed on both paths.
            val bodyText = response.use { it.body?.string() }
            val json = bodyText?.let { text ->
                runCatching { JsonParser.parseString(text).asJsonObject }
                    .getOrNull()
            }
            if (!response.isSuccessful) {
                val message = json?.get("error").asStringOrNull()
                    ?: json?.get("message").asStringOrNull()
                    ?: json?.get("detail").asStringOrNull()
                val reason = json?.get("reason")
                    ?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isString }
                    ?.asString
                throw ApiException(status, message, reason = reason)
            }
            return json
        }

        fun tokensMatch(storedToken: String, requestToken: String): Boolean {
            if (storedToken == requestToken) return true
            val normalized = AuthTokenUtils.normalizeToken(storedToken)
            // Tokens that normalize to an empty string never match unless they are textually
            // identical.
            return normalized.isNotEmpty() && normalized == AuthTokenUtils.normalizeToken(requestToken)
        }

        /**
         * Gives 64 lowercase hex characters of SHA-256 over the normalized token, or over the raw
         * token when normalization yields nothing.
         */
        fun hashToken(token: String): String {
            val normalized = AuthTokenUtils.normalizeToken(token)
            val payload = if (normalized.length != 0) normalized else token
            return MessageDigest.getInstance("SHA-256")
                .digest(payload.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
        }
    }
}

/**
 * A missing member or JSON null gives null; any other value goes to Gson's asString.
 */
private fun JsonElement?.asStringOrNull(): String? = this?.takeUnless { it.isJsonNull }?.asString

/**
 * A missing member or JSON null gives null; any other value goes to Gson's asBoolean.
 */
private fun JsonElement?.asBooleanOrNull(): Boolean? = this?.takeUnless { it.isJsonNull }?.asBoolean
