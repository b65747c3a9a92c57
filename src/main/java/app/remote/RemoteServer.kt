/*
 * Runs a small HTTP/1.1 JSON server on the TV so that phones can pair using a PIN shown on screen
 * and then send remote-control requests. start binds a socket, falling back to any free port, and
 * an accept thread passes each connection to a four-thread pool. In that pool, handleHttp parses
 * one request, routes it and writes one response before closing the connection. Only /hello,
 * /pair/start and /pair/complete work without a token; every other request, including unknown
 * paths, must carry a Bearer token whose hash matches a stored paired client. Pairing challenges
 * and PIN nonces live in two synchronized maps shared by the worker threads and cleared by stop,
 * and every wrong pairing PIN feeds one shared backoff that locks both pairing endpoints.
 */
package app.remote

import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import app.dispatch.RemoteControlController
import app.dispatch2.DispatchRunnable
import app.tracking.DispatchLambda2
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okio.ByteString.Companion.toByteString
import org.json.JSONArray
import org.json.JSONObject
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountTokenCipher
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.ParentalPolicy
import tv.mitalin.iptv.data.ProfileRepository

/**
 * Holds at most one listening socket at a time. route reaches the rest of the app by casting the
 * controller's store, delegate and backing objects to concrete types, so those casts fail if the
 * controller is wired with other types.
 */
internal class RemoteServer(
    private val controller: RemoteControlController,
    private val port: Int
) {
    /**
     * serverSocket, acceptThread and workers are assigned by start and set back to null by stop.
     */
    private var serverSocket: ServerSocket? = null
    private var acceptThread: Thread? = null
    private var workers: ExecutorService? = null
    /**
     * Guards the start/stop transitions, and the accept loop polls it. After stop sets it to
     * false, the loop ends once the pending accept throws on the closed socket.
     */
    val running = AtomicBoolean(false)
    /**
     * There is one backoff for every client, so wrong PINs from any phone count toward the same
     * lock, and a correct PIN from any phone resets it.
     */
    private val pairingAttempts = FailureBackoff()
    /**
     * Keyed by challengeId. Entries are added by /pair/start and removed when /pair/complete
     * succeeds or finds them expired; stop clears the whole map.
     */
    private val activeChallenges: MutableMap<String, PairingSession> =
        Collections.synchronizedMap(TypedLinkedMap<String, PairingSession>(16, 0.75f, true, 0))
    /**
     * Maps each issued PIN nonce to the clientId it was issued for and to its expiry time.
     */
    val activePinNonces: MutableMap<String, ActivePinNonce> =
        Collections.synchronizedMap(TypedLinkedMap<String, ActivePinNonce>(16, 0.75f, true, 1))
    /**
     * Holds -1 while stopped; otherwise it holds the port actually bound, which differs from port
     * when the fallback was used. It is volatile so that worker threads see the value written by
     * start.
     */
    @Volatile
    var boundPort: Int = -1
        private set

    /**
     * Returns the port in use. A call made while the server is already running returns the current
     * boundPort without binding again.
     */
    fun start(): Int {
        // compareAndSet makes the check and the flip one atomic step, so two racing calls cannot
        // both bind a socket.
        if (!running.compareAndSet(false, true)) return boundPort
        // Fall back to any free port when the preferred one is taken
        val ss = runCatching { ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(port)) } }.getOrElse {
            // Binding to port 0 lets the OS pick an ephemeral port, which localPort then reports.
            ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(0)) }
        }
        serverSocket = ss
        boundPort = ss.localPort
        // The counter numbers worker threads 1, 2, 3 and so on. The threads are daemons, so they
        // never keep the process alive on their own.
        val threadCounter = AtomicInteger(1)
        // A fixed pool of four threads: at most four requests are handled at once, and further
        // connections queue inside the executor.
        val executor = Executors.newFixedThreadPool(4, ThreadFactory { runnable ->
            Thread(runnable, "mitalin-remote-worker-" + threadCounter.getAndIncrement()).apply { isDaemon = true }
        })
        workers = executor
        // The accept loop runs until running is false. accept blocks until stop closes the socket,
        // and then the throw breaks the loop.
        acceptThread = Thread({
            while (running.get()) {
                val socket = try { ss.accept() } catch (_: Throwable) { break }
                try {
                    // The worker takes over the socket from here; handleHttp closes it whether or
                    // not the request succeeds.
                    executor.execute { handleHttp(socket) }
                } catch (_: Throwable) {
                    // When the executor refuses the task, for example after stop has shut it down,
                    // no worker will own the socket, so it is closed here.
                    runCatching { socket.close() }
                }
            }
        }, "mitalin-remote-accept").apply { isDaemon = true; start() }
        return boundPort
    }

    /** Answers one request on [socket], then closes it. */
    fun handleHttp(socket: Socket) {
        // socket.use closes the connection on every path. runCatching swallows any failure in
        // parsing, routing or writing, so a failing request ends with the connection closed and no
        // reply.
        socket.use { client ->
            runCatching {
                // Each blocking read gives up after five seconds, so an idle client cannot hold
                // one of the four workers indefinitely.
                client.soTimeout = 5_000
                // A null result means the header was malformed, oversized or cut off, or the body
                // was too large or cut off; the connection then closes without a response.
                val request = parseRequest(BufferedInputStream(client.getInputStream()))
                    ?: return@runCatching
                writeResponse(client, route(request))
            }
        }
    }

    /**
     * Flips running first so that the accept loop stops, then closes the socket so the blocked
     * accept throws. Clearing both maps means no pairing code or PIN nonce issued before stop is
     * accepted after a restart.
     */
    fun stop() {
        if (!running.compareAndSet(true, false)) return
        boundPort = -1
        activeChallenges.clear()
        activePinNonces.clear()
        runCatching { serverSocket?.close() }
        serverSocket = null
        runCatching { acceptThread?.interrupt() }
        acceptThread = null
        // shutdownNow interrupts requests already running and drops queued ones, whose sockets are
        // never closed by a worker.
        runCatching { workers?.shutdownNow() }
        workers = null
    }

    /**
     * Removes expired nonces, then issues a new one bound to clientId that is valid for 60
     * seconds. For example, a nonce issued at t=1000 ms expires at 61000, and any call at or after
     * 61000 removes it because the test is <=.
     */
    private fun issuePinNonce(clientId: String): String {
        val now = System.currentTimeMillis()
        // Iterating a Collections.synchronizedMap view requires holding the map's own lock, so
        // pruning and inserting happen as one locked step.
        synchronized(activePinNonces) {
            val iterator = activePinNonces.entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().value.expiresAtMs <= now) {
                    iterator.remove()
                }
            }
            val pinNonce = PairingUtils.randomToken(16)
            activePinNonces[pinNonce] = ActivePinNonce(clientId, now + 60_000L)
            return pinNonce
        }
    }

    /**
     * Edits the response body in place, and only for PIN_REQUIRED errors that do not already carry
     * a nonce. The phone can then retry the same request with that pinNonce and an encrypted PIN.
     */
    private fun attachPinNonce(response: HttpResponse, client: AuthenticatedClient) {
        val body = response.jsonBody
        if (body.optString("errorCode") != "PIN_REQUIRED") return
        val existing = body.optString("pinNonce", "")
        if (existing.isBlank()) {
            body.put("pinNonce", issuePinNonce(client.clientId))
        }
    }

    /**
     * Checks run in order: the three endpoints that need no token come first, then the bearer
     * check, then the authenticated endpoints, and finally 404.
     */
    private fun route(request: ParsedHttpRequest): HttpResponse {
        val path = request.path
        val method = request.method
        // pairingRequired is reported as true on every call.
        if (path == "/hello" && method == "GET") {
            val store = controller.store as RemoteControlController
            val id = store.getOrCreateDeviceId()
            val name = store.getDeviceName()
            return HttpResponse(200, JSONObject().apply {
                put("protocolVersion", 1)
                put("deviceId", id)
                put("deviceName", name)
                put("pairingRequired", true)
            })
        }

        // Issues or reuses a pairing challenge. The response never contains the PIN itself, which
        // the user reads from the TV dialog and then sends to /pair/complete.
        if (path == "/pair/start" && method == "POST") {
            // While the shared backoff is locked, no challenge is issued at all.
            val lockSeconds = pairingAttempts.remainingSeconds()
            if (lockSeconds > 0L) {
                return HttpResponse(429, JSONObject().apply {
                    put("ok", false)
                    put("errorCode", "PAIRING_LOCKED")
                    put("message", "Too many wrong pairing attempts. Wait $lockSeconds")
                    put("lockSecondsRemaining", lockSeconds)
                })
            }
            // The body is optional; missing or invalid JSON is treated as an empty object, which
            // yields the default name "Phone".
            val body = request.parseBodyAsJson() ?: JSONObject()
            // The name is trimmed and cut to 40 characters, and a blank result falls back to
            // "Phone".
            val clientName = body.optString("clientName", "Phone").trim().take(40).ifBlank { "Phone" }
            // A challenge is produced only while the entitlement is valid and no login or PIN
            // screen is showing; in every other case it stays null and the request gets TV_LOCKED.
            var challenge: PairingSession?
            if (EntitlementManager(controller.backing as Context).isEntitlementValid() &&
                !(controller.delegate as RemoteControlHandler).isLoginOrPinScreenShowing()
            ) {
                // Starts from the code already shown on screen, if there is one.
                challenge = PairingController.pairingRequest
                // Reuse the code on screen unless it is about to expire or its dialog is gone
                if (challenge == null ||
                    challenge.expiresAtMs <= System.currentTimeMillis() + 5000L ||
                    PairingController.dialogRef?.get()?.isShowing != true
                ) {
                    // A new code is created only when at least 15 seconds have passed since
                    // PairingController.lastSeenMillis. For example, if lastSeenMillis is 10
                    // seconds old, challenge becomes null and the caller gets 403 TV_LOCKED.
                    challenge = if (System.currentTimeMillis() - PairingController.lastSeenMillis >= 15000L) {
                        val challengeId = PairingUtils.randomToken(12)
                        // nextInt(9000) gives 0..8999, so the PIN ranges over 1000..9999 and
                        // always has four digits, which matches the [0-9]{4} check in
                        // /pair/complete.
                        val pinCode = (PairingUtils.random.nextInt(9000) + 1000).toString()
                        // A new code lives 90 seconds.
                        val expiresAtMs = System.currentTimeMillis() + 90000L
                        val created = PairingSession(challengeId, pinCode, expiresAtMs)
                        PairingController.pairingRequest = created
                        val actions = controller.delegate as RemoteControlHandler
                        // The request runs on a worker thread, so the dialog is posted to the main
                        // handler instead of being shown here.
                        actions.mainHandler.post { actions.showPairingDialog(created, clientName) }
                        created
                    } else {
                        null
                    }
                }
            } else {
                challenge = null
            }
            if (challenge == null) {
                return HttpResponse(403, JSONObject().apply {
                    put("ok", false)
                    put("errorCode", "TV_LOCKED")
                    put("message", "Pairing is unavailable while TV is locked.")
                })
            }
            // Registers the challenge so that /pair/complete can find it by id; a reused challenge
            // simply overwrites its own entry.
            synchronized(activeChallenges) { activeChallenges[challenge.challengeId] = challenge }
            // Seconds left, floored at 10. A reused code with 7.4 s left reports 7, which becomes
            // 10; a fresh code reports about 90.
            val ttlSec = ((challenge.expiresAtMs - System.currentTimeMillis()) / 1000L).coerceAtLeast(10L)
            return HttpResponse(200, JSONObject().apply {
                put("ok", true)
                put("challengeId", challenge.challengeId)
                put("expiresInSec", ttlSec)
            })
        }

        if (path == "/pair/complete" && method == "POST") {
            val lockSeconds = pairingAttempts.remainingSeconds()
            if (lockSeconds > 0L) {
                return HttpResponse(429, JSONObject().apply {
                    put("ok", false)
                    put("errorCode", "PAIRING_LOCKED")
                    put("message", "Pairing locked for $lockSeconds")
                    put("lockSecondsRemaining", lockSeconds)
                })
            }
            // Unlike /pair/start, this endpoint requires a valid JSON body.
            val body = request.parseBodyAsJson() ?: return badRequest("Invalid JSON request body.")
            val challengeId = body.optString("challengeId", "").trim()
            val pin = body.optString("pin", "").trim()
            // clientId is capped at 64 characters; the capped value is the one stored and later
            // compared.
            val clientId = body.optString("clientId", "").trim().take(64)
            val clientName = body.optString("clientName", "Phone").trim().take(40).ifBlank { "Phone" }
            // matches() needs the whole string to be exactly four ASCII digits, so "0123" passes
            // while "123" and "12345" get 400.
            if (challengeId.isEmpty() || clientId.isEmpty() || !Pattern.compile("[0-9]{4}").matcher(pin).matches()) {
                return badRequest("Invalid pairing payload.")
            }
            val now = System.currentTimeMillis()
            // Unknown ids and expired ids both lead to 410, and an expired entry is removed at
            // that point.
            val challenge = synchronized(activeChallenges) { activeChallenges[challengeId] }
            if (challenge == null || challenge.expiresAtMs <= now) {
                synchronized(activeChallenges) { activeChallenges.remove(challengeId) }
                return HttpResponse(410, JSONObject().apply {
                    put("ok", false)
                    put("errorCode", "CHALLENGE_EXPIRED")
                    put("message", "Pairing code expired. Request a new code.")
                })
            }
            // A wrong PIN leaves the challenge in place, so the same code can be tried again until
            // it expires or the backoff locks.
            if (!PairingUtils.constantTimeEquals(challenge.pinCode, pin)) {
                pairingAttempts.recordFailure()
                // The lock is read after recording the failure, so the attempt that triggers the
                // lock already gets 429 instead of 403.
                val locked = pairingAttempts.remainingSeconds()
                return HttpResponse(if (locked > 0L) 429 else 403, JSONObject().apply {
                    put("ok", false)
                    put("errorCode", if (locked > 0L) "PAIRING_LOCKED" else "PAIRING_INVALID_PIN")
                    put("message", if (locked > 0L) "Too many wrong codes. Locked for $locked" else "Incorrect pairing code shown on TV.")
                    if (locked > 0L) put("lockSecondsRemaining", locked)
                })
            }
            // On success the backoff is cleared and the challenge removed, so the same code cannot
            // complete a second pairing.
            pairingAttempts.reset()
            synchronized(activeChallenges) { activeChallenges.remove(challengeId) }
            // The token is returned to the phone once in plain form; only its prefixed hash is
            // stored.
            val token = PairingUtils.randomToken(32)
            // The pair key is 32 random bytes, encoded as base64 both for the response and before
            // encryption.
            val pairKey = ByteArray(32).also { PairingUtils.random.nextBytes(it) }.toByteString().base64()
            val store = controller.store as RemoteControlController
            val cipher = store.delegate as AccountTokenCipher
            // Replace any earlier pairing of the same client, re-encrypting the pair keys on save
            val otherClients = store.loadPairedClients().filter { it.clientId != clientId }.toMutableList()
            // When encrypting the new key fails, the whole write is skipped and the stored list
            // stays as it was.
            val encryptedPairKey = runCatching { cipher.encrypt(pairKey) }.getOrNull()
            if (encryptedPairKey != null) {
                val array = JSONArray()
                for (paired in otherClients) {
                    // While the list is rewritten, any earlier client whose key fails to encrypt
                    // is left out of the saved array.
                    val encrypted = runCatching { cipher.encrypt(paired.pairKeyBase64) }.getOrNull()
                    if (encrypted != null) {
                        array.put(JSONObject().apply {
                            put("id", paired.clientId)
                            put("name", paired.clientName)
                            put("tokenHash", paired.tokenHash)
                            put("keyEnc", encrypted)
                            put("at", paired.pairedAtMs)
                        })
                    }
                }
                // The new client is appended last. Its tokenHash uses the same "mitalin-tok:"
                // prefixed hash that the bearer check computes for every authenticated request.
                array.put(JSONObject().apply {
                    put("id", clientId)
                    put("name", clientName.take(40))
                    put("tokenHash", PairingUtils.hash("mitalin-tok:$token"))
                    put("keyEnc", encryptedPairKey)
                    put("at", System.currentTimeMillis())
                })
                (store.backing as SharedPreferences).edit().putString("paired_clients", array.toString()).apply()
            }
            // Clearing the on-screen request means the next /pair/start cannot reuse this code.
            PairingController.pairingRequest = null
            (controller.delegate as RemoteControlHandler).mainHandler.post { store.showPairingComplete(clientName) }
            val deviceId = store.getOrCreateDeviceId()
            val deviceName = store.getDeviceName()
            return HttpResponse(200, JSONObject().apply {
                put("ok", true)
                put("token", token)
                put("pairKey", pairKey)
                put("deviceId", deviceId)
                put("deviceName", deviceName)
            })
        }

        // parseRequest lowercases header names, so "authorization" matches in any case. The
        // "Bearer " prefix is matched ignoring case, and substring(7) removes exactly those seven
        // characters.
        val bearer = request.headers["authorization"]?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }?.substring(7)?.trim()
        val store = controller.store as RemoteControlController
        val token = bearer?.trim() ?: ""
        // Tokens shorter than 16 characters are rejected without a lookup. Otherwise the
        // paired-client list is loaded on every authenticated request.
        val pairedClient = if (token.length >= 16) {
            val tokenHash = PairingUtils.hash("mitalin-tok:$token")
            // Each stored hash is compared with constantTimeEquals, and the first match wins.
            store.loadPairedClients().firstOrNull { PairingUtils.constantTimeEquals(it.tokenHash, tokenHash) }
        } else {
            null
        }
        val client = pairedClient?.let { c ->
            AuthenticatedClient(c.clientId, c.clientName, c.pairKeyBase64)
        }
        // Any request that reaches this point without a matching token gets 401, even for a path
        // that would otherwise be 404.
        if (client == null) {
            return HttpResponse(401, JSONObject().apply {
                put("ok", false)
                put("errorCode", "UNAUTHORIZED")
                put("message", "Pair your phone with this TV to continue.")
            })
        }

        // Gives the authenticated client a fresh nonce, bound to its clientId, for a later
        // PIN-protected request.
        if (path == "/pin/challenge" && method == "GET") {
            val pinNonce = issuePinNonce(client.clientId)
            return HttpResponse(200, JSONObject().apply {
                put("ok", true)
                put("pinNonce", pinNonce)
            })
        }

        // Builds one snapshot of profile, account, playback, audio and text-input state for the
        // phone's UI.
        if (path == "/status" && method == "GET") {
            val acct = request.queryParams["acct"]
            val actions = controller.delegate as RemoteControlHandler
            val context = actions.appContext
            val profiles = ProfileRepository(context)
            val activeProfile = profiles.getActiveProfile()
            val profileNames = profiles.getProfileNames()
            val policy: ParentalPolicy = ParentalControl(context).policyFor(activeProfile)
            // The profile counts as restricted when either its policy requires a PIN on exit or it
            // cannot open settings.
            val activeProfileIsRestricted = policy.pinExit || !policy.canAccessSettings
            // An unset preference counts as web sync enabled.
            val webSyncEnabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
            val accountHash = PairingUtils.accountKey(AccountSessionStore(context).readEmail())
            // The UI snapshot is taken on the main thread with a 750 ms argument, and a null
            // result falls back to a default UiStatusSnapshot.
            val snapshot = actions.runOnMainThreadBlocking(750L) { actions.captureSnapshot() } as UiStatusSnapshot? ?: UiStatusSnapshot()
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            // Any failure or missing AudioManager reports volume 0, which also makes isMuted true
            // below.
            val volume = runCatching { audioManager?.getStreamVolume(AudioManager.STREAM_MUSIC) ?: 0 }.getOrDefault(0)
            // The max volume defaults to 15 and is never reported below 1.
            val maxVolume = runCatching { audioManager?.getStreamMaxVolume(AudioManager.STREAM_MUSIC) ?: 15 }
                .getOrDefault(15).coerceAtLeast(1)
            // Reported as muted when the stream is muted or when its volume is 0.
            val isMuted = runCatching { audioManager?.isStreamMute(AudioManager.STREAM_MUSIC) == true || volume == 0 }
                .getOrDefault(false)
            // The favourite lookup runs only for a snapshot with playlistId above 0 and streamId
            // of 0 or more. It blocks this worker on the IO dispatcher, and any failure reads as
            // false.
            val isFavourite = if (snapshot.playlistId > 0L && snapshot.streamId >= 0) {
                runCatching { runBlocking(Dispatchers.IO) { actions.checkFavourite(snapshot) } }.getOrDefault(false)
            } else {
                false
            }
            // The TV's account hash is echoed only when the phone sent a matching acct and the
            // TV's hash is not empty; otherwise the field is an empty string. A phone on a
            // different account therefore gets "" rather than the TV's hash.
            val reportedAccountHash =
                if ((acct == null || !PairingUtils.constantTimeEquals(acct, accountHash)) || accountHash.isEmpty()) "" else accountHash
            val deviceId = actions.playerHost.getOrCreateDeviceId()
            val deviceName = actions.playerHost.getDeviceName()
            return HttpResponse(200, JSONObject().apply {
                put("deviceId", deviceId)
                put("deviceName", deviceName)
                put("protocolVersion", 1)
                put("activeProfile", activeProfile)
                put("availableProfiles", JSONArray(profileNames))
                put("activeProfileIsRestricted", activeProfileIsRestricted)
                put("lockedOnPinScreen", snapshot.locked)
                put("webSyncEnabled", webSyncEnabled)
                put("accountHash", reportedAccountHash)
                put("playbackKind", snapshot.playbackKind)
                put("isPlaying", snapshot.isPlaying)
                put("positionMs", snapshot.positionMs)
                put("durationMs", snapshot.durationMs)
                put("liveOffsetMs", snapshot.liveOffsetMs)
                put("seekable", snapshot.seekable)
                put("channelName", snapshot.channelName)
                put("title", snapshot.title)
                put("subtitle", snapshot.subtitle)
                put("artworkUrl", snapshot.artworkUrl)
                put("categoryName", snapshot.categoryName)
                put("streamId", snapshot.streamId)
                put("playlistId", snapshot.playlistId)
                put("isFavourite", isFavourite)
                put("volume", volume)
                put("maxVolume", maxVolume)
                put("isMuted", isMuted)
                put("audioTracks", JSONArray().also { array -> snapshot.audioTracks.forEach { array.put(it.toJson()) } })
                put("subtitleTracks", JSONArray().also { array -> snapshot.subtitleTracks.forEach { array.put(it.toJson()) } })
                put("videoTracks", JSONArray().also { array -> snapshot.videoTracks.forEach { array.put(it.toJson()) } })
                put("speed", snapshot.speed)
                put("audioDelayMs", snapshot.audioDelayMs)
                put("displayModeLabel", snapshot.displayModeLabel)
                put("hasNextEpisode", snapshot.hasNextEpisode)
                put("textInputFocused", snapshot.textInputFocused)
                put("textInputHint", snapshot.textInputHint)
                put("textInputText", snapshot.textInputText)
                put("textInputIsPassword", snapshot.textInputIsPassword)
                put("topScreen", snapshot.topScreen)
            })
        }

        // Missing fields fall back to action "", valueInt -1, valueLong 0 and valueFloat 0.0;
        // handleKeyAction builds the full response.
        if (path == "/command" && method == "POST") {
            val body = request.parseBodyAsJson() ?: return badRequest("Invalid JSON request body.")
            return controller.handleKeyAction(
                client,
                RemoteCommandRequest(
                    action = body.optString("action", ""),
                    valueInt = body.optInt("valueInt", -1),
                    valueLong = body.optLong("valueLong", 0L),
                    valueFloat = body.optDouble("valueFloat", 0.0).toFloat()
                )
            )
        }

        // mode defaults to "replace" and text defaults to an empty string.
        if (path == "/text" && method == "POST") {
            val body = request.parseBodyAsJson() ?: return badRequest("Invalid JSON request body.")
            val textRequest = RemoteTextRequest(
                mode = body.optString("mode", "replace"),
                text = body.optString("text", "")
            )
            val actions = controller.delegate as RemoteControlHandler
            // A null result from checkPremiumAccess lets the request continue; a non-null result
            // is returned as the response.
            var result = actions.checkPremiumAccess()
            if (result == null) {
                result = if (actions.isLoginOrPinScreenShowing()) {
                    RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
                } else {
                    // Applying the text runs on the main thread with an 800 ms argument. A null or
                    // false result is reported as 400, asking the user to focus a text field.
                    val applied = actions.runOnMainThreadBlocking(800L) { DispatchLambda2(actions, 2, textRequest).invoke() } as Boolean?
                    if (applied ?: false) {
                        RemoteActionResult(200, true)
                    } else {
                        RemoteActionResult(400, false, "BAD_REQUEST", "Focus a text field on TV first (e.g. Search).")
                    }
                }
            }
            return HttpResponse(result.httpStatus, result.toJson())
        }

        // Copies the body into a PlayMediaRequest. Blank optional strings become null and missing
        // numbers become -1, so openMedia can tell when a field was absent.
        if (path == "/play" && method == "POST") {
            val body = request.parseBodyAsJson() ?: return badRequest("Invalid JSON request body.")
            val response = controller.openMedia(
                client,
                PlayMediaRequest(
                    kind = body.optString("kind", ""),
                    targetProfile = body.optString("targetProfile", ""),
                    senderAccountHash = body.optString("senderAccountHash", ""),
                    senderWebSyncEnabled = body.optBoolean("senderWebSyncEnabled", false),
                    pinNonce = body.optString("pinNonce", "").takeIf { it.isNotBlank() },
                    pinCipher = body.optString("pinCipher", "").takeIf { it.isNotBlank() },
                    openFullscreen = body.optBoolean("openFullscreen", true),
                    preferredCategoryName = body.optString("preferredCategoryName", "").takeIf { it.isNotBlank() },
                    serverUrl = body.optString("serverUrl", ""),
                    playlistType = body.optInt("playlistType", -1),
                    username = body.optString("username", ""),
                    streamId = body.optInt("streamId", -1),
                    streamName = body.optString("streamName", ""),
                    tvgId = body.optString("tvgId", "").takeIf { it.isNotBlank() },
                    vodId = body.optInt("vodId", -1),
                    seriesId = body.optInt("seriesId", -1),
                    season = body.optInt("season", -1),
                    episodeNum = body.optInt("episodeNum", -1),
                    episodeId = body.optString("episodeId", ""),
                    title = body.optString("title", ""),
                    subtitle = body.optString("subtitle", ""),
                    posterUrl = body.optString("posterUrl", "").takeIf { it.isNotBlank() },
                    backdropUrl = body.optString("backdropUrl", "").takeIf { it.isNotBlank() },
                    containerExtension = body.optString("containerExtension", "").takeIf { it.isNotBlank() },
                    addonType = body.optString("addonType", ""),
                    contentId = body.optString("contentId", ""),
                    addonId = body.optString("addonId", "").takeIf { it.isNotBlank() },
                    streamUrl = body.optString("streamUrl", ""),
                    meta = body.optString("meta", "").takeIf { it.isNotBlank() },
                    imdbId = body.optString("imdbId", "").takeIf { it.isNotBlank() },
                    tmdbId = body.optString("tmdbId", "").takeIf { it.isNotBlank() },
                    serverType = body.optString("serverType", ""),
                    itemId = body.optString("itemId", ""),
                    itemType = body.optString("itemType", "")
                )
            )
            // When openMedia answers PIN_REQUIRED, the response also carries a nonce for the
            // retry.
            attachPinNonce(response, client)
            return response
        }

        // Switches the active profile after premium, lock-screen, account-sync, parental-PIN and
        // sync checks; the first check that fails decides the response.
        if (path == "/profile" && method == "POST") {
            val body = request.parseBodyAsJson() ?: return badRequest("Invalid JSON request body.")
            val switchRequest = RemoteProfileSwitchRequest(
                targetProfile = body.optString("targetProfile", ""),
                senderAccountHash = body.optString("senderAccountHash", ""),
                pinNonce = body.optString("pinNonce", "").takeIf { it.isNotBlank() },
                pinCipher = body.optString("pinCipher", "").takeIf { it.isNotBlank() },
                senderWebSyncEnabled = body.optBoolean("senderWebSyncEnabled", false)
            )
            val actions = controller.delegate as RemoteControlHandler
            var result = actions.checkPremiumAccess()
            if (result == null) {
                result = if (actions.isLoginOrPinScreenShowing()) {
                    RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
                } else {
                    val senderAccountHash = switchRequest.senderAccountHash
                    val senderWebSyncEnabled = switchRequest.senderWebSyncEnabled
                    val accountHash = PairingUtils.accountKey(AccountSessionStore(actions.appContext).readEmail())
                    val tvWebSyncEnabled = actions.appContext.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                        .getBoolean("account_web_sync_enabled", true)
                    // Profile switches are only synced between devices signed in to the same account
                    val readiness = if (!senderAccountHash.isBlank() && !accountHash.isBlank()) {
                        // The checks run in order, so an account mismatch is reported before
                        // either side's sync setting. A blank hash on either side means
                        // NOT_SIGNED_IN.
                        when {
                            !PairingUtils.constantTimeEquals(senderAccountHash, accountHash) -> AccountSyncState.ACCOUNT_MISMATCH
                            !senderWebSyncEnabled -> AccountSyncState.SYNC_DISABLED_SENDER
                            !tvWebSyncEnabled -> AccountSyncState.SYNC_DISABLED_TV
                            else -> AccountSyncState.READY
                        }
                    } else {
                        AccountSyncState.NOT_SIGNED_IN
                    }
                    if (!readiness.ready) {
                        RemoteActionResult(403, false, readiness.errorCode, readiness.message)
                    } else {
                        val targetProfile = switchRequest.targetProfile.trim()
                        val profiles = ProfileRepository(actions.appContext)
                        // A blank target gets 400, while a target that is already active gets 200
                        // without any switch.
                        if (targetProfile.isBlank()) {
                            RemoteActionResult(400, false, "BAD_REQUEST", "Profile name required.")
                        } else if (targetProfile == profiles.getActiveProfile()) {
                            RemoteActionResult(200, true, activeProfile = targetProfile)
                        } else {
                            // checkParentalPin and then checkProfileSynced each return a result to
                            // stop at, or null to continue. Only when both return null does the
                            // switch run: a blocking main-thread call, the sync on the IO
                            // dispatcher, the PairingStore updates and finally a main-thread post.
                            actions.checkParentalPin(
                                client,
                                profiles.getActiveProfile(),
                                targetProfile,
                                switchRequest.pinNonce,
                                switchRequest.pinCipher
                            ) ?: actions.checkProfileSynced(profiles, targetProfile) ?: run {
                                actions.runOnMainThreadBlocking(800L, TimeOrResetAction.RESET_FIRST)
                                runBlocking(Dispatchers.IO) { ProfileSyncCoroutine(profiles, targetProfile, actions).run() }
                                PairingStore.currentValue = targetProfile
                                PairingStore.firstReference.set(null)
                                PairingStore.secondReference.set(targetProfile)
                                actions.mainHandler.post(DispatchRunnable(7, actions))
                                RemoteActionResult(200, true, activeProfile = targetProfile)
                            }
                        }
                    }
                }
            }
            // Every outcome gets the same PIN_REQUIRED nonce handling as /play, which covers
            // errors returned by checkParentalPin.
            val response = HttpResponse(result.httpStatus, result.toJson())
            attachPinNonce(response, client)
            return response
        }

        // Reached only by authenticated requests, since unauthenticated ones already got 401.
        return HttpResponse(404, JSONObject().apply {
            put("ok", false)
            put("errorCode", "NOT_FOUND")
            put("message", "Unknown endpoint")
        })
    }

    companion object {
        private fun badRequest(message: String): HttpResponse = HttpResponse(400, JSONObject().apply {
            put("ok", false)
            put("errorCode", "BAD_REQUEST")
            put("message", message)
        })

        /**
         * Reads the header block one byte at a time so that the body bytes stay in the stream;
         * returns null for EOF, a header of 8192 bytes or more, a missing method or path, or a
         * body over 65536 bytes.
         */
        private fun parseRequest(input: BufferedInputStream): ParsedHttpRequest? {
            val buffer = ByteArrayOutputStream(512)
            var previous = -1
            var lineBreaks = 0
            while (buffer.size() < 8192) {
                val byte = input.read()
                if (byte < 0) return null
                buffer.write(byte)
                // The header block ends at two consecutive CRLFs
                if (previous == 13 && byte == 10) {
                    // Given "\r\n\r\n", the first LF sets lineBreaks to 1, the CR leaves it
                    // unchanged, and the second LF raises it to 2 and ends the loop. Any other
                    // byte resets the count to 0.
                    lineBreaks = if (lineBreaks == 1) 2 else 1
                    if (lineBreaks == 2) break
                } else if (byte != 13) {
                    lineBreaks = 0
                }
                previous = byte
            }
            if (buffer.size() >= 8192) return null
            // ISO-8859-1 maps every byte to one char, so any byte sequence decodes without error.
            val block = buffer.toString("ISO_8859_1")
            // Dropping empty strings removes the blank line that ends the header block.
            val lines = block.split("\r\n").filter { it.isNotEmpty() }
            if (lines.isEmpty()) return null
            // A limit of 3 keeps the protocol version as the third part; a request line with no
            // path returns null.
            val first = lines[0].split(' ', limit = 3)
            if (first.size < 2) return null
            val method = first[0].uppercase(Locale.ROOT)
            val fullPath = first[1]
            val qIndex = fullPath.indexOf('?')
            val path = if (qIndex >= 0) fullPath.substring(0, qIndex) else fullPath
            val query = linkedMapOf<String, String>()
            // Pairs without '=' or with an empty key are skipped. Text that cannot be decoded is
            // kept raw, and a repeated key keeps its last value.
            if (qIndex >= 0 && qIndex + 1 < fullPath.length) {
                fullPath.substring(qIndex + 1).split('&').forEach { pair ->
                    val eq = pair.indexOf('=')
                    if (eq > 0) {
                        val key = runCatching { URLDecoder.decode(pair.substring(0, eq), "UTF-8") }.getOrDefault(pair.substring(0, eq))
                        val value = runCatching { URLDecoder.decode(pair.substring(eq + 1), "UTF-8") }.getOrDefault(pair.substring(eq + 1))
                        query[key] = value
                    }
                }
            }
            val headers = linkedMapOf<String, String>()
            var idx = 1
            // Only header lines at indices 1 through 63 are read. Names are lowercased, and a
            // repeated header keeps its last value.
            while (idx < minOf(lines.size, 64)) {
                val line = lines[idx]
                val colon = line.indexOf(':')
                if (colon > 0) {
                    val key = line.substring(0, colon).trim().lowercase(Locale.ROOT)
                    val value = line.substring(colon + 1).trim()
                    headers[key] = value
                }
                idx++
            }
            // A missing, non-numeric or negative Content-Length counts as 0, meaning no body.
            val contentLength = headers["content-length"]?.toIntOrNull()?.takeIf { it >= 0 } ?: 0
            // Bodies over 64 KiB are dropped by returning null, so the client gets no response at
            // all.
            if (contentLength > 65536) return null
            // Reads exactly contentLength bytes from the same buffered stream, so bytes already
            // buffered while reading the header are not lost. If the stream ends early, the whole
            // request is discarded.
            val body = if (contentLength <= 0) ByteArray(0) else ByteArray(contentLength).also { out ->
                var read = 0
                while (read < contentLength) {
                    val chunk = input.read(out, read, contentLength - read)
                    if (chunk < 0) return null
                    read += chunk
                }
            }
            return ParsedHttpRequest(method, path, query, headers, body)
        }

        /**
         * Writes the status line, fixed headers and the UTF-8 JSON body. Content-Length counts
         * encoded bytes rather than characters, and Connection: close matches the
         * one-request-per-socket handling.
         */
        private fun writeResponse(socket: Socket, response: HttpResponse) {
            val bodyText = response.jsonBody.toString()
            val bodyBytes = bodyText.toByteArray(Charsets.UTF_8)
            // Codes without an entry keep their number but get the reason text "Internal Server
            // Error".
            val statusText = when (response.statusCode) {
                200 -> "OK"
                400 -> "Bad Request"
                401 -> "Unauthorized"
                403 -> "Forbidden"
                404 -> "Not Found"
                410 -> "Gone"
                413 -> "Payload Too Large"
                429 -> "Too Many Requests"
                else -> "Internal Server Error"
            }
            val header = buildString {
                append("HTTP/1.1 ").append(response.statusCode).append(" ").append(statusText).append("\r\n")
                append("Content-Type: application/json; charset=utf-8\r\n")
                append("Cache-Control: no-store\r\n")
                append("Connection: close\r\n")
                append("Content-Length: ").append(bodyBytes.size).append("\r\n\r\n")
            }
            val out = socket.getOutputStream()
            out.write(header.toByteArray(Charsets.ISO_8859_1))
            out.write(bodyBytes)
            out.flush()
        }
    }
}
