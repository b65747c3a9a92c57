/*
 * Bundles several unrelated helpers into one class. Each constructor picks a kind and fills three
 * untyped slots, and each method casts those slots back to the types its kind stored, so calling a
 * method on a controller of another kind throws ClassCastException. The pairing kinds keep
 * remembered TVs and paired phones as JSON arrays in SharedPreferences, with tokens and keys
 * encrypted by AccountTokenCipher and an active-TV id stored beside them. The kind built around a
 * RemoteControlHandler serves remote requests: openMedia and handleKeyAction pass each request
 * through premium, lock-screen, account, profile and parental checks, then post intents or
 * runnables to the TV's main thread. Both turn the resulting RemoteActionResult into an
 * HttpResponse. Other kinds cache channel logos read from a chosen folder, memoize timestamp
 * strings parsed to epoch seconds, or hold at most four search-cache entries for one scope with a
 * two-minute freshness limit.
 */
package app.dispatch

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.TextUtils
import android.view.KeyEvent
import androidx.documentfile.provider.DocumentFile
import app.cast.DispatchTask
import app.kotlin.SupportUtils
import app.dispatch2.DispatchRunnable
import app.remote.AccountSyncState
import app.remote.AuthenticatedClient
import app.remote.FindChannelCoroutine
import app.remote.findSeriesItem
import app.remote.FindVodStreamCoroutine
import app.remote.HttpResponse
import app.remote.PairedClientRecord
import app.remote.PairedTvRecord
import app.remote.PairingStore
import app.remote.PairingUtils
import app.remote.PendingRemoteLiveTune
import app.remote.PinCheckCoroutine
import app.remote.PlayMediaRequest
import app.remote.ProfileSyncCoroutine
import app.remote.RemoteActionResult
import app.remote.RemoteCommandRequest
import app.remote.RemoteControlHandler
import app.remote.TimeOrResetAction
import app.remote.TypedLinkedMap
import app.search.CacheClock
import app.search.SearchCacheEntry
import app.search.SearchCacheKey
import app.tracking.UiActionTask
import java.io.File
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.GregorianCalendar
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountTokenCipher
import tv.mitalin.iptv.data.BlockedStreamCache
import tv.mitalin.iptv.data.BlockedStreamSnapshot
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.ProfileRepository
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.XtreamClient
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.server.MediaServerConfig
import tv.mitalin.iptv.server.ServerIdCodec
import tv.mitalin.iptv.server.ServerStore
import tv.mitalin.iptv.ui.addon.AddonDetailActivity
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.vod.SeriesDetailActivity
import tv.mitalin.iptv.ui.vod.VodDetailActivity

/**
 * Holds three untyped slots whose meaning depends on [kind], the constructor that created the instance.
 */
class RemoteControlController {

    companion object {
        @JvmField
        var sharedInstance: RemoteControlController? = null

        /**
         * Builds one remembered-TV object in the exact key layout that loadRememberedTvs reads
         * back (id, name, host, port, tokEnc, keyEnc, at). The token and key must already be
         * encrypted by the caller. Both saveRememberedTv and removeRememberedTv rebuild every
         * stored entry through here.
         */
        @JvmStatic
        fun jsonBuildTv(
            deviceId: String,
            name: String,
            host: String,
            port: Int,
            encToken: String,
            encKey: String,
            pairedAt: Long,
        ): JSONObject {
            return JSONObject().apply {
                put("id", deviceId)
                // Names are cut to their first 48 characters, so a 60-character TV name is stored
                // as its first 48; loadRememberedTvs returns the shortened name.
                put("name", name.take(48))
                put("host", host)
                put("port", port)
                put("tokEnc", encToken)
                put("keyEnc", encKey)
                put("at", pairedAt)
            }
        }

        // Parses count decimal digits starting at start; returns -1 if any of them is not a digit.
        @JvmStatic
        fun parseDigits(start: Int, count: Int, walk: String): Int {
            // Accumulates the value most significant digit first. For example, parseDigits(4, 2,
            // "20240915") reads '0' then '9', giving 0*10+0 = 0 and then 0*10+9 = 9.
            var total: Int = 0
            var cur: Int = start
            // The caller must make sure start + count does not exceed the string length, because
            // indexing past the end throws rather than returning -1.
            val limit: Int = start + count
            while (cur < limit) {
                val digit: Int = walk[cur] - '0'
                // A char below '0' gives a negative difference and one above '9' gives 10 or more,
                // so both cases end the parse with -1. Callers treat -1 as out of range.
                if (digit < 0 || digit >= 10) return -1
                total = (total * 10) + digit
                cur++
            }
            return total
        }
    }

    /**
     * Chosen at construction and never changed. It decides which branch filled the slots, and so
     * which methods may be called on this instance.
     */
    @JvmField
    val kind: Int

    /**
     * Holds the Context for the pairing kinds, the pairing store for the remote-server kind, the
     * folder URI the logo map was built for (kind 13), the UTC calendar (kind 14) and the current
     * search scope for the search cache.
     */
    @JvmField
    var first: Any? = null

    /**
     * Holds the remote preferences for the pairing kinds, the Context for the remote-server kind,
     * the logo preferences (kind 13), the date formatter (kind 14) and the clock for the search
     * cache.
     */
    @JvmField
    var second: Any? = null

    /**
     * Holds the AccountTokenCipher for the pairing kinds, the RemoteControlHandler for the
     * remote-server kind, the logo map (kind 13), the parse memo (kind 14) and the access-ordered
     * entry map for the search cache.
     */
    @JvmField
    var third: Any? = null

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        // Stores the four values exactly as given, with no type checks. The remote-server
        // constructor routes through here with kind 1.
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Any kind other than 13 gets the pairing layout, so the Context-only constructor's kind 4
     * lands in the else branch.
     */
    constructor(context: Context, kind: Int) {
        this.kind = kind
        when (kind) {
            13 -> {
                // In kind 13, first stays null. The first resolveChannelLogo call with a non-blank
                // folder therefore never matches the cached URI and scans the folder.
                second = context.getSharedPreferences("local_logos", Context.MODE_PRIVATE)
                third = emptyMap<String, String>()
            }
            else -> {
                first = context
                // Every pairing method reads and writes this one preferences file, so remembered
                // TVs, paired clients, the device id and the active TV share storage.
                second = context.getSharedPreferences("tv_remote_prefs", Context.MODE_PRIVATE)
                // The cipher object itself is stored, not an instance. Later calls cast third back
                // to AccountTokenCipher before encrypting or decrypting.
                third = AccountTokenCipher
            }
        }
    }

    /** The remote-control preferences and pairing store. */
    constructor(context: Context) : this(context, 4)

    /**
     * The remote server's controller (kind 1): the pairing store, the application context and the
     * handler that openMedia and handleKeyAction act through.
     */
    constructor(store: RemoteControlController, context: Context, handler: RemoteControlHandler) :
        this(store, context, handler, 1)

    /** The remote preferences held by the pairing kinds. */
    val preferences: SharedPreferences
        get() = second as SharedPreferences

    /** The three slots under the names the remote server reads them by. */
    val store: Any?
        get() = first

    /**
     * Same slot as preferences, but uncast, so it also serves kinds whose second slot is not
     * SharedPreferences.
     */
    val backing: Any?
        get() = second

    /**
     * Returns the third slot as stored. For the remote-server kind this is the
     * RemoteControlHandler.
     */
    val delegate: Any?
        get() = third

    /** Dismisses the pairing dialog and confirms the new pairing with a toast. */
    fun showPairingComplete(deviceName: String) {
        // Calls run() directly, so the runnable executes on whatever thread called this method,
        // not through a posted handler.
        DispatchRunnable(8, deviceName).run()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            10 -> {
                // Both slots point to the same immutable empty list. No method in this class reads
                // kind 10's slots.
                first = Collections.EMPTY_LIST
                second = first
            }
            14 -> {
                val locale = Locale.US
                // The calendar works in UTC so that the fields set in parseDateToTimestampSec mean
                // UTC wall time. The parsed offset is then applied by hand.
                first = GregorianCalendar(TimeZone.getTimeZone("UTC"), locale)
                // A fixed US locale keeps digit and zone parsing independent of the device's
                // language settings. The pattern matches a 14-digit stamp followed by a space and
                // a numeric zone.
                second = SimpleDateFormat("yyyyMMddHHmmss Z", locale)
                // Memo from raw timestamp text to epoch seconds. parseDateToTimestampSec fills it
                // with both successful results and zero results.
                third = TypedLinkedMap<String, Long>(4096, 0.75f, true, 13)
            }
            else -> {
                // The clock is invoked as a function returning a Number of milliseconds.
                // getIfFresh and getOrCreate compare that value with each entry's createdAt.
                second = CacheClock.DEFAULT
                // The third constructor argument, true, turns on access order, so every get moves
                // an entry to the end. getOrCreate relies on this to evict the least recently used
                // entry from the front.
                third = LinkedHashMap<SearchCacheKey, SearchCacheEntry>(5, 0.75f, true)
            }
        }
    }

    fun getPreferredPort(): Int {
        // An unset preference also yields 19482.
        val port = (second as SharedPreferences).getInt("preferred_port", 19482)
        // Values below 1024 or above 65535 fall back to the default. A stored 80 gives 19482,
        // while 8080 is kept.
        return if (port < 1024 || port >= 65536) 19482 else port
    }

    /**
     * Refreshes the address and name of a TV that is already remembered; an unknown id returns
     * without writing anything. The token and pairing key are kept from the stored record, and
     * lastSeenMs is set to now.
     */
    fun updateRememberedTv(targetDeviceId: String, port: Int, displayName: String, host: String) {
        val rememberedList = loadRememberedTvs()
        val pairedTvRecord = rememberedList.firstOrNull { it.deviceId == targetDeviceId } ?: return
        // A blank incoming name keeps the stored one, so an empty name from the network cannot
        // erase a known label.
        val safeDisplayName = if (displayName.isBlank()) pairedTvRecord.name else displayName
        // Passes whether this TV is currently active, so the active selection stays as it was.
        // saveRememberedTv moves the updated entry to the end of the stored list.
        saveRememberedTv(
            PairedTvRecord(
                deviceId = pairedTvRecord.deviceId,
                name = safeDisplayName,
                host = host,
                port = port,
                token = pairedTvRecord.token,
                pairKeyBase64 = pairedTvRecord.pairKeyBase64,
                lastSeenMs = System.currentTimeMillis()
            ),
            getActiveTargetTvId() == targetDeviceId
        )
    }

    fun getOrCreateDeviceId(): String {
        val prefs = second as SharedPreferences
        val existing = prefs.getString("device_id", null)
        // A blank stored id is treated as missing and replaced with a fresh random UUID. After
        // that, the same id is returned on every call.
        if (existing != null && !existing.isBlank()) return existing
        val created = UUID.randomUUID().toString()
        // apply() writes asynchronously, but the returned value is the one just generated, so
        // callers see a consistent id immediately.
        prefs.edit().putString("device_id", created).apply()
        return created
    }

    /**
     * Resolves the name in this order: a non-blank stored name (not truncated), then the system
     * device name, then manufacturer and model. Both derived names are cut to 40 characters.
     */
    fun getDeviceName(): String {
        val prefs = second as SharedPreferences
        var name = prefs.getString("device_name", null)
        if (name == null || name.isBlank()) {
            name = null
        }
        if (name == null) {
            // The settings read is wrapped in runCatching, so a failure is treated the same as an
            // absent name.
            val systemName = runCatching {
                Settings.Global.getString((first as Context).contentResolver, "device_name")?.trim()
            }.getOrNull()
            if (systemName != null && !systemName.isBlank()) {
                name = systemName.take(40)
            } else {
                var model = Build.MODEL?.trim() ?: ""
                val manufacturer = Build.MANUFACTURER?.trim() ?: ""
                // The manufacturer is prefixed only when the model does not already contain it,
                // ignoring case. Manufacturer "Acme" with model "Box 4" gives "Acme Box 4", while
                // model "acme Box 4" stays as is.
                if (!model.isBlank() && !manufacturer.isBlank() && !model.contains(manufacturer, ignoreCase = true)) {
                    model = "$manufacturer $model"
                } else if (model.isBlank()) {
                    model = "Vexaro Device"
                }
                name = model.take(40)
            }
        }
        return name
    }

    /**
     * Reads the paired phones. Only a hash of each client's token is stored, while the pairing key
     * is stored encrypted and is decrypted here.
     */
    fun loadPairedClients(): List<PairedClientRecord> {
        val raw = (second as SharedPreferences).getString("paired_clients", null) ?: ""
        if (raw.isBlank()) return emptyList()
        // Malformed JSON yields an empty list instead of an exception, just like a missing or
        // blank preference.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val cipher = third as AccountTokenCipher
        return buildList {
            for (index in 0 until array.length()) {
                // Entries are skipped, not rejected as a whole, when any required field (id,
                // tokenHash, keyEnc) is missing or blank. The name defaults to "Phone" and the
                // pairing time to 0.
                val item = array.optJSONObject(index) ?: continue
                val deviceId = item.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                val name = item.optString("name", "Phone")
                val tokenHash = item.optString("tokenHash", "").takeIf { it.isNotBlank() } ?: continue
                val encryptedKey = item.optString("keyEnc", "").takeIf { it.isNotBlank() } ?: continue
                // A key that fails to decrypt, or decrypts to a blank string, drops only that
                // client, so the other pairings still load.
                val key = runCatching { cipher.decrypt(encryptedKey) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                add(PairedClientRecord(deviceId, name, tokenHash, key, item.optLong("at", 0L)))
            }
        }
    }

    /**
     * Reads the remembered TVs. Both the token and the pairing key are decrypted, and any entry
     * with a missing id or host, or an unreadable token or key, is left out.
     */
    fun loadRememberedTvs(): List<PairedTvRecord> {
        val cipher = third as AccountTokenCipher
        val raw = (second as SharedPreferences).getString("remembered_tvs", null) ?: ""
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                val deviceId = item.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                val name = item.optString("name", "Vexaro TV")
                val host = item.optString("host", "").takeIf { it.isNotBlank() } ?: continue
                // A missing port defaults to 19482, the same default getPreferredPort uses.
                val port = item.optInt("port", 19482)
                // A missing tokEnc field is passed to decrypt as an empty string. Any failure or
                // blank result from that is caught here and skips the entry.
                val token = runCatching { cipher.decrypt(item.optString("tokEnc", "")) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                val key = runCatching { cipher.decrypt(item.optString("keyEnc", "")) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                add(PairedTvRecord(deviceId, name, host, port, token, key, item.optLong("at", 0L)))
            }
        }
    }

    /**
     * Inserts or replaces one TV by deviceId, rewriting the whole stored array. Every kept entry
     * is re-encrypted from the decrypted list, so entries that loadRememberedTvs could not read
     * are dropped from storage as well.
     */
    fun saveRememberedTv(tv: PairedTvRecord, makeActive: Boolean) {
        val cipher = third as AccountTokenCipher
        // The new TV's token and key are encrypted before anything is touched, so if either fails
        // the method returns and the stored list is unchanged.
        val encryptedToken = runCatching { cipher.encrypt(tv.token) }.getOrNull() ?: return
        val encryptedKey = runCatching { cipher.encrypt(tv.pairKeyBase64) }.getOrNull() ?: return
        val remaining = loadRememberedTvs().filterNot { it.deviceId == tv.deviceId }
        val saw = JSONArray()
        for (entry in remaining) {
            // An existing entry whose re-encryption fails is left out of the rewritten list rather
            // than aborting the save.
            val token = runCatching { cipher.encrypt(entry.token) }.getOrNull() ?: continue
            val key = runCatching { cipher.encrypt(entry.pairKeyBase64) }.getOrNull() ?: continue
            saw.put(jsonBuildTv(entry.deviceId, entry.name, entry.host, entry.port, token, key, entry.lastSeenMs))
        }
        // The saved TV is always appended last. For example, saving C into [A, B] gives [A, B, C],
        // and saving A again gives [B, A].
        saw.put(jsonBuildTv(tv.deviceId, tv.name, tv.host, tv.port, encryptedToken, encryptedKey, tv.lastSeenMs))
        val prefs = second as SharedPreferences
        prefs.edit().putString("remembered_tvs", saw.toString()).apply()
        // The active id changes only when makeActive is true or no active TV is stored yet. Saving
        // C with makeActive false while A is active leaves A active.
        if (!makeActive && getActiveTargetTvId() != null) {
            return
        }
        // This is a second, separate apply(), so the list and the active id are committed as two
        // edits.
        prefs.edit().putString("active_target_tv", tv.deviceId).apply()
    }

    /**
     * Rewrites the list without the given id, re-encrypting every remaining entry the same way
     * saveRememberedTv does. An unknown id still rewrites the list.
     */
    fun removeRememberedTv(deviceId: String) {
        val cipher = third as AccountTokenCipher
        val savedList = loadRememberedTvs().filterNot { it.deviceId == deviceId }
        val saw = JSONArray()
        for (entry in savedList) {
            val token = runCatching { cipher.encrypt(entry.token) }.getOrNull() ?: continue
            val key = runCatching { cipher.encrypt(entry.pairKeyBase64) }.getOrNull() ?: continue
            saw.put(jsonBuildTv(entry.deviceId, entry.name, entry.host, entry.port, token, key, entry.lastSeenMs))
        }
        val prefs = second as SharedPreferences
        prefs.edit().putString("remembered_tvs", saw.toString()).apply()
        // Only when the removed TV was active does the active id move, to the first remaining TV.
        // With nothing left it becomes null, and putString with null removes the key from
        // SharedPreferences.
        if (getActiveTargetTvId() == deviceId) {
            prefs.edit().putString("active_target_tv", savedList.firstOrNull()?.deviceId).apply()
        }
    }

    fun getActiveTargetTvId(): String? {
        val stored = (second as SharedPreferences).getString("active_target_tv", null)
        // A blank stored value is reported as no active TV.
        if (stored != null && !stored.isBlank()) {
            return stored
        }
        return null
    }

    fun getTargetTv(): PairedTvRecord? {
        val allTvsRemembered = loadRememberedTvs()
        val activeId = getActiveTargetTvId()
        // Falls back to the first remembered TV when the active id is unset or points to an entry
        // that no longer loads. It returns null only when the list is empty.
        return allTvsRemembered.firstOrNull { it.deviceId == activeId }
            ?: allTvsRemembered.firstOrNull()
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun openMedia(client: AuthenticatedClient, body: PlayMediaRequest): HttpResponse {
        val actor = third as RemoteControlHandler
        // A non-null premium result is returned as is. Otherwise the labelled block computes the
        // result, and each return@outcome ends the request at that check.
        val result: RemoteActionResult = actor.checkPremiumAccess() ?: run outcome@{
            if (actor.isLoginOrPinScreenShowing()) {
                return@outcome RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
            }
            // The sender's account hash must match this TV's account key, compared in constant
            // time. The order of the when branches decides which error wins; for example, a
            // mismatched account is reported before the sync settings are looked at.
            val senderKey = PairingUtils.accountKey(AccountSessionStore(actor.appContext).readEmail())
            val syncEnabled = actor.appContext
                .getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
            val accountState = when {
                body.senderAccountHash.isBlank() || senderKey.isBlank() -> AccountSyncState.NOT_SIGNED_IN
                !PairingUtils.constantTimeEquals(body.senderAccountHash, senderKey) -> AccountSyncState.ACCOUNT_MISMATCH
                !body.senderWebSyncEnabled -> AccountSyncState.SYNC_DISABLED_SENDER
                !syncEnabled -> AccountSyncState.SYNC_DISABLED_TV
                else -> AccountSyncState.READY
            }
            if (!accountState.ready) {
                return@outcome RemoteActionResult(403, false, accountState.errorCode, accountState.message)
            }
            val repository = ProfileRepository(actor.appContext)
            val activeProfile = repository.getActiveProfile()
            val requestedTargetProfile = body.targetProfile.trim()
            // A blank target profile means the profile already active on the TV.
            val resolvedTargetProfile = if (requestedTargetProfile.isBlank()) activeProfile else requestedTargetProfile
            // Switching to another profile first requires that profile to be synced and the
            // sender's parental PIN to pass. Either check can end the request with its own result.
            if (resolvedTargetProfile != activeProfile) {
                actor.checkProfileSynced(repository, resolvedTargetProfile)?.let { return@outcome it }
                actor.checkParentalPin(client, activeProfile, resolvedTargetProfile, body.pinNonce, body.pinCipher)
                    ?.let { return@outcome it }
            }
            val policy = ParentalControl(actor.appContext).policyFor(resolvedTargetProfile)
            val profileKind = actor.appContext.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
                .getString("profile_$resolvedTargetProfile", "default")
            // Profiles marked addons_only may open only the server and addon kinds. Live, sports,
            // movies and series are refused for them regardless of the parental policy.
            val isAddonsOnly = (profileKind ?: "default") == "addons_only"
            val mediaKind = body.kind.lowercase(Locale.ROOT)
            // The kind is lowercased first, so "VOD_MOVIE" and "vod_movie" are treated alike. Any
            // unknown kind fails this check and is answered here with 403 SECTION_RESTRICTED.
            val kindAllowed = when (mediaKind) {
                "live", "sports" -> !isAddonsOnly && policy.permits("live")
                "vod_movie" -> !isAddonsOnly && policy.permits("vod")
                "vod_series" -> !isAddonsOnly && policy.permits("series")
                "server" -> policy.permits("servers")
                "addon" -> policy.permits("addons")
                else -> false
            }
            if (!kindAllowed) {
                return@outcome RemoteActionResult(
                    403,
                    false,
                    "SECTION_RESTRICTED",
                    "Profile '$resolvedTargetProfile' does not allow this content section."
                )
            }
            // The profile is switched only after every permission check has passed. The method
            // blocks for up to 800 ms on the main-thread reset, syncs the profile on the IO
            // dispatcher, and then records it as current.
            if (resolvedTargetProfile != activeProfile) {
                actor.runOnMainThreadBlocking(800L, TimeOrResetAction.RESET_FIRST)
                runBlocking(Dispatchers.IO) { ProfileSyncCoroutine(repository, resolvedTargetProfile, actor).run() }
                PairingStore.currentValue = resolvedTargetProfile
            }
            // The screen-time check runs after any profile switch, so a request that is refused
            // here still leaves the TV on the target profile.
            val blockReason = SupportUtils.getParentalBlockReason(actor.appContext)
            if (blockReason != null) {
                actor.runOnMainThreadBlocking(800L, TimeOrResetAction.RESET_SECOND)
                // No pending tune is stored, only the target profile. The posted runnable finds
                // firstReference empty and secondReference set, which is the reverse of the
                // live-tune path.
                PairingStore.firstReference.set(null)
                PairingStore.secondReference.set(resolvedTargetProfile)
                actor.mainHandler.post(DispatchRunnable(7, actor))
                return@outcome RemoteActionResult(403, false, "SCREEN_TIME_LIMIT", blockReason)
            }
            when (mediaKind) {
                "vod_movie" -> {
                    val context = actor.appContext
                    // runBlocking holds the calling request thread until the playlist search on
                    // the IO dispatcher finishes. A null result becomes the 404 below.
                    val vodPair = runBlocking(Dispatchers.IO) {
                        FindVodStreamCoroutine(actor, ProfileRepository(context), body, resolvedTargetProfile).run()
                    }
                        ?: return@outcome RemoteActionResult(
                            404, false, "MEDIA_NOT_FOUND_ON_TV", "Movie '${body.title}' not found in TV playlists."
                        )
                    val playlist = vodPair.first as PlaylistEntity
                    val vod = vodPair.second as VodStream
                    val profilePolicy = ParentalControl(context)
                    // Even after the section check, the movie's own classification and category
                    // can still block it.
                    if (!profilePolicy.allowsClassification(vod.classification) || profilePolicy.isBlocked(playlist.id, vod.categoryId)) {
                        return@outcome RemoteActionResult(403, false, "SECTION_RESTRICTED", "Movie is restricted for profile '$resolvedTargetProfile'.")
                    }
                    // Playlists of type 3 open the movie's detail screen instead of a built stream
                    // URL.
                    if (playlist.type == 3) {
                        val intent = Intent(context, VodDetailActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("extra_vod_id", vod.vodId)
                            putExtra("extra_name", vod.name)
                            putExtra("extra_playlist_id", playlist.id)
                            putExtra("extra_poster", vod.posterUrl ?: body.posterUrl)
                        }
                        actor.postIntent(intent)
                        return@outcome RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                    }
                    // The playlist password is stored encrypted and is decrypted only to build the
                    // stream URL.
                    val xtream = XtreamClient(
                        playlist.serverUrl,
                        playlist.username,
                        SecureStringStore.decrypt(context, playlist.password)
                    )
                    // The extension falls back in this order: the movie's own, then a non-blank
                    // one from the request, then "mp4".
                    var streamFormat = vod.containerExtension
                    if (streamFormat.isBlank()) {
                        streamFormat = body.containerExtension?.takeIf { !it.isBlank() } ?: "mp4"
                    }
                    val streamUrl = xtream.buildMovieStreamUrl(vod.vodId, streamFormat)
                    // Records, under the exact stream URL, which playlist, classification and
                    // category it came from, together with the URL the player is given next.
                    PlaybackOriginStore(context).saveOrigin(
                        streamUrl,
                        PlaybackAuthorisation.Origin(
                            playlist.id,
                            classification = vod.classification,
                            categoryId = vod.categoryId
                        )
                    )
                    // contentId has the form "vod_<vodId>" and addonId the form
                    // "vod:<playlistId>:<vodId>".
                    val intent = AddonPlayerActivity.createIntent(
                        context = actor.appContext,
                        streamUrl = streamUrl,
                        contentId = "vod_${vod.vodId}",
                        title = vod.name,
                        posterUrl = vod.posterUrl ?: body.posterUrl,
                        backdropUrl = vod.backdropUrl ?: body.backdropUrl,
                        mediaType = "movie",
                        addonId = "vod:${playlist.id}:${vod.vodId}",
                        imdbId = body.imdbId,
                        tmdbId = vod.tmdbId.takeIf { it > 0 } ?: body.tmdbId?.toIntOrNull() ?: 0
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    actor.postIntent(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "server" -> {
                    val context = actor.appContext
                    val store = ServerStore(context)
                    // A missing string set is read as an empty list, which the filter below treats
                    // as no restriction unless the mode is "none".
                    val allowedServerIds = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
                        .getStringSet("servers_$resolvedTargetProfile", emptySet())
                        ?.toList()
                        ?: emptyList()
                    val serverPolicy = ParentalControl(context).policyFor(resolvedTargetProfile)
                    // With mode "none", or a "__none__" entry, no server qualifies. Mode
                    // "selected" with a non-empty list keeps only the listed ids. Every other case
                    // keeps all servers, including "selected" with an empty list.
                    val configs: List<MediaServerConfig> = store.list().filter { serverConfig ->
                        when {
                            serverPolicy.serverMode == "none" || allowedServerIds.contains("__none__") -> false
                            serverPolicy.serverMode == "selected" && allowedServerIds.isNotEmpty() -> allowedServerIds.contains(serverConfig.id)
                            else -> true
                        }
                    }
                    val normalizedHost = PairingUtils.normalizeUrl(body.serverUrl)
                    // A match on both server type and normalized URL is preferred. A match on the
                    // URL alone is used only when no server of the requested type has that URL.
                    val matched = configs.firstOrNull { it.type.name.equals(body.serverType, ignoreCase = true) && PairingUtils.normalizeUrl(it.baseUrl) == normalizedHost }
                        ?: configs.firstOrNull { PairingUtils.normalizeUrl(it.baseUrl) == normalizedHost }
                        ?: return@outcome RemoteActionResult(
                            404,
                            false,
                            "MEDIA_NOT_FOUND_ON_TV",
                            "Media server is not configured on TV for profile '$resolvedTargetProfile'."
                        )
                    val itemId = body.itemId
                    // The item id is checked only after a server matched, so an unknown server
                    // gives 404 even when the id is also missing.
                    if (itemId.isBlank()) {
                        return@outcome RemoteActionResult(400, false, "BAD_REQUEST", "Missing media server item ID.")
                    }
                    // The server id and the item id are combined into one addon id. The addon
                    // detail screen then opens the item through the addon path.
                    val encodedAddonId = ServerIdCodec.encodeItemId(matched.id, itemId)
                    val intent = Intent(context, AddonDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The type falls back from itemType to addonType, and then to "movie".
                        putExtra("extra_addon_type", body.itemType.ifBlank { body.addonType.ifBlank { "movie" } })
                        putExtra("extra_addon_id", encodedAddonId)
                        putExtra("extra_addon_name", body.title)
                        putExtra("extra_addon_poster", body.posterUrl)
                        putExtra("extra_addon_background", body.backdropUrl)
                        putExtra("extra_addon_meta", body.meta)
                        // Season and episode extras are added only when positive, so the detail
                        // screen sees no target for zero values.
                        if (body.season > 0) putExtra("extra_target_season", body.season)
                        if (body.episodeNum > 0) putExtra("extra_target_episode", body.episodeNum)
                    }
                    actor.postIntent(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "vod_series" -> {
                    val context = actor.appContext
                    val seriesPair = runBlocking(Dispatchers.IO) {
                        // findSeriesItem runs on the IO dispatcher while the request thread waits.
                        // A null result becomes the 404 below.
                        actor.findSeriesItem(ProfileRepository(context), body, resolvedTargetProfile)
                    }
                        ?: return@outcome RemoteActionResult(
                            404, false, "MEDIA_NOT_FOUND_ON_TV", "Series '${body.title}' not found in TV playlists."
                        )
                    val playlist = seriesPair.first as PlaylistEntity
                    val series = seriesPair.second as SeriesItem
                    val profilePolicy = ParentalControl(context)
                    if (!profilePolicy.allowsClassification(series.classification) || profilePolicy.isBlocked(playlist.id, series.categoryId)) {
                        return@outcome RemoteActionResult(403, false, "SECTION_RESTRICTED", "Series is restricted for profile '$resolvedTargetProfile'.")
                    }
                    // Direct episode playback needs a playlist that is not type 3, a non-blank
                    // episodeId, and a positive season and episode. Otherwise the series detail
                    // screen opens instead.
                    if (playlist.type != 3 && !body.episodeId.isBlank() && body.season > 0 && body.episodeNum > 0) {
                        val season = body.season
                        val episode = body.episodeNum
                        // Episodes take the request's extension or "mp4". Unlike movies, there is
                        // no series-level extension to try first.
                        val format = body.containerExtension?.takeIf { !it.isBlank() } ?: "mp4"
                        val episodeUrl = XtreamClient(
                            playlist.serverUrl,
                            playlist.username,
                            SecureStringStore.decrypt(context, playlist.password)
                        ).buildSeriesEpisodeUrl(body.episodeId, format)
                        PlaybackOriginStore(context).saveOrigin(
                            episodeUrl,
                            PlaybackAuthorisation.Origin(
                                playlist.id,
                                classification = series.classification,
                                categoryId = series.categoryId
                            )
                        )
                        val metaLine = AddonMetaFormat.continueWatchingMetaLine(season, episode, body.subtitle, series.name)
                        // contentId has the form "series_<seriesId>_<season>_<episode>", so each
                        // episode gets its own id. The tmdbId follows the same
                        // positive-then-request-then-0 order as for movies.
                        val intent = AddonPlayerActivity.createIntent(
                            context = actor.appContext,
                            streamUrl = episodeUrl,
                            contentId = "series_${series.seriesId}_${season}_$episode",
                            title = series.name,
                            posterUrl = series.posterUrl ?: body.posterUrl,
                            backdropUrl = series.backdropUrl ?: body.backdropUrl,
                            meta = metaLine,
                            mediaType = "series",
                            addonId = "series:${playlist.id}:${series.seriesId}:$season:$episode",
                            season = body.season,
                            episode = body.episodeNum,
                            episodeTitle = if (body.subtitle.isBlank()) null else body.subtitle,
                            episodeThumbnail = body.posterUrl,
                            imdbId = series.imdbId ?: body.imdbId,
                            tmdbId = series.tmdbId.takeIf { it > 0 } ?: body.tmdbId?.toIntOrNull() ?: 0
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        actor.postIntent(intent)
                        return@outcome RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                    }
                    // The fallback when direct episode play does not apply.
                    val intent = Intent(context, SeriesDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("extra_series_id", series.seriesId)
                        putExtra("extra_name", series.name)
                        putExtra("extra_playlist_id", playlist.id)
                        putExtra("extra_poster", series.posterUrl ?: body.posterUrl)
                    }
                    actor.postIntent(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "live", "sports" -> {
                    val channel = runBlocking(Dispatchers.IO) {
                        FindChannelCoroutine(actor, ProfileRepository(actor.appContext), body).run()
                    }
                    if (channel == null) {
                        // The error names the stream name when one was sent, else the title.
                        val target = body.streamName.ifBlank { body.title }
                        return@outcome RemoteActionResult(
                            404,
                            false,
                            "CHANNEL_NOT_FOUND_ON_TV",
                            "Channel '$target' was not found on this TV for profile '$resolvedTargetProfile'."
                        )
                    }
                    val channelPrefs = actor.appContext.getSharedPreferences("channel_state_prefs", Context.MODE_PRIVATE)
                    val profilePolicy = ParentalControl(actor.appContext)
                    val playlistId = channel.playlistId
                    val streamId = channel.streamId
                    // Blocked channels are stored as "<playlistId>-<streamId>" strings, for
                    // example "5-1203" for stream 1203 of playlist 5.
                    val storedIds: Set<String> = channelPrefs.getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
                    // Reuse the derived set while the stored set instance is unchanged.
                    val cached = BlockedStreamCache.snapshot
                    // The identity check (===) reuses the previous copy only when preferences
                    // return the very same set object. Any other set is copied and becomes the new
                    // snapshot.
                    val blocked: Set<String> = if (cached != null && cached.source === storedIds) {
                        cached.ids
                    } else {
                        val copy = storedIds.toSet()
                        BlockedStreamCache.snapshot = BlockedStreamSnapshot(storedIds, copy)
                        copy
                    }
                    // The per-channel block list and the category block are both checked before
                    // any PIN is asked for.
                    if (blocked.contains("$playlistId-$streamId") || profilePolicy.isBlocked(channel.playlistId, channel.categoryId)) {
                        return@outcome RemoteActionResult(
                            403,
                            false,
                            "SECTION_RESTRICTED",
                            "Channel '${channel.name}' is blocked on profile '$resolvedTargetProfile'."
                        )
                    }
                    // A PIN is required only when unrated content needs one and the unlock window
                    // has run out. The window is an elapsedRealtime deadline, so device sleep and
                    // wall-clock changes do not affect it.
                    if (profilePolicy.policyFor(resolvedTargetProfile).unrated == "pin" && SystemClock.elapsedRealtime() >= IptvSettings.lastRefreshMillis) {
                        var remoteUnlocked = false
                        val pinNonce = body.pinNonce
                        val encryptedPin = body.pinCipher
                        if (pinNonce != null && !pinNonce.isBlank() && encryptedPin != null && !encryptedPin.isBlank()) {
                            // The nonce must pass the pinVerifier check before the PIN is
                            // decrypted with the client's pairing key. A rejected nonce is treated
                            // as if no PIN were sent.
                            val pin = if (actor.pinVerifier.invoke(pinNonce, client) as Boolean) {
                                PairingUtils.decryptPin(encryptedPin, pinNonce, client.pairKeyBase64)
                            } else {
                                null
                            }
                            if (pin != null && runBlocking(Dispatchers.IO) { PinCheckCoroutine(actor, pin).run() }) {
                                // A correct PIN opens a 600000 ms (ten-minute) window. Later tunes
                                // within it skip the PIN, and both timestamps get the same
                                // deadline.
                                IptvSettings.lastRefreshMillis = SystemClock.elapsedRealtime() + 600000
                                IptvSettings.lastWriteMillis = IptvSettings.lastRefreshMillis
                                remoteUnlocked = true
                            }
                        }
                        if (!remoteUnlocked) {
                            return@outcome RemoteActionResult(
                                403,
                                false,
                                "PIN_REQUIRED",
                                "Enter Family PIN to unlock '${channel.name}'.",
                                targetProfile = resolvedTargetProfile
                            )
                        }
                    }
                    // The tune is handed to the main thread through PairingStore instead of an
                    // intent. secondReference is cleared so the posted runnable acts on the tune
                    // and not on a stale screen-time profile.
                    val tune = PendingRemoteLiveTune(
                        channel.playlistId,
                        channel.streamId,
                        resolvedTargetProfile,
                        body.preferredCategoryName,
                        body.openFullscreen
                    )
                    PairingStore.secondReference.set(null)
                    PairingStore.firstReference.set(tune)
                    actor.mainHandler.post(DispatchRunnable(7, actor))
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "addon" -> {
                    // The item id falls back from addonId to imdbId, and then to "tmdb:<tmdbId>".
                    // With a blank addonId, no imdbId and a tmdbId of "603", the id becomes
                    // "tmdb:603".
                    var addonId = body.addonId.orEmpty()
                    if (addonId.isBlank()) {
                        addonId = body.imdbId ?: ""
                    }
                    if (addonId.isBlank()) {
                        addonId = body.tmdbId?.let { "tmdb:$it" } ?: ""
                    }
                    if (addonId.isBlank()) {
                        // Reached only when all three sources are empty, so the response is a 400
                        // rather than a 404.
                        return@outcome RemoteActionResult(400, false, "BAD_REQUEST", "Missing addon item ID.")
                    }
                    val intent = Intent(actor.appContext, AddonDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("extra_addon_type", body.addonType.ifBlank { "movie" })
                        putExtra("extra_addon_id", addonId)
                        putExtra("extra_addon_name", body.title)
                        putExtra("extra_addon_poster", body.posterUrl)
                        putExtra("extra_addon_background", body.backdropUrl)
                        putExtra("extra_addon_meta", body.meta)
                        if (body.season > 0) putExtra("extra_target_season", body.season)
                        if (body.episodeNum > 0) putExtra("extra_target_episode", body.episodeNum)
                    }
                    actor.postIntent(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                else -> RemoteActionResult(400, false, "BAD_REQUEST", "Unsupported media kind.")
            }
        }
        return HttpResponse(result.httpStatus, result.toJson())
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun handleKeyAction(server: AuthenticatedClient, body: RemoteCommandRequest): HttpResponse {
        val actor = third as RemoteControlHandler
        val result: RemoteActionResult = actor.checkPremiumAccess() ?: run outcome@{
            if (actor.isLoginOrPinScreenShowing()) {
                return@outcome RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
            }
            // Actions are trimmed and lowercased, so " VOL_UP " matches "vol_up".
            val key = body.action.trim().lowercase(Locale.ROOT)
            val context = actor.appContext
            when (key) {
                "vol_down" -> {
                    actor.adjustVolume(-1)
                    return@outcome RemoteActionResult(200, true)
                }
                "mute_toggle" -> {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
                    if (audioManager != null) {
                        // Mutes only when the music stream is neither muted nor at volume 0.
                        // Otherwise it sends an unmute, so a silent but unmuted stream gets
                        // ADJUST_UNMUTE.
                        val mute = !audioManager.isStreamMute(AudioManager.STREAM_MUSIC) && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
                    }
                    // The action succeeds even when no AudioManager is available, in which case
                    // nothing changes.
                    return@outcome RemoteActionResult(200, true)
                }
                "vol_up" -> {
                    actor.adjustVolume(1)
                    return@outcome RemoteActionResult(200, true)
                }
                "nav_servers", "nav_guide", "nav_addons",
                "nav_recordings", "nav_vod", "nav_search",
                "nav_series", "nav_sports" -> {
                    // Navigation checks use the active profile only, read from profile_prefs with
                    // "Default" when unset, and not any profile named in the request.
                    val policy = ParentalControl(context).activePolicy()
                    val kindPrefs = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
                    val activeProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                        .getString("active_profile", "Default")
                    val profileKind = kindPrefs.getString("profile_" + (activeProfile ?: "Default"), "default")
                    val isAddonsOnly = (profileKind ?: "default") == "addons_only"
                    // nav_search is allowed when any of live, vod or series is permitted, and
                    // addons_only does not apply to it. nav_servers and nav_addons also ignore
                    // addons_only.
                    val allowed = when (key) {
                        "nav_servers" -> policy.permits("servers")
                        "nav_guide", "nav_recordings" -> !isAddonsOnly && policy.permits("live")
                        "nav_vod" -> !isAddonsOnly && policy.permits("vod")
                        "nav_series" -> !isAddonsOnly && policy.permits("series")
                        "nav_addons" -> policy.permits("addons")
                        "nav_search" -> policy.permits("live") || policy.permits("vod") || policy.permits("series")
                        "nav_sports" -> !isAddonsOnly && policy.permits("live")
                        else -> true
                    }
                    if (!allowed) {
                        return@outcome RemoteActionResult(
                            403,
                            false,
                            "SECTION_RESTRICTED",
                            "This section is restricted on the active profile."
                        )
                    }
                    // The navigation is posted and 200 is returned at once, without waiting for
                    // the screen to change.
                    actor.mainHandler.post(DispatchTask(actor, 7, key))
                    return@outcome RemoteActionResult(200, true)
                }
            }
            // Reached only by actions that no branch above handled. The method waits up to 900 ms
            // for the main thread, and a null or false result becomes a 400 for that action.
            val handled = actor.runOnMainThreadBlocking(
                900L,
                UiActionTask(2, actor, body, key)
            ) as Boolean?
            if (handled ?: false) {
                RemoteActionResult(200, true)
            } else {
                RemoteActionResult(400, false, "BAD_REQUEST", "Action '$key' could not be applied right now.")
            }
        }
        return HttpResponse(result.httpStatus, result.toJson())
    }

    /**
     * Maps a channel name to a logo URI from the folder set in preferences. The scanned map is
     * cached together with the folder URI it came from, and it is rebuilt only when that URI
     * changes.
     */
    fun resolveChannelLogo(context: Context, channelName: String): String? {
        val prefs = second as SharedPreferences
        val rootUri = prefs.getString("logo_folder_tree_uri", "") ?: ""
        @Suppress("UNCHECKED_CAST")
        var logos: Map<String, String> = emptyMap()
        // A blank folder setting skips the lookup entirely and leaves the cached map and URI as
        // they were.
        if (!rootUri.isBlank()) {
            if ((first as String?) == rootUri) {
                @Suppress("UNCHECKED_CAST")
                logos = third as Map<String, String>
            } else {
                try {
                    if (rootUri.startsWith("content://")) {
                        val root = Uri.parse(rootUri)
                        val documents = DocumentFile.fromTreeUri(context, root)?.listFiles() ?: emptyArray()
                        logos = documents
                            .filter { doc ->
                                val contentType = doc.type
                                "vnd.android.document/directory" != contentType && !TextUtils.isEmpty(contentType)
                            }
                            .mapNotNull { doc ->
                                val displayName = doc.name
                                    ?: return@mapNotNull null
                                // The key is the name without its last extension, lowercased and
                                // trimmed; a name with no dot is kept whole. "BBC One.png" gives
                                // "bbc one", and "logo.v2.png" gives "logo.v2".
                                val key = displayName.substringBeforeLast('.', displayName).lowercase(Locale.ROOT).trim()
                                // If two files share a key, such as "abc.png" and "abc.jpg", toMap
                                // keeps whichever was listed later.
                                if (key.isEmpty()) null else Pair(key, doc.uri.toString())
                            }
                            .toMap()
                    } else {
                        val directoryPath = if (rootUri.startsWith("file://")) {
                            // When the file URI has no parsable path, the scheme is stripped by
                            // hand.
                            Uri.parse(rootUri).path ?: rootUri.removePrefix("file://")
                        } else {
                            rootUri
                        }
                        val dir = File(directoryPath)
                        if (dir.isDirectory) {
                            logos = (dir.listFiles() ?: emptyArray())
                                .filter { it.isFile }
                                .mapNotNull { file ->
                                    val key = file.name.substringBeforeLast('.', file.name).lowercase(Locale.ROOT).trim()
                                    if (key.isEmpty()) null else Pair(key, Uri.fromFile(file).toString())
                                }
                                .toMap()
                        }
                    }
                } catch (e: Exception) {
                }
                // The result is cached even when the scan threw or found nothing. The same folder
                // is therefore not scanned again until the setting changes.
                third = logos
                first = rootUri
            }
        }

        if (logos.isNotEmpty() && !channelName.isBlank()) {
            // The channel name is lowercased and trimmed the same way the file keys were, so "
            // BBC One " finds "bbc one".
            val lookup = channelName
                .lowercase(Locale.ROOT)
                .trim()
            logos[lookup]?.let { return it }
            // Without inexact matching, only an exact key match returns a logo.
            if (prefs.getBoolean("logo_inexact_matching", false)) {
                // Pick the logo whose name overlaps the channel name the most.
                var bestLength = 0
                var best: String? = null
                for ((key, value) in logos) {
                    // The score is the length of whichever string contains the other. For "bbc one
                    // hd", the key "bbc one" scores 7 and "bbc" scores 3, so the "bbc one" logo
                    // wins.
                    val length = when {
                        lookup.contains(key) -> key.length
                        key.contains(lookup) -> lookup.length
                        else -> 0
                    }
                    // The comparison is strictly greater, so on a tie the first key in map order
                    // is kept. When nothing overlaps, best stays null.
                    if (length > bestLength) {
                        best = value
                        bestLength = length
                    }
                }
                return best
            }
        }
        return null
    }

    @Synchronized
    fun getIfFresh(key: SearchCacheKey): SearchCacheEntry? {
        if ((first as String?) != key.scope) {
            return null
        }
        @Suppress("UNCHECKED_CAST")
        val entries = third as LinkedHashMap<SearchCacheKey, SearchCacheEntry>
        val entry = entries[key] ?: return null
        @Suppress("UNCHECKED_CAST")
        if (((second as () -> Any?).invoke() as Number).toLong() - entry.createdAt > 120000L) {
            entries.remove(key)
            return null
        }
        // Because the map keeps access order, this read also marks the entry as most recently
        // used.
        return entry
    }

    @Synchronized
    fun getOrCreate(key: SearchCacheKey): SearchCacheEntry {
        @Suppress("UNCHECKED_CAST")
        val entries = third as LinkedHashMap<SearchCacheKey, SearchCacheEntry>
        // A new scope clears every entry before anything else, so entries from different scopes
        // never mix.
        if ((first as String?) != key.scope) {
            entries.clear()
            first = key.scope
        }
        val entry = entries[key]
        @Suppress("UNCHECKED_CAST")
        val now = ((second as () -> Any?).invoke() as Number).toLong()
        if (entry != null && now - entry.createdAt <= 120000L) {
            return entry
        }
        // A stale entry is replaced, not renewed, so the caller receives an empty entry with a new
        // createdAt.
        val created = SearchCacheEntry(now)
        entries[key] = created
        // Drop the least recently used entries beyond four.
        while (entries.size > 4) {
            // The first key in an access-ordered map is the least recently used. With order [A, B,
            // C, D], reading A gives [B, C, D, A], and adding E then evicts B.
            val eldest = entries.entries.iterator().next().key
            entries.remove(eldest)
        }
        return created
    }

    @Synchronized
    fun clearCache() {
        (third as LinkedHashMap<*, *>).clear()
        first = null
    }

    /**
     * Converts a "yyyyMMddHHmmss ±HHMM" stamp to epoch seconds. It uses a hand parser for the
     * exact 20-character form and the formatter for anything else, and memoizes every result by
     * its input text.
     */
    fun parseDateToTimestampSec(str: String): Long {
        @Suppress("UNCHECKED_CAST")
        val cache = third as MutableMap<String, Long>
        val res = cache[str]
        // Cached inputs return at once, including inputs that earlier failed and were stored as 0.
        if (res != null) return res

        // Fast path for the exact form "yyyyMMddHHmmss +HHMM", e.g. "20240915143000 +0000"
        if (str.length == 20 && str[14] == ' ' && (str[15] == '+' || str[15] == '-')) {
            val year = parseDigits(0, 4, str)
            val month = parseDigits(4, 2, str)
            val day = parseDigits(6, 2, str)
            val hour = parseDigits(8, 2, str)
            val minute = parseDigits(10, 2, str)
            val seconds = parseDigits(12, 2, str)
            val offHour = parseDigits(16, 2, str)
            val offMin = parseDigits(18, 2, str)

            // Each field is only range-checked, and a non-digit makes parseDigits return -1, which
            // fails the check. Text of the right shape with a bad field, such as hour 24, goes on
            // to the formatter below.
            if (year >= 1
                && month in 1..12
                && day in 1..31
                && hour in 0..23
                && minute in 0..59
                && seconds in 0..59
                && offHour in 0..23
                && offMin in 0..59
            ) {
                val calendar = first as GregorianCalendar
                // The calendar is reused between calls, and set() does not touch milliseconds or
                // other fields, so clear() keeps values from an earlier parse out of this one.
                calendar.clear()
                // Calendar months are zero-based, so January, parsed as 1, is set as 0.
                calendar.set(year, month - 1, day, hour, minute, seconds)
                val epochSec = calendar.timeInMillis / 1000
                val offsetSec = (offHour * 3600L) + (offMin * 60L)
                // A "+" offset means local time is ahead of UTC, so it is subtracted. For
                // "20240101120000 +0200", 12:00 UTC gives 1704110400, and subtracting 7200 gives
                // 1704103200.
                val finalSec = epochSec - (if (str[15] == '+') offsetSec else -offsetSec)
                cache[str] = finalSec
                return finalSec
            }
        }

        var sec = 0L
        try { // Fallback to the formatter for other variations
            // The formatter handles zone forms that the fast path rejects. It is used only after
            // the fast path fails.
            val date = (second as SimpleDateFormat).parse(str)
            if (date != null) {
                sec = date.time / 1000
            }
        } catch (e: Exception) {
        }
        // A failed parse is stored as 0, so callers cannot tell unparsable text from the epoch
        // itself, and the same text is not parsed again.
        cache[str] = sec // Cache fallback results too
        return sec
    }
}
