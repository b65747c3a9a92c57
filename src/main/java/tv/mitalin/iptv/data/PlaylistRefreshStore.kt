/*
 * Wraps SharedPreferences for two jobs: the status of a playlist refresh for one generation, and
 * per-item channel logo URLs or local file paths. The constructor decides the job. The
 * Context-and-generation form opens the refresh-attempts file with a generation key prefix. The
 * Context-only form opens the logo file and keeps the application context. The playlist form only
 * builds the keyPrefix and accountKey strings. PREFS_LOCK serialises logo writes and RUN_LOCK
 * serialises status changes, across all instances.
 */
package tv.mitalin.iptv.data

import android.content.Context
import android.content.SharedPreferences

class PlaylistRefreshStore private constructor(
    private val preferences: SharedPreferences?,
    val keyPrefix: String?,
    internal val appContext: Context?,
    val accountKey: String?
) {
    /**
     * Throws NullPointerException on instances from the playlist constructor, which set no
     * preferences.
     */
    internal val prefs: SharedPreferences
        get() = preferences!!

    companion object {
        val PREFS_LOCK = Any()
        val RUN_LOCK = Any()

        /**
         * Item index 3 of generation 7 gives "7-3". replaceLogoUrls and loadLogoUrls select keys
         * by the "7-" prefix.
         */
        fun logoKey(i: Int, l: Long): String = "$l-$i"
    }

    constructor(playlist: WebPlaylist, generation: Long, accountPlaylistsKey: String) : this(
        preferences = null,
        keyPrefix = "playlist:${playlist.credentialVersion.orEmpty()}:${playlist.lastRefreshedAt ?: 0L}:$generation",
        appContext = null,
        accountKey = "account:$accountPlaylistsKey:${playlist.credentialVersion.orEmpty()}:${playlist.lastRefreshedAt ?: 0L}:$generation"
    )

    constructor(context: Context, generation: Long) : this(
        preferences = context.getSharedPreferences("playlist_refresh_attempts", Context.MODE_PRIVATE),
        keyPrefix = "${generation}_",
        appContext = null,
        accountKey = null
    )

    constructor(context: Context) : this(
        preferences = context.applicationContext.getSharedPreferences("channel_logos", Context.MODE_PRIVATE),
        keyPrefix = null,
        appContext = context.applicationContext,
        accountKey = null
    )

    /**
     * Makes the stored URLs for generation l match urlsByItemIndex, except that stored file:
     * entries are never removed or overwritten. Values that ChannelHelper.UriHelper maps to null
     * are dropped first, so their stored keys get removed.
     */
    fun replaceLogoUrls(l: Long, urlsByItemIndex: HashMap<Int, String>) {
        val urls = urlsByItemIndex.mapValues { ChannelHelper.UriHelper(it.value) ?: return@mapValues null }
            .filterValues { it != null }
            .mapValues { it.value!! }
        val prefix = "$l-"
        synchronized(PREFS_LOCK) {
            val editor = prefs.edit()
            var changed = false
            for ((key, value) in prefs.all) {
                if (!key.startsWith(prefix)) continue
                val index = key.removePrefix(prefix).toIntOrNull() ?: continue
                val path = (value as? String)?.trim().orEmpty()
                if (path.startsWith("file:", ignoreCase = true)) continue
                if (!urls.containsKey(index)) {
                    editor.remove(key)
                    changed = true
                }
            }
            for ((key, url) in urls) {
                val storageKey = logoKey(key, l)
                val stored = prefs.getString(storageKey, null)?.trim()
                if (stored?.startsWith("file:", ignoreCase = true) == true) continue
                if (stored == url) continue
                editor.putString(storageKey, url)
                changed = true
            }
            if (changed) {
                // Nothing is written when every key already matched.
                editor.apply()
            }
        }
    }

    /**
     * Movies and Series both follow updatesMedia. With updatesLive true, updatesMedia false and
     * playlistWide true, Live gets "Updating…" and the other two get "Browse on demand". Without
     * playlistWide, those two get "Disabled". Each section also gets a timestamp under its name
     * plus "_at".
     */
    fun startUpdate(run: String, updatesLive: Boolean, updatesMedia: Boolean, playlistWide: Boolean) = synchronized(RUN_LOCK) {
        val now = System.currentTimeMillis()
        val item = prefs.edit()
            .putString("${keyPrefix}run", run)
            .putString("${keyPrefix}headline", "Updating playlist…")
        for ((section, updating) in listOf("Live" to updatesLive, "Movies" to updatesMedia, "Series" to updatesMedia)) {
            val status = when {
                updating -> "Updating…"
                playlistWide && section != "Live" -> "Browse on demand"
                else -> "Disabled"
            }
            item.putString("${keyPrefix}$section", status)
                .putLong("${keyPrefix}${section}_at", now)
        }
        item.apply()
    }

    fun finishUpdate(run: String, headline: String, status: String) {
        synchronized(RUN_LOCK) {
            // A call for a run that a newer startUpdate replaced, or for a run already finished,
            // changes nothing.
            if (currentRun() != run) return
            val editor = prefs.edit()
                .remove("${keyPrefix}run")
                .putString("${keyPrefix}headline", headline)
            for (section in listOf("Live", "Movies", "Series")) {
                // Only sections still marked "Updating…" get the final status, so sections marked
                // Disabled or Browse on demand keep their status.
                if (prefs.getString("${keyPrefix}$section", null) == "Updating…") {
                    editor.putString("${keyPrefix}$section", status)
                        .putLong("${keyPrefix}${section}_at", System.currentTimeMillis())
                }
            }
            editor.apply()
        }
    }

    /**
     * Gives an empty string when no run is stored.
     */
    fun currentRun(): String = prefs.getString("${keyPrefix}run", "").orEmpty()

    fun storeLogoPath(l: Long, i: Int, path: String): Boolean {
        // Needs the Context-only constructor, which is the only one that sets appContext.
        val context = appContext!!
        val filesDir = context.filesDir
        val filesPrefixA = path.trim()
        if (!ChannelHelper.checkCast(filesPrefixA, filesDir.absolutePath)) return false
        synchronized(PREFS_LOCK) {
            val storageKey = logoKey(i, l)
            val existing = prefs.getString(storageKey, null)
            if (existing == filesPrefixA) return true
            // The old value goes to ChannelHelper.showIndicator before it is replaced. An
            // unchanged path has already returned above.
            if (existing != null) ChannelHelper.showIndicator(context, existing)
            prefs.edit().putString(storageKey, filesPrefixA).apply()
        }
        return true
    }

    fun getLocalLogo(i: Int, l: Long): String? {
        val storageKey = logoKey(i, l)
        val path = prefs.getString(storageKey, null)?.trim() ?: return null
        return path.takeIf { ChannelHelper.checkCast(it, appContext!!.filesDir.absolutePath) }
    }

    fun loadLogoUrls(generation: Long): LinkedHashMap<Int, String> {
        val podLocation = "$generation-"
        val urls = linkedMapOf<Int, String>()
        // Map order follows prefs.all iteration, not item index. Values that UriHelper rejects are
        // skipped.
        prefs.all.forEach { (key, value) ->
            if (!key.startsWith(podLocation)) return@forEach
            val index = key.removePrefix(podLocation).toIntOrNull() ?: return@forEach
            val url = (value as? String)?.let { ChannelHelper.UriHelper(it) } ?: return@forEach
            urls[index] = url
        }
        return urls
    }
}
