package app.dispatch

import android.content.ClipDescription
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.content.res.TypedArray
import android.database.Cursor
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.provider.DocumentsContract
import android.provider.Settings
import android.text.Editable
import android.text.Selection
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import androidx.lifecycle.a0_2
import androidx.lifecycle.d0_2
import androidx.lifecycle.f0_2
import androidx.lifecycle.g0_2
import androidx.lifecycle.j0_2
import androidx.lifecycle.k0_2
import androidx.work.impl.WorkDatabase_Impl
import app.cast.DispatchTask
import app.dispatch2.DispatchRunnable
import app.remote.AccountSyncState
import app.remote.AuthenticatedClient
import app.remote.FindChannelCoroutine
import app.remote.FindSeriesItemCoroutine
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
import java.nio.ByteBuffer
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
import tv.mitalin.iptv.data.AccountRepository
import tv.mitalin.iptv.data.AccountTokenCipher
import tv.mitalin.iptv.data.BlockedStreamCache
import tv.mitalin.iptv.data.BlockedStreamSnapshot
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PinUnlockState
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
class RemoteControlController : J.g_2, u0.A_2 {

    companion object {
        @JvmField
        var sharedInstance: RemoteControlController? = null

        @JvmStatic
        fun obtainStyledAttributes(context: Context, set: AttributeSet?, attrs: IntArray, defStyleAttr: Int): RemoteControlController {
            // This builds a kind 11 instance. Release it with recycleAttributes once reading is
            // done.
            return RemoteControlController(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0))
        }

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
            // These field names are the ones loadRememberedTvs reads back. The name is cut to 48
            // characters, and callers pass token and key already encrypted.
            return JSONObject().apply {
                put("id", deviceId)
                put("name", name.take(48))
                put("host", host)
                put("port", port)
                put("tokEnc", encToken)
                put("keyEnc", encKey)
                put("at", pairedAt)
            }
        }

        @JvmStatic
        fun delete(editable: Editable, event: KeyEvent, isDel: Boolean): Boolean {
            // This acts only on a collapsed cursor with no modifier keys held. Otherwise it
            // returns false and default handling applies.
            if (KeyEvent.metaStateHasNoModifiers(event.metaState)) {
                val curStart: Int = Selection.getSelectionStart(editable)
                val curEnd: Int = Selection.getSelectionEnd(editable)
                if (curStart != -1 && curEnd != -1 && curStart == curEnd) {
                    val spans: Array<out O.z_2>? = editable.getSpans(curStart, curEnd, O.z_2::class.java)
                    if (spans != null && spans.isNotEmpty()) {
                        // Go through spans until we find one that is at the right position
                        for (span in spans) {
                            val start: Int = editable.getSpanStart(span)
                            val end: Int = editable.getSpanEnd(span)
                            // A span is removed whole when the cursor is strictly inside it, at
                            // its start with the flag set, or at its end with the flag clear. With
                            // "ab[XY]c" and the cursor after Y, a clear flag deletes XY in one
                            // step.
                            if ((!isDel || start != curStart) && (isDel || end != curStart) && (curStart <= start || curStart >= end)) {
                                continue
                            }
                            // Only the first qualifying span is deleted, and the event is reported
                            // as consumed.
                            editable.delete(start, end)
                            return true
                        }
                    }
                }
            }
            return false
        }

        // Parses count decimal digits starting at start; returns -1 if any of them is not a digit.
        @JvmStatic
        fun parseDigits(start: Int, count: Int, walk: String): Int {
            // There is no bounds check, so the caller must ensure start + count fits in the
            // string. For example, parseDigits(2, 2, "ab07") is 7 and parseDigits(0, 2, "ab07") is
            // -1. Ten or more digits can overflow Int.
            var total: Int = 0
            var cur: Int = start
            val limit: Int = start + count
            while (cur < limit) {
                val digit: Int = walk[cur] - '0'
                if (digit < 0 || digit >= 10) return -1
                total = (total * 10) + digit
                cur++
            }
            return total
        }
    }

    @JvmField
    val kind: Int

    @JvmField
    var first: Any? = null

    @JvmField
    var second: Any? = null

    @JvmField
    var third: Any? = null

    constructor(first: Any?, second: Any?, third: Any?, kind: Int) {
        this.kind = kind
        this.first = first
        this.second = second
        this.third = third
    }

    constructor(context: Context, kind: Int) {
        this.kind = kind
        // Kind 13 is the logo resolver: first stays null until a folder has been scanned. Any
        // other kind gets the context, the remote preferences and the token cipher used by the
        // pairing methods.
        when (kind) {
            13 -> {
                second = context.getSharedPreferences("local_logos", Context.MODE_PRIVATE)
                third = emptyMap<String, String>()
            }
            else -> {
                first = context
                second = context.getSharedPreferences("tv_remote_prefs", Context.MODE_PRIVATE)
                third = AccountTokenCipher
            }
        }
    }

    /** The remote-control preferences and pairing store. */
    constructor(context: Context) : this(context, 4)

    /** The remote preferences held by the pairing kinds. */
    val preferences: SharedPreferences
        get() = second as SharedPreferences

    constructor(owner: androidx.lifecycle.A_2) {
        kind = 8
        first = androidx.lifecycle.z_2(owner)
        // The no-argument Handler binds to the looper of the constructing thread, so construct
        // this on the thread that should receive the events.
        second = Handler()
    }

    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            7 -> {
                first = androidx.leanback.widget.t_2(1)
                val adapter = androidx.leanback.widget.t_2(0)
                second = adapter
                third = adapter
            }
            10 -> {
                first = Collections.EMPTY_LIST
                second = first
            }
            12 -> {
                // Each instance gets its own random boundary.
                val boundary = UUID.randomUUID().toString()
                first = B1.o_2.z(boundary)
                second = t1.A_2.e
                third = ArrayList<Any>()
            }
            14 -> {
                // Locale.US and a UTC calendar keep parsing independent of the device locale and
                // time zone.
                val locale = Locale.US
                first = GregorianCalendar(TimeZone.getTimeZone("UTC"), locale)
                second = SimpleDateFormat("yyyyMMddHHmmss Z", locale)
                third = TypedLinkedMap(4096, 0.75f, true, 13)
            }
            else -> {
                // The default kind is the search cache. second supplies the current time, and
                // third is an access-ordered map holding at most four entries.
                second = CacheClock.DEFAULT
                third = LinkedHashMap<SearchCacheKey, SearchCacheEntry>(5, 0.75f, true)
            }
        }
    }

    constructor(database: WorkDatabase_Impl) {
        kind = 15
        first = database
        second = u0.c_2(database, 6)
        third = u0.j_2(database, 19)
    }

    constructor(store: k0_2, factory: j0_2, extras: W.b_2) {
        kind = 5
        first = store
        second = factory
        third = extras
    }

    constructor(context: Context, attributes: TypedArray) {
        kind = 11
        first = context
        second = attributes
    }

    constructor(context: Context, locationManager: LocationManager) {
        kind = 9
        third = j.J_2()
        first = context
        second = locationManager
    }

    constructor(metadataRepo: O.v_2, spanFactory: B1.o_2, glyphChecker: O.d_2, emojiAsDefaultStyleExceptions: Set<*>) {
        // The slots are filled before the loop because scanMatches reads second and hasGlyphFor
        // reads third.
        kind = 2
        first = spanFactory
        second = metadataRepo
        third = glyphChecker
        if (!emojiAsDefaultStyleExceptions.isEmpty()) {
            @Suppress("UNCHECKED_CAST")
            for (codePoints in emojiAsDefaultStyleExceptions as Set<IntArray>) {
                val text = String(codePoints, 0, codePoints.size)
                val callback = O.q_2(text, 0)
                // Each exception sequence is scanned on its own, with at most one replacement and
                // the glyph check bypassed.
                scanMatches(text, 0, text.length, 1, true, callback)
            }
        }
    }

    constructor(className: String) {
        kind = 0
        // second is the fixed head and third the tail. toString starts after the head, so the
        // head's own value is never printed.
        val head = ValueHolder()
        second = head
        third = head
        first = className
    }

    fun addFormDataPart(name: String, value: String) {
        val body = t1.b_2.c(value, null)
        // Newline, carriage return and double quote in the name are percent-escaped so the name
        // stays inside the quoted parameter. For example, a"b becomes name="a%22b".
        val part = StringBuilder("form-data; name=\"")
        for (index in 0 until name.length) {
            when (val ch = name[index]) {
                '\n' -> part.append("%0A")
                '\r' -> part.append("%0D")
                '"' -> part.append("%22")
                else -> part.append(ch)
            }
        }
        val disposition = part.append('"').toString()
        val headersBuilder = t1.t_2()
        headersBuilder.c("Content-Disposition", disposition)
        val headers = headersBuilder.d()
        // A part may not carry its own Content-Type or Content-Length. Either one fails with
        // IllegalArgumentException.
        require(headers.a("Content-Type") == null) {
            "Unexpected header: Content-Type"
        }
        require(headers.a("Content-Length") == null) {
            "Unexpected header: Content-Length"
        }
        @Suppress("UNCHECKED_CAST")
        (third as ArrayList<Any>).add(t1.z_2(headers, body))
    }

    fun recycleAttributes() {
        (second as TypedArray).recycle()
    }

    fun getColorStateList(index: Int): ColorStateList? {
        val attributes = second as TypedArray
        if (attributes.hasValue(index)) {
            // A resource reference is resolved through the context first. An inline value, or a
            // null result, falls back to the TypedArray.
            val resId = attributes.getResourceId(index, 0)
            if (resId != 0) {
                val list = B1.m_2.v(first as Context, resId)
                if (list != null) {
                    return list
                }
            }
        }
        return attributes.getColorStateList(index)
    }

    fun getDrawable(index: Int): Drawable? {
        val attributes = second as TypedArray
        if (attributes.hasValue(index)) {
            val resId = attributes.getResourceId(index, 0)
            if (resId != 0) {
                return B1.m_2.w(first as Context, resId)
            }
        }
        return attributes.getDrawable(index)
    }

    fun getCachedDrawable(index: Int): Drawable? {
        // Unlike getDrawable, there is no TypedArray fallback here, so this returns null without a
        // resource id.
        if ((second as TypedArray).hasValue(index)) {
            val resId = (second as TypedArray).getResourceId(index, 0)
            if (resId != 0) {
                val manager = p.t_2.a()
                val context = first as Context
                val drawable: Drawable? = synchronized(manager) {
                    manager.a.f(resId, context, true)
                }
                return drawable
            }
        }
        return null
    }

    fun getFontCompat(index: Int, style: Int, fontCallback: p.U_2?): Typeface? {
        val resId = (second as TypedArray).getResourceId(index, 0)
        if (resId != 0) {
            // The TypedValue is created on first use and kept in third for later lookups.
            if ((third as TypedValue?) == null) {
                third = TypedValue()
            }
            val typedValue = third as TypedValue
            val context = first as Context
            // A restricted context yields null instead of loading the font.
            if (!context.isRestricted) {
                return x.n_2.b(context, resId, typedValue, style, fontCallback, true)
            }
        }
        return null
    }

    fun getPreferredPort(): Int {
        // Stored values outside 1024..65535 fall back to 19482, so 80 and 70000 both give 19482.
        val port = (second as SharedPreferences).getInt("preferred_port", 19482)
        return if (port < 1024 || port >= 65536) 19482 else port
    }

    fun updateRememberedTv(targetDeviceId: String, port: Int, displayName: String, host: String) {
        val rememberedList = loadRememberedTvs()
        // Unknown device ids are ignored and nothing is written.
        val pairedTvRecord = rememberedList.firstOrNull { it.deviceId == targetDeviceId } ?: return
        // A blank new name keeps the stored one. Token and key are carried over, and the pairing
        // time is refreshed.
        val safeDisplayName = if (displayName.isBlank()) pairedTvRecord.displayName else displayName
        saveRememberedTv(
            PairedTvRecord(
                deviceId = pairedTvRecord.deviceId,
                displayName = safeDisplayName,
                host = host,
                port = port,
                token = pairedTvRecord.token,
                key = pairedTvRecord.key,
                pairedAtMillis = System.currentTimeMillis()
            ),
            getActiveTargetTvId() == targetDeviceId
        )
    }

    fun getTagsForWork(id: String?): ArrayList<String?> {
        // A null id binds SQL NULL, which never matches under =.
        val _statement = androidx.room.D_2.b(1, "SELECT DISTINCT tag FROM worktag WHERE work_spec_id=?")
        if (id == null) _statement.o(1) else _statement.i(1, id)
        val database = first as WorkDatabase_Impl
        database.assertNotSuspendingTransaction()
        val _cursor: Cursor = B1.d_2.I(database, _statement, false)
        try {
            val _result: ArrayList<String?> = ArrayList<String?>(_cursor.count)
            while (_cursor.moveToNext()) {
                val _item: String?
                if (_cursor.isNull(0)) {
                    _item = null
                } else {
                    _item = _cursor.getString(0)
                }
                _result.add(_item)
            }
            return _result
        } finally {
            _cursor.close()
            _statement.k()
        }
    }

    fun insertWorkTags(tags: Set<String>, id: String) {
        // Each tag gets its own transaction, so a failure part-way leaves the earlier tags
        // inserted.
        for (tag in tags) {
            val workTag = u0.z_2(tag, id)
            val database = first as WorkDatabase_Impl
            database.assertNotSuspendingTransaction()
            database.beginTransaction()
            try {
                (second as u0.c_2).insert(workTag)
                database.setTransactionSuccessful()
            } finally {
                database.endTransaction()
            }
        }
    }

    fun observeOnMain(event: androidx.lifecycle.o_2) {
        val previous = third as f0_2?
        previous?.run()
        val wrapper = f0_2(first as androidx.lifecycle.z_2, event)
        third = wrapper
        (second as Handler).postAtFrontOfQueue(wrapper)
    }

    fun getDeviceId(): String {
        val prefs = second as SharedPreferences
        val existing = prefs.getString("device_id", null)
        // A blank stored id is treated as missing and replaced with a new one.
        if (existing != null && !existing.isBlank()) return existing
        val created = UUID.randomUUID().toString()
        prefs.edit().putString("device_id", created).apply()
        return created
    }

    fun getDeviceName(): String {
        val prefs = second as SharedPreferences
        // Preference order is the stored name, then the system device name, then manufacturer plus
        // model, then a fixed fallback. The result is capped at 40 characters, and a derived name
        // is not saved.
        var name = prefs.getString("device_name", null)
        if (name == null || name.isBlank()) {
            name = null
        }
        if (name == null) {
            val systemName = runCatching {
                Settings.Global.getString((first as Context).contentResolver, "device_name")?.trim()
            }.getOrNull()
            if (systemName != null && !systemName.isBlank()) {
                name = systemName.take(40)
            } else {
                var model = Build.MODEL?.trim() ?: ""
                val manufacturer = Build.MANUFACTURER?.trim() ?: ""
                // The manufacturer is prefixed only when the model lacks it. Model "X1" from
                // "Maker" gives "Maker X1", while "Maker X1" stays as is.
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

    fun loadPairedClients(): List<PairedClientRecord> {
        val raw = (second as SharedPreferences).getString("paired_clients", null) ?: ""
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        val cipher = third as AccountTokenCipher
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries missing an id, token hash or key, or whose key fails to decrypt, are
                // skipped, while the rest still load. An unparsable list yields an empty result.
                val deviceId = item.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                val name = item.optString("name", "Phone")
                val tokenHash = item.optString("tokenHash", "").takeIf { it.isNotBlank() } ?: continue
                val encryptedKey = item.optString("keyEnc", "").takeIf { it.isNotBlank() } ?: continue
                val key = runCatching { cipher.decrypt(encryptedKey) }.getOrNull()
                    ?.takeIf { it.isNotBlank() }
                    ?: continue
                add(PairedClientRecord(deviceId, item.optLong("at", 0L), name, tokenHash, key))
            }
        }
    }

    fun loadRememberedTvs(): List<PairedTvRecord> {
        val cipher = third as AccountTokenCipher
        val raw = (second as SharedPreferences).getString("remembered_tvs", null) ?: ""
        if (raw.isBlank()) return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries lacking an id or host, or whose token or key fails to decrypt, are
                // skipped. A missing port defaults to 19482.
                val deviceId = item.optString("id", "").takeIf { it.isNotBlank() } ?: continue
                val name = item.optString("name", "Vexaro TV")
                val host = item.optString("host", "").takeIf { it.isNotBlank() } ?: continue
                val port = item.optInt("port", 19482)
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

    fun saveRememberedTv(tv: PairedTvRecord, makeActive: Boolean) {
        val cipher = third as AccountTokenCipher
        // If the new record cannot be encrypted, nothing is written.
        val encryptedToken = runCatching { cipher.encrypt(tv.token) }.getOrNull() ?: return
        val encryptedKey = runCatching { cipher.encrypt(tv.key) }.getOrNull() ?: return
        // Existing entries are re-encrypted on every save, and any that fail are dropped. The
        // saved TV is appended last, replacing an older entry with the same id.
        val remaining = loadRememberedTvs().filterNot { it.deviceId == tv.deviceId }
        val saw = JSONArray()
        for (entry in remaining) {
            val token = runCatching { cipher.encrypt(entry.token) }.getOrNull() ?: continue
            val key = runCatching { cipher.encrypt(entry.key) }.getOrNull() ?: continue
            saw.put(jsonBuildTv(entry.deviceId, entry.displayName, entry.host, entry.port, token, key, entry.pairedAtMillis))
        }
        saw.put(jsonBuildTv(tv.deviceId, tv.displayName, tv.host, tv.port, encryptedToken, encryptedKey, tv.pairedAtMillis))
        val prefs = second as SharedPreferences
        prefs.edit().putString("remembered_tvs", saw.toString()).apply()
        // The saved TV becomes active when requested or when no TV is active yet.
        if (!makeActive && getActiveTargetTvId() != null) {
            return
        }
        prefs.edit().putString("active_target_tv", tv.deviceId).apply()
    }

    fun removeRememberedTv(deviceId: String) {
        val cipher = third as AccountTokenCipher
        val savedList = loadRememberedTvs().filterNot { it.deviceId == deviceId }
        val saw = JSONArray()
        for (entry in savedList) {
            val token = runCatching { cipher.encrypt(entry.token) }.getOrNull() ?: continue
            val key = runCatching { cipher.encrypt(entry.key) }.getOrNull() ?: continue
            saw.put(jsonBuildTv(entry.deviceId, entry.displayName, entry.host, entry.port, token, key, entry.pairedAtMillis))
        }
        val prefs = second as SharedPreferences
        prefs.edit().putString("remembered_tvs", saw.toString()).apply()
        if (getActiveTargetTvId() == deviceId) {
            // If the active TV is removed, the first remaining one takes over. With none left,
            // putString(null) removes the key.
            prefs.edit().putString("active_target_tv", savedList.firstOrNull()?.deviceId).apply()
        }
    }

    fun getActiveTargetTvId(): String? {
        val stored = (second as SharedPreferences).getString("active_target_tv", null)
        if (stored != null && !stored.isBlank()) {
            return stored
        }
        return null
    }

    fun getTargetTv(): PairedTvRecord? {
        val allTvsRemembered = loadRememberedTvs()
        val activeId = getActiveTargetTvId()
        // This falls back to the first remembered TV when the active id is missing or no longer
        // listed.
        return allTvsRemembered.firstOrNull { it.deviceId == activeId }
            ?: allTvsRemembered.firstOrNull()
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun openMedia(client: AuthenticatedClient, body: PlayMediaRequest): HttpResponse {
        val actor = third as RemoteControlHandler
        // Each check returns its own result from the outcome block. A request refused for lock,
        // account, profile PIN or section reasons leaves the active profile unchanged. The
        // screen-time refusal comes only after the switch.
        val result: RemoteActionResult = actor.preconditionFailure() ?: run outcome@{
            if (actor.isLocked()) {
                return@outcome RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
            }
            val senderKey = PairingUtils.accountKey(AccountRepository(actor.appContext).readEmail())
            val syncEnabled = actor.appContext
                .getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
                .getBoolean("account_web_sync_enabled", true)
            val accountState = when {
                // A blank hash on either side counts as not signed in, and this is tested before
                // the constant-time mismatch check.
                body.senderAccountHash.isBlank() || senderKey.isBlank() -> AccountSyncState.NOT_SIGNED_IN
                !PairingUtils.constantTimeEquals(body.senderAccountHash, senderKey) -> AccountSyncState.ACCOUNT_MISMATCH
                !body.senderSyncEnabled -> AccountSyncState.SYNC_DISABLED_SENDER
                !syncEnabled -> AccountSyncState.SYNC_DISABLED_TV
                else -> AccountSyncState.READY
            }
            if (!accountState.ready) {
                return@outcome RemoteActionResult(403, false, accountState.errorCode, accountState.message)
            }
            val repository = ProfileRepository(actor.appContext)
            val activeProfile = repository.getActiveProfile()
            val requestedTargetProfile = body.profile.trim()
            // A blank requested profile means the active one, which needs no switch check and no
            // PIN.
            val resolvedTargetProfile = if (requestedTargetProfile.isBlank()) activeProfile else requestedTargetProfile
            if (resolvedTargetProfile != activeProfile) {
                actor.checkProfileSwitch(repository, resolvedTargetProfile)?.let { return@outcome it }
                actor.verifyProfileSwitchPin(client, activeProfile, resolvedTargetProfile, body.pinNonce, body.encryptedPin)
                    ?.let { return@outcome it }
            }
            val policy = ParentalControl(actor.appContext).policyFor(resolvedTargetProfile)
            val profileKind = actor.appContext.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
                .getString("profile_$resolvedTargetProfile", "default")
            // An addons-only profile is refused live, sports, movie and series requests even when
            // its policy permits them. Server and addon requests follow the policy alone. Unknown
            // kinds are refused here with 403, before reaching the 400 branch below.
            val isAddonsOnly = (profileKind ?: "default") == "addons_only"
            val mediaKind = body.kind.lowercase(Locale.ROOT)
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
            if (resolvedTargetProfile != activeProfile) {
                // The switch blocks the calling thread: first a main-thread action limited to 800
                // ms, then the profile sync run to completion on IO.
                actor.runOnMainThreadBlockingAction(800L, TimeOrResetAction.RESET_FIRST)
                runBlocking(Dispatchers.IO, ProfileSyncCoroutine(repository, resolvedTargetProfile, actor, null))
                PairingStore.switchedProfile = resolvedTargetProfile
            }
            // Screen time is checked for the profile now in effect, after any switch.
            val blockReason = B1.d_2.screenTimeBlockReason(actor.appContext)
            if (blockReason != null) {
                actor.runOnMainThreadBlockingAction(800L, TimeOrResetAction.RESET_SECOND)
                // This clears any pending tune and records the profile before posting. The live
                // branch sets these two the other way round.
                PairingStore.pendingLiveTune.set(null)
                PairingStore.pendingProfile.set(resolvedTargetProfile)
                actor.mainHandler.post(DispatchRunnable(7, actor))
                return@outcome RemoteActionResult(403, false, "SCREEN_TIME_LIMIT", blockReason)
            }
            when (mediaKind) {
                "vod_movie" -> {
                    val context = actor.appContext
                    val vodPair = runBlocking(
                        Dispatchers.IO,
                        FindVodStreamCoroutine(actor, ProfileRepository(context), body, resolvedTargetProfile, null)
                    ) as Pair<*, *>?
                        ?: return@outcome RemoteActionResult(
                            404, false, "MEDIA_NOT_FOUND_ON_TV", "Movie '${body.title}' not found in TV playlists."
                        )
                    val playlist = vodPair.first as PlaylistEntity
                    val vod = vodPair.second as VodStream
                    val profilePolicy = ParentalControl(context)
                    if (!profilePolicy.allowsClassification(vod.classification) || ParentalControl.isBlocked(profilePolicy, playlist.id, vod.categoryId)) {
                        return@outcome RemoteActionResult(403, false, "SECTION_RESTRICTED", "Movie is restricted for profile '$resolvedTargetProfile'.")
                    }
                    // Playlists of type 3 open the movie detail screen instead of building a
                    // stream URL.
                    if (playlist.type == 3) {
                        val intent = Intent(context, VodDetailActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            putExtra("extra_vod_id", vod.vodId)
                            putExtra("extra_name", vod.name)
                            putExtra("extra_playlist_id", playlist.id)
                            putExtra("extra_poster", vod.posterUrl ?: body.posterUrl)
                        }
                        actor.launch(intent)
                        return@outcome RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                    }
                    val xtream = XtreamClient(
                        playlist.serverUrl,
                        playlist.username,
                        SecureStringStore.decrypt(context, playlist.password)
                    )
                    var streamFormat = vod.containerExtension
                    if (streamFormat.isBlank()) {
                        // The container falls back from the stored extension to the request's
                        // extension, then to mp4.
                        streamFormat = body.containerExtension ?: "mp4"
                    }
                    val streamUrl = xtream.buildMovieStreamUrl(vod.vodId, streamFormat)
                    // The origin is stored against the exact stream URL before the player is
                    // launched.
                    PlaybackOriginStore(context).saveOrigin(
                        streamUrl,
                        PlaybackAuthorisation.Origin(
                            playlist.id,
                            classification = vod.classification,
                            categoryId = vod.categoryId
                        )
                    )
                    val intent = AddonPlayerActivity.createIntent(
                        context = actor.appContext,
                        streamUrl = streamUrl,
                        contentId = "vod_${vod.vodId}",
                        title = vod.name,
                        posterUrl = vod.posterUrl ?: body.posterUrl,
                        backdropUrl = vod.backdropUrl ?: body.backdropUrl,
                        mediaType = "movie",
                        historyKey = "vod:${playlist.id}:${vod.vodId}",
                        imdbId = body.imdbId,
                        tmdbId = vod.tmdbId.takeIf { it > 0 } ?: body.tmdbId?.toIntOrNull() ?: 0
                    )
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    actor.launch(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "server" -> {
                    val context = actor.appContext
                    val store = ServerStore(context)
                    val allowedServerIds = context.getSharedPreferences("profile_servers", Context.MODE_PRIVATE)
                        .getStringSet("servers_$resolvedTargetProfile", emptySet())
                        ?.toList()
                        ?: emptyList()
                    val serverPolicy = ParentalControl(context).policyFor(resolvedTargetProfile)
                    val configs: List<MediaServerConfig> = store.list().filter { serverConfig ->
                        when {
                            // Mode none, or the __none__ marker in the list, hides every server.
                            // Mode selected with a non-empty list keeps only the listed ids.
                            // Anything else, including selected with an empty list, shows all
                            // servers.
                            serverPolicy.serverMode == "none" || allowedServerIds.contains("__none__") -> false
                            serverPolicy.serverMode == "selected" && allowedServerIds.isNotEmpty() -> allowedServerIds.contains(serverConfig.id)
                            else -> true
                        }
                    }
                    val normalizedHost = PairingUtils.normalizeUrl(body.serverBaseUrl)
                    // A server matching both type and normalized URL is preferred over one that
                    // matches the URL alone.
                    val matched = configs.firstOrNull { it.type.name.equals(body.serverType, ignoreCase = true) && PairingUtils.normalizeUrl(it.baseUrl) == normalizedHost }
                        ?: configs.firstOrNull { PairingUtils.normalizeUrl(it.baseUrl) == normalizedHost }
                        ?: return@outcome RemoteActionResult(
                            404,
                            false,
                            "MEDIA_NOT_FOUND_ON_TV",
                            "Media server is not configured on TV for profile '$resolvedTargetProfile'."
                        )
                    val itemId = body.serverItemId
                    // The item id is checked only after a server has matched, so a missing id on
                    // an unknown server reports 404 rather than 400.
                    if (itemId.isBlank()) {
                        return@outcome RemoteActionResult(400, false, "BAD_REQUEST", "Missing media server item ID.")
                    }
                    val encodedAddonId = ServerIdCodec.encodeItemId(matched.id, itemId)
                    val intent = Intent(context, AddonDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // The item type falls back to the addon type, then to movie.
                        putExtra("extra_addon_type", body.serverItemType.ifBlank { body.addonType.ifBlank { "movie" } })
                        putExtra("extra_addon_id", encodedAddonId)
                        putExtra("extra_addon_name", body.title)
                        putExtra("extra_addon_poster", body.posterUrl)
                        putExtra("extra_addon_background", body.backdropUrl)
                        putExtra("extra_addon_meta", body.addonMeta)
                        if (body.season > 0) putExtra("extra_target_season", body.season)
                        if (body.episode > 0) putExtra("extra_target_episode", body.episode)
                    }
                    actor.launch(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "vod_series" -> {
                    val context = actor.appContext
                    val seriesPair = runBlocking(
                        Dispatchers.IO,
                        FindSeriesItemCoroutine(actor, ProfileRepository(context), body, resolvedTargetProfile, null)
                    ) as Pair<*, *>?
                        ?: return@outcome RemoteActionResult(
                            404, false, "MEDIA_NOT_FOUND_ON_TV", "Series '${body.title}' not found in TV playlists."
                        )
                    val playlist = seriesPair.first as PlaylistEntity
                    val series = seriesPair.second as SeriesItem
                    val profilePolicy = ParentalControl(context)
                    if (!profilePolicy.allowsClassification(series.classification) || ParentalControl.isBlocked(profilePolicy, playlist.id, series.categoryId)) {
                        return@outcome RemoteActionResult(403, false, "SECTION_RESTRICTED", "Series is restricted for profile '$resolvedTargetProfile'.")
                    }
                    // Direct episode playback needs a playlist not of type 3, an episode id, and a
                    // positive season and episode. Anything short of that opens the series detail
                    // screen.
                    if (playlist.type != 3 && !body.episodeId.isBlank() && body.season > 0 && body.episode > 0) {
                        val season = body.season
                        val episode = body.episode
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
                        val metaLine = AddonMetaFormat.continueWatchingMetaLine(season, episode, body.episodeTitle, series.name)
                        val intent = AddonPlayerActivity.createIntent(
                            context = actor.appContext,
                            streamUrl = episodeUrl,
                            contentId = "series_${series.seriesId}_${season}_$episode",
                            title = series.name,
                            posterUrl = series.posterUrl ?: body.posterUrl,
                            backdropUrl = series.backdropUrl ?: body.backdropUrl,
                            metaLine = metaLine,
                            mediaType = "series",
                            historyKey = "series:${playlist.id}:${series.seriesId}:$season:$episode",
                            season = body.season,
                            episode = body.episode,
                            episodeTitle = if (body.episodeTitle.isBlank()) null else body.episodeTitle,
                            episodeThumb = body.posterUrl,
                            imdbId = series.imdbId ?: body.imdbId,
                            tmdbId = series.tmdbId.takeIf { it > 0 } ?: body.tmdbId?.toIntOrNull() ?: 0
                        )
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        actor.launch(intent)
                        return@outcome RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                    }
                    val intent = Intent(context, SeriesDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("extra_series_id", series.seriesId)
                        putExtra("extra_name", series.name)
                        putExtra("extra_playlist_id", playlist.id)
                        putExtra("extra_poster", series.posterUrl ?: body.posterUrl)
                    }
                    actor.launch(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "live", "sports" -> {
                    val channel = runBlocking(
                        Dispatchers.IO,
                        FindChannelCoroutine(actor, ProfileRepository(actor.appContext), body, null)
                    ) as Channel?
                    if (channel == null) {
                        // The error names the channel name, or the title when no name was sent.
                        val target = body.channelName.ifBlank { body.title }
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
                    val storedIds: Set<String> = channelPrefs.getStringSet("blocked_stream_ids", emptySet()) ?: emptySet()
                    // Reuse the derived set while the stored set instance is unchanged.
                    val cached = BlockedStreamCache.snapshot
                    val blocked: Set<String> = if (cached != null && cached.source === storedIds) {
                        cached.ids
                    } else {
                        val copy = storedIds.toSet()
                        BlockedStreamCache.snapshot = BlockedStreamSnapshot(storedIds, copy)
                        copy
                    }
                    // Blocked ids are stored as playlistId-streamId, so playlist 4, stream 1021 is
                    // "4-1021".
                    if (blocked.contains("$playlistId-$streamId") || ParentalControl.isBlocked(profilePolicy, channel.playlistId, channel.categoryId)) {
                        return@outcome RemoteActionResult(
                            403,
                            false,
                            "SECTION_RESTRICTED",
                            "Channel '${channel.name}' is blocked on profile '$resolvedTargetProfile'."
                        )
                    }
                    // A PIN is demanded only when unrated content requires one and the last unlock
                    // has expired. A successful remote PIN unlocks for 600000 ms (ten minutes)
                    // from now.
                    if (profilePolicy.policyFor(resolvedTargetProfile).unrated == "pin" && SystemClock.elapsedRealtime() >= PinUnlockState.unlockedUntil) {
                        var remoteUnlocked = false
                        val pinNonce = body.pinNonce
                        val encryptedPin = body.encryptedPin
                        if (pinNonce != null && !pinNonce.isBlank() && encryptedPin != null && !encryptedPin.isBlank()) {
                            // The nonce is verified before decrypting, so a rejected nonce never
                            // reaches the PIN check.
                            val pin = if (actor.pinVerifier.invoke(pinNonce, client) as Boolean) {
                                PairingUtils.decryptPin(encryptedPin, pinNonce, client.sharedKey)
                            } else {
                                null
                            }
                            if (pin != null && runBlocking(Dispatchers.IO, PinCheckCoroutine(actor, pin, null)) as Boolean) {
                                PinUnlockState.unlockedUntil = SystemClock.elapsedRealtime() + 600000
                                PinUnlockState.lastUnlockedUntil = PinUnlockState.unlockedUntil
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
                    val tune = PendingRemoteLiveTune(
                        channel.playlistId,
                        channel.streamId,
                        resolvedTargetProfile,
                        body.channelHint,
                        body.channelExtra
                    )
                    // This is the opposite order to the screen-time branch: the profile hint is
                    // cleared and the tune set before the main thread is posted.
                    PairingStore.pendingProfile.set(null)
                    PairingStore.pendingLiveTune.set(tune)
                    actor.mainHandler.post(DispatchRunnable(7, actor))
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                "addon" -> {
                    var addonId = body.addonItemId
                    if (addonId.isBlank()) {
                        // The id falls back from the addon item id to the IMDb id, then to
                        // tmdb:<id>. For example, TMDB id 550 gives "tmdb:550".
                        addonId = body.imdbId ?: ""
                    }
                    if (addonId.isBlank()) {
                        addonId = body.tmdbId?.let { "tmdb:$it" } ?: ""
                    }
                    if (addonId.isBlank()) {
                        return@outcome RemoteActionResult(400, false, "BAD_REQUEST", "Missing addon item ID.")
                    }
                    val intent = Intent(actor.appContext, AddonDetailActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("extra_addon_type", body.addonType.ifBlank { "movie" })
                        putExtra("extra_addon_id", addonId)
                        putExtra("extra_addon_name", body.title)
                        putExtra("extra_addon_poster", body.posterUrl)
                        putExtra("extra_addon_background", body.backdropUrl)
                        putExtra("extra_addon_meta", body.addonMeta)
                        if (body.season > 0) putExtra("extra_target_season", body.season)
                        if (body.episode > 0) putExtra("extra_target_episode", body.episode)
                    }
                    actor.launch(intent)
                    RemoteActionResult(200, true, targetProfile = resolvedTargetProfile)
                }
                else -> RemoteActionResult(400, false, "BAD_REQUEST", "Unsupported media kind.")
            }
        }
        // The HTTP status always comes from the result, including precondition failures.
        return HttpResponse(result.httpStatus, result.toJson())
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun handleKeyAction(server: AuthenticatedClient, body: RemoteCommandRequest): HttpResponse {
        val actor = third as RemoteControlHandler
        val result: RemoteActionResult = actor.preconditionFailure() ?: run outcome@{
            if (actor.isLocked()) {
                return@outcome RemoteActionResult(403, false, "TV_LOCKED", "TV is locked on a PIN/login screen.")
            }
            // Actions are matched after trimming and lowercasing, so " VOL_UP " selects vol_up.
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
                        // The stream is muted only when it is currently audible. A muted stream,
                        // or one at zero volume, is unmuted instead.
                        val mute = !audioManager.isStreamMute(AudioManager.STREAM_MUSIC) && audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, if (mute) AudioManager.ADJUST_MUTE else AudioManager.ADJUST_UNMUTE, AudioManager.FLAG_SHOW_UI)
                    }
                    return@outcome RemoteActionResult(200, true)
                }
                "vol_up" -> {
                    actor.adjustVolume(1)
                    return@outcome RemoteActionResult(200, true)
                }
                "nav_servers", "nav_guide", "nav_addons",
                "nav_recordings", "nav_vod", "nav_search",
                "nav_series", "nav_sports" -> {
                    val policy = ParentalControl.activePolicy(ParentalControl(context))
                    val kindPrefs = context.getSharedPreferences("profile_kind", Context.MODE_PRIVATE)
                    // Unlike openMedia, navigation is checked against the active profile, using
                    // Default when none is stored.
                    val activeProfile = context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                        .getString("active_profile", "Default")
                    val profileKind = kindPrefs.getString("profile_" + (activeProfile ?: "Default"), "default")
                    val isAddonsOnly = (profileKind ?: "default") == "addons_only"
                    // Search is allowed when any of live, movies or series is permitted.
                    val allowed = when (key) {
                        "nav_servers" -> policy.permits("servers")
                        "nav_guide", "nav_recordings" -> !isAddonsOnly && policy.permits("live")
                        "nav_vod" -> !isAddonsOnly && policy.permits("vod")
                        "nav_series" -> !isAddonsOnly && policy.permits("series")
                        "nav_addons" -> policy.permits("addons")
                        "nav_search" -> policy.permits("live") || policy.permits("vod") || policy.permits("series")
                        "nav_sports" -> policy.permits("live")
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
                    // The navigation is posted without waiting, so success only means the request
                    // was accepted.
                    actor.mainHandler.post(DispatchTask(actor, 7, key))
                    return@outcome RemoteActionResult(200, true)
                }
            }
            // Keys not handled above run on the main thread with a 900 ms limit. A null result
            // counts as not handled.
            val handled = actor.runOnMainThreadBlockingAction(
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

    fun resolveChannelLogo(context: Context, channelName: String): String? {
        val prefs = second as SharedPreferences
        val rootUri = prefs.getString("logo_folder_tree_uri", "") ?: ""
        @Suppress("UNCHECKED_CAST")
        var logos: Map<String, String> = emptyMap()
        if (!rootUri.isBlank()) {
            // first holds the root that third was built from. The folder is rescanned only when
            // the stored root changes.
            if ((first as String?) == rootUri) {
                @Suppress("UNCHECKED_CAST")
                logos = third as Map<String, String>
            } else {
                try {
                    if (rootUri.startsWith("content://")) {
                        val root = Uri.parse(rootUri)
                        val documents = N.a_2(
                            context,
                            DocumentsContract.buildDocumentUriUsingTree(root, DocumentsContract.getTreeDocumentId(root))
                        ).a()
                        logos = documents
                            .filter { doc ->
                                val contentType = android.support.v4.media.session.a_2.H(doc.a, doc.b, "mime_type")
                                "vnd.android.document/directory" != contentType && !TextUtils.isEmpty(contentType)
                            }
                            .mapNotNull { doc ->
                                val displayName = android.support.v4.media.session.a_2.H(doc.a, doc.b, "_display_name")
                                    ?: return@mapNotNull null
                                // The key is the file name without its last extension, lowercased
                                // and trimmed, so "News One.png" gives "news one". A later file
                                // with the same key replaces an earlier one.
                                val key = displayName.substringBeforeLast('.', displayName).lowercase(Locale.ROOT).trim()
                                if (key.isEmpty()) null else Pair(key, doc.b.toString())
                            }
                            .toMap()
                    } else {
                        val directoryPath = if (rootUri.startsWith("file://")) {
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
                // If the scan throws, an empty map is cached for this root, and it is not retried
                // until the root changes.
                third = logos
                first = rootUri
            }
        }

        if (logos.isNotEmpty() && !channelName.isBlank()) {
            val lookup = channelName
                .lowercase(Locale.ROOT)
                .trim()
            // An exact match on the lowercased, trimmed channel name wins before any fuzzy
            // matching.
            logos[lookup]?.let { return it }
            if (prefs.getBoolean("logo_inexact_matching", false)) {
                // Pick the logo whose name overlaps the channel name the most.
                var bestLength = 0
                var best: String? = null
                // Each key is scored by the length of the containment overlap, and ties keep the
                // first one found. For channel "news one hd", keys "news one" (8) and "news" (4)
                // pick "news one".
                for ((key, value) in logos) {
                    val length = when {
                        lookup.contains(key) -> key.length
                        key.contains(lookup) -> lookup.length
                        else -> 0
                    }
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
        // A scope change makes every entry look stale here, but only getOrCreate actually clears
        // the map.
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
        return entry
    }

    @Synchronized
    fun getOrCreate(key: SearchCacheKey): SearchCacheEntry {
        @Suppress("UNCHECKED_CAST")
        val entries = third as LinkedHashMap<SearchCacheKey, SearchCacheEntry>
        if ((first as String?) != key.scope) {
            // Switching scope drops every entry from the previous scope before the lookup.
            entries.clear()
            first = key.scope
        }
        val entry = entries[key]
        @Suppress("UNCHECKED_CAST")
        val now = ((second as () -> Any?).invoke() as Number).toLong()
        if (entry != null && now - entry.createdAt <= 120000L) {
            return entry
        }
        val created = SearchCacheEntry(now)
        entries[key] = created
        // Drop the least recently used entries beyond four.
        while (entries.size > 4) {
            // The map is access-ordered, so iteration starts at the least recently used entry.
            val eldest = entries.entries.iterator().next().key
            entries.remove(eldest)
        }
        return created
    }

    @Synchronized
    fun clearCache() {
        (third as LinkedHashMap<*, *>).clear()
        // With the scope reset, the next getOrCreate starts a fresh scope.
        first = null
    }

    fun scanMatches(
        charSequence: CharSequence,
        start: Int,
        limit: Int,
        maxReplacements: Int,
        keepGlyphs: Boolean,
        callback: O.p_2,
    ): Any? {
        var offset = start
        val m = O.r_2((second as O.v_2).h as O.u_2)
        var c = Character.codePointAt(charSequence, offset)
        var b = true
        var replaced = 0
        outer@ while (true) {
            val matchStart = offset
            // The loop stops at the limit, after maxReplacements callbacks, or once the callback
            // returns false.
            while (offset < limit && replaced < maxReplacements && b) {
                val children = m.c.a
                val node = if (children == null) null else children.get(c) as O.u_2?
                val matchResult: Int
                // When the matcher is not in state 2, a code point with a child node starts a
                // match. A code point without one resets the attempt and scanning moves on.
                if (m.a != 2) {
                    if (node == null) {
                        m.a()
                        matchResult = 1
                    } else {
                        m.a = 2
                        m.c = node
                        m.f = 1
                        matchResult = 2
                    }
                } else if (node != null) {
                    m.c = node
                    m.f++
                    matchResult = 2
                } else if (c == 0xFE0E) {
                    m.a()
                    matchResult = 1
                } else if (c != 0xFE0F) {
                    val current = m.c
                    if (current.b != null) {
                        // A single code point match is accepted only when m.b() returns true.
                        // Longer sequences are accepted outright.
                        if (m.f == 1) {
                            if (!m.b()) {
                                m.a()
                                matchResult = 1
                            } else {
                                m.d = m.c
                                m.a()
                                matchResult = 3
                            }
                        } else {
                            m.d = current
                            m.a()
                            matchResult = 3
                        }
                    } else {
                        m.a()
                        matchResult = 1
                    }
                } else {
                    matchResult = 2
                }
                m.e = c
                when (matchResult) {
                    1 -> {
                        // Restart one code point after where the failed attempt began, so a
                        // sequence inside it can still match. For example, after a failed attempt
                        // at offset 0 that began on a surrogate pair, scanning resumes at offset
                        // 2.
                        offset = Character.charCount(Character.codePointAt(charSequence, matchStart)) + matchStart
                        if (offset < limit) {
                            c = Character.codePointAt(charSequence, offset)
                        }
                        continue@outer
                    }

                    2 -> {
                        offset += Character.charCount(c)
                        if (offset < limit) {
                            c = Character.codePointAt(charSequence, offset)
                        }
                    }

                    3 -> {
                        // If the font already draws the sequence and glyphs are not kept, the
                        // match is skipped. A skipped match does not count toward maxReplacements.
                        if (!keepGlyphs && hasGlyphFor(charSequence, matchStart, offset, m.d.b)) {
                            continue@outer
                        }
                        b = callback.f(charSequence, matchStart, offset, m.d.b)
                        replaced++
                        continue@outer
                    }
                }
            }

            // This handles a match that is still open when the text ends. It uses the same
            // acceptance, count and glyph rules as inside the loop.
            if (m.a == 2 && m.c.b != null && (m.f > 1 || m.b()) && replaced < maxReplacements && b
                && (keepGlyphs || !hasGlyphFor(charSequence, matchStart, offset, m.c.b))
            ) {
                callback.f(charSequence, matchStart, offset, m.c.b)
            }
            return callback.a()
        }
    }

    fun hasGlyphFor(charSequence: CharSequence, start: Int, end: Int, emojiMetadata: O.y_2): Boolean {
        // The low two bits of c cache the answer: 0 means unchecked, 1 means no glyph and 2 means
        // has glyph. Bit 4 is kept as it was. The text is measured only on the first call for a
        // given metadata object.
        if ((emojiMetadata.c and 3) == 0) {
            val glyphChecker = third as O.d_2
            val item = emojiMetadata.b()
            val fieldOffset = item.a(8)
            if (fieldOffset != 0) {
                (item.h as ByteBuffer).getShort(fieldOffset + item.e)
            }
            val builderHolder = O.d_2.b
            if (builderHolder.get() == null) {
                builderHolder.set(StringBuilder())
            }
            val builder = builderHolder.get() as StringBuilder
            // The shared builder is reset before each use, so text from an earlier check never
            // leaks in.
            builder.setLength(0)
            for (index in start until end) {
                builder.append(charSequence[index])
            }
            val paint = glyphChecker.a
            val text = builder.toString()
            val hasGlyph = y.d_2.a(paint, text)
            val preserved = emojiMetadata.c and 4
            emojiMetadata.c = if (hasGlyph) preserved or 2 else preserved or 1
        }
        return (emojiMetadata.c and 3) == 2
    }

    fun getViewModel(modelClass: kotlin.jvm.internal.d_2, key: String): g0_2 {
        val store = first as k0_2
        val viewModels = store.a
        val viewModel = viewModels[key] as g0_2?
        val jClass = modelClass.e
        val functionArities = kotlin.jvm.internal.d_2.f
        val arity = functionArities[jClass] as Int?
        val isInstance = if (arity != null) {
            kotlin.jvm.internal.v_2.c(arity, viewModel)
        } else {
            (if (jClass.isPrimitive) a.a_2.A(kotlin.jvm.internal.t_2.a(jClass)) else jClass).isInstance(viewModel)
        }
        val factory = second as j0_2
        // An existing model of the requested type is reused. a0_2.a runs only for a d0_2 factory
        // with a lifecycle set.
        if (isInstance) {
            if (factory is d0_2) {
                val model = viewModel!!
                val lifecycle = factory.d
                if (lifecycle != null) {
                    a0_2.a(model, factory.e!!, lifecycle)
                }
            }
            return viewModel as g0_2
        }
        val extras = W.c_2(third as W.b_2)
        extras.a.put(X.d_2.a, key)
        // Factory signatures are tried newest first, falling back on AbstractMethodError.
        val created: g0_2 = try {
            factory.c(modelClass, extras)
        } catch (e: AbstractMethodError) {
            try {
                factory.b(a.a_2.z(modelClass), extras)
            } catch (e2: AbstractMethodError) {
                factory.a(a.a_2.z(modelClass))
            }
        }
        // Any model previously under this key is replaced and has b() called.
        val previous = viewModels.put(key, created) as g0_2?
        previous?.b()
        return created
    }

    fun parseDateToTimestampSec(str: String): Long {
        @Suppress("UNCHECKED_CAST")
        val cache = third as MutableMap<String, Long>
        val res = cache[str]
        // Results are keyed by the exact input string, including the 0 stored for strings that
        // failed to parse.
        if (res != null) return res

        // Fast path for the exact form "yyyyMMddHHmmss +HHMM", e.g. "20240915143000 +0000"
        if (str.length == 20 && str[14] == ' ' && (str[15] == '+' || str[15] == '-')) {
            // The offset sign sits at index 15 and its digits at 16 to 19. All eight fields must
            // parse and be in range, or the formatter path below runs instead.
            val year = parseDigits(0, 4, str)
            val month = parseDigits(4, 2, str)
            val day = parseDigits(6, 2, str)
            val hour = parseDigits(8, 2, str)
            val minute = parseDigits(10, 2, str)
            val seconds = parseDigits(12, 2, str)
            val offHour = parseDigits(16, 2, str)
            val offMin = parseDigits(18, 2, str)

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
                // clear() drops the milliseconds and any fields left on this shared calendar by
                // the previous parse.
                calendar.clear()
                calendar.set(year, month - 1, day, hour, minute, seconds)
                val epochSec = calendar.timeInMillis / 1000
                val offsetSec = (offHour * 3600L) + (offMin * 60L)
                // The calendar is UTC, so the wall time is shifted by the offset. An offset of
                // +0130 subtracts 5400 s, and -0130 adds 5400 s.
                val finalSec = epochSec - (if (str[15] == '+') offsetSec else -offsetSec)
                cache[str] = finalSec
                return finalSec
            }
        }

        var sec = 0L
        try { // Fallback to the formatter for other variations
            val date = (second as SimpleDateFormat).parse(str)
            if (date != null) {
                sec = date.time / 1000
            }
        } catch (e: Exception) {
        }
        cache[str] = sec // Cache fallback results too
        return sec
    }

    override fun a(): ClipDescription? {
        // These casts hold only when first and third hold a Uri and second a ClipDescription.
        // Otherwise they throw ClassCastException.
        return second as ClipDescription?
    }

    override fun b(): Any? {
        return null
    }

    override fun c(): Uri? {
        return first as Uri?
    }

    override fun d() {
    }

    override fun e(): Uri? {
        return third as Uri?
    }

    override fun toString(): String {
        return when (kind) {
            0 -> {
                val buffer = StringBuilder(32)
                buffer.append(first as String?)
                buffer.append('{')
                var node = (second as ValueHolder).next as ValueHolder?
                var prefix = ""
                while (node != null) {
                    val value = node.value
                    buffer.append(prefix)
                    if (value != null && value.javaClass.isArray) {
                        // Arrays go through deepToString with the outer brackets trimmed, so a
                        // holder with "a" and an int array of 1, 2 prints as Name{a, [1, 2]}.
                        val s = Arrays.deepToString(arrayOf(value))
                        buffer.append(s, 1, s.length - 1)
                    } else {
                        buffer.append(value)
                    }
                    node = node.next as ValueHolder?
                    prefix = ", "
                }
                buffer.append('}').toString()
            }
            else -> super.toString()
        }
    }
}
