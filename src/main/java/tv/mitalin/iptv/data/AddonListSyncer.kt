/*
 * Merges the account's remote addon list with the addons installed on this device and uploads the
 * result when it changed. Remote entries are first collapsed by match key. The locally installed
 * URLs are then walked in order, and each one is paired with its remote entry or built as a new
 * entry from its cached manifest. The merged list is compared with the server list and sent
 * through AccountSyncManager.syncAddons only when it differs or a push is forced. The returned
 * config carries the merged list and an updated serverRevision.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.JsonParser
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import tv.mitalin.iptv.addon.AddonStore
import tv.mitalin.iptv.addon.AddonUrlRules

/**
 * Merges the locally installed addons with the addon list of [config] and pushes
 * the merged list when it differs (or when [force] is set).
 */
internal class AddonListSyncer(
    private val config: WebConfig?,
    private val context: Context,
    private val accountKey: String,
    private val force: Boolean,
) {
    /**
     * Returns null without a config, and the original config when nothing changed and no push is
     * forced. Remote addons with no matching local URL are left out of the merged list.
     */
    suspend fun sync(scope: CoroutineScope): WebConfig? {
        val configObj = config ?: return null
        val appCtx = context
        val api = AccountApiClient(appCtx.applicationContext)

        fun resolveLogo(base: String, logo: String): String? = try {
            URI(base).resolve(logo).toString()
        } catch (_: Throwable) { null }

        val store = AddonStore(appCtx)
        val byKey = LinkedHashMap<String, WebAddon>()
        // On a duplicate key the first entry stays unless the later one adds a logo, or the first
        // name contains '.' and the later does not. A replacement keeps the first entry's id, and
        // LinkedHashMap keeps its position.
        for (a in configObj.addons) {
            val k = store.matchKey(a.manifestUrl) ?: a.manifestUrl.lowercase()
            val prev = byKey[k]
            if (prev == null) byKey[k] = a else {
                val prevGuid = prev.name.contains('.')
                val newGuid = a.name.contains('.')
                val prevLogo = !prev.logoUrl.isNullOrBlank()
                val aLogo = !a.logoUrl.isNullOrBlank()
                if ((!prevLogo && aLogo) || (prevGuid && !newGuid)) {
                    byKey[k] = a.copy(id = prev.id)
                }
            }
        }

        // The first remote rotating-URL entry lends its name, logo and id to local rotating URLs.
        val rotatingRemote = configObj.addons.firstOrNull { AddonUrlRules.isRotatingAddonUrl(it.manifestUrl) }

        // Defaults are seeded only for a config that has no server revision. Otherwise the store
        // is just marked as seeded, so the server list decides.
        if (!store.defaultsSeeded) {
            if (configObj.serverRevision == null) store.seedDefaultUrlsIfNeeded()
            else store.defaultsSeeded = true
        }

        // True only when a server revision exists and this account's prefs hold no baseline_addons
        // string.
        val baselineCorrupt = if (configObj.serverRevision != null) {
            val em = AccountSessionStore(appCtx).readSession()?.email.orEmpty().trim().lowercase()
            val base = SyncedEpgPlan.accountKey(em)
            val sp = appCtx.getSharedPreferences("account_sync_$base", Context.MODE_PRIVATE)
            sp.getString("baseline_addons", null)
                ?.let { JsonParser.parseString(AccountTokenCipher.decrypt(it)).asJsonArray } == null
        } else false

        val defaultKeys = setOf(
            store.matchKey("https://v3-cinemeta.strem.io"),
            store.matchKey("https://opensubtitles-v3.strem.io")
        ).filterNotNull().toSet()

        val localUrls = store.installedUrls()
        val mergedByKey = mutableListOf<WebAddon>()
        val seenKeys = HashSet<String>()
        val seenDbTokens = HashSet<String>()
        for (u in localUrls) {
            val key = store.matchKey(u) ?: u.lowercase()
            // Without an addons baseline, don't bring back auto-seeded defaults that the server doesn't list.
            if (baselineCorrupt && store.autoSeededOnly && key in defaultKeys && key !in byKey) continue
            // Local URLs that share a match key produce only the first entry.
            if (!seenKeys.add(key)) continue
            val web = byKey[key]
            val cached = store.cachedManifest(u)
            // A remote id already used by an earlier entry falls through to the else branch, which
            // builds a fresh entry.
            if (web != null && seenDbTokens.add(web.id)) {
                // A remote name containing '.' is replaced by the cached manifest name when that
                // name is not blank.
                var mergedName = if (web.name.contains('.')) {
                    val mf = cached?.name
                    if (!mf.isNullOrBlank()) mf else web.name
                } else web.name
                var mergedLogo = if (!web.logoUrl.isNullOrBlank()) web.logoUrl
                else cached?.logo?.takeIf { it.isNotBlank() }?.let { resolveLogo(web.manifestUrl, it) ?: it }
                        ?: web.logoUrl
                // The entry is copied only on a change, so unchanged entries compare equal at the
                // check below.
                if (mergedName != web.name || mergedLogo != web.logoUrl) {
                    mergedByKey.add(web.copy(name = mergedName, logoUrl = mergedLogo))
                } else {
                    mergedByKey.add(web)
                }
            } else {
                val isRotatingEntry = AddonUrlRules.isRotatingAddonUrl(u)
                var manifestName = if (isRotatingEntry && rotatingRemote != null) rotatingRemote.name else null
                val name = cached?.name?.takeIf { it.isNotBlank() }
                        ?: manifestName?.takeIf { it.isNotBlank() }
                        ?: u.substringAfter("//", u).substringBefore('/').ifBlank { "Addon" }
                var manifestUrl = if (u.endsWith("/manifest.json", true)) u else run {
                    val qIdx = u.indexOf('?')
                    val base0 = if (qIdx >= 0) u.substring(0, qIdx) else u
                    val query = if (qIdx >= 0) u.substring(qIdx) else ""
                    "${base0.substringBeforeLast('/')}/manifest.json$query"
                }
                val logoUrl = cached?.logo?.takeIf { it.isNotBlank() }?.let { resolveLogo(manifestUrl, it) ?: it }
                    ?: if (isRotatingEntry && rotatingRemote != null) rotatingRemote.logoUrl else null
                var id = if (isRotatingEntry && rotatingRemote != null) {
                    rotatingRemote.id
                } else {
                    "addon-${UUID.randomUUID()}"
                }
                // If an id collides, for example when two rotating URLs reuse the remote id, a new
                // random id is drawn.
                if (!seenDbTokens.add(id)) {
                    id = "addon-${UUID.randomUUID()}"
                    seenDbTokens.add(id)
                }
                mergedByKey.add(WebAddon(id = id, name = name, manifestUrl = manifestUrl, logoUrl = logoUrl))
            }
        }
        // The list comparison is element by element and in order, so reordering alone triggers an
        // upload.
        if (!force && mergedByKey == configObj.addons) return configObj

        val gson = Gson()
        val newPayloadTree = gson.toJsonTree(mergedByKey).asJsonArray
        val serverPayloadTree = gson.toJsonTree(configObj.addons).asJsonArray

        val uploaded = AccountSyncManager.syncAddons(appCtx, accountKey, api, "addons", newPayloadTree, serverPayloadTree, force)
        val newConfig = configObj.copy(addons = mergedByKey)
        // The revision is changed only when syncAddons reports an upload; "mutated" is used when
        // no user id is known.
        newConfig.serverRevision = if (uploaded) api.currentUserId ?: "mutated" else configObj.serverRevision
        return newConfig
    }
}
