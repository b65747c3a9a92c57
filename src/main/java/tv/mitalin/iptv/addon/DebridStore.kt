/*
 * Keeps debrid settings in one private SharedPreferences file: global toggles, a preferred
 * provider and one API key per provider. When an email is known, keys are stored under names
 * scoped by a short hash of the normalized email, and keys saved earlier under fixed legacy names
 * are moved into that scope once, at construction. Each local key change also writes a random
 * pending marker. A sync caller reads pendingKeys, sends them, and hands the server's answer to
 * applySyncedKeys, which clears the markers it sent and adopts server values. keyLock serializes
 * key writes with this marker bookkeeping across all instances.
 */
package tv.mitalin.iptv.addon

import android.content.Context
import androidx.core.content.edit
import java.util.UUID
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AccountKeyHasher

class DebridStore(context: Context, email: String?) {

    /**
     * Takes the signed-in email from the session store. With no email, scope is null and every key
     * read and write uses the legacy names.
     */
    constructor(context: Context) : this(context, AccountSessionStore(context).readEmail())

    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val scope: String? = email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let {
        AccountKeyHasher.hashShort(it)
    }

    init {
        // Initializers run in textual order, so prefs and scope are already set when this block
        // runs.
        scope?.let(::bindLegacyKeys)
    }

    /**
     * Snapshot of one unsynced key. id is the marker value, seed is true for keys migrated from
     * legacy names, and key is the stored value, which is empty when a key was cleared.
     */
    internal class PendingKey(
        val provider: DebridProvider,
        val id: String,
        val seed: Boolean,
        val key: String,
    )

    /**
     * Defaults to true. Turning it off empties activeProvidersInOrder while the keys stay stored.
     */
    var enabled: Boolean
        get() = prefs.getBoolean(KEY_ENABLED, true)
        set(value) {
            prefs.edit { putBoolean(KEY_ENABLED, value) }
        }

    var cachedOnly: Boolean
        get() = prefs.getBoolean(KEY_CACHED_ONLY, false)
        set(value) {
            prefs.edit { putBoolean(KEY_CACHED_ONLY, value) }
        }

    /**
     * Stored trimmed and lowercase. "auto", or any value fromId doesn't recognize, keeps the plain
     * configured order.
     */
    var preferredProvider: String
        get() = prefs.getString(KEY_PREFERRED_PROVIDER, "auto") ?: "auto"
        set(value) {
            prefs.edit { putString(KEY_PREFERRED_PROVIDER, value.trim().lowercase()) }
        }

    /** Trimmed API key for a provider, empty string when not configured. */
    fun apiKeyFor(provider: DebridProvider): String {
        return prefs.getString(keyName(provider), "").orEmpty().trim()
    }

    /**
     * Holding keyLock keeps the compare, the write and the marker consistent with sync. An
     * unchanged key returns early and creates no marker. Otherwise a fresh UUID marker, written
     * only when scoped, tells applySyncedKeys that the key changed after its snapshot.
     */
    fun setApiKeyFor(provider: DebridProvider, apiKey: String) {
        synchronized(keyLock) {
            val normalized = apiKey.trim()
            if (apiKeyFor(provider) == normalized) return
            prefs.edit {
                putString(keyName(provider), normalized)
                scope?.let { putString(pendingName(provider), UUID.randomUUID().toString()) }
            }
        }
    }

    fun isProviderConfigured(provider: DebridProvider): Boolean = apiKeyFor(provider).isNotBlank()

    /**
     * Example: with keys for TORBOX and ALLDEBRID and preferred "alldebrid", the result is
     * [ALLDEBRID, TORBOX]. With preferred "realdebrid" and no key for it, the result falls back to
     * enum order, [TORBOX, ALLDEBRID].
     */
    fun activeProvidersInOrder(): List<DebridProvider> {
        if (!enabled) return emptyList()
        val configured = DebridProvider.entries.filter { isProviderConfigured(it) }
        if (configured.isEmpty()) return emptyList()
        val preferred = DebridProvider.fromId(preferredProvider) ?: return configured
        if (preferred !in configured) return configured
        return listOf(preferred) + configured.filterNot { it == preferred }
    }

    fun primaryActiveProvider(): DebridProvider? = activeProvidersInOrder().firstOrNull()

    fun hasActiveProvider(): Boolean = activeProvidersInOrder().isNotEmpty()

    fun activeProviderLabel(): String = primaryActiveProvider()?.displayName ?: "Debrid"

    fun activeBadgeTag(): String? = primaryActiveProvider()?.shortBadge

    fun maskedKeySummary(provider: DebridProvider): String {
        val key = apiKeyFor(provider)
        if (key.isBlank()) return "Not configured"
        // Shows only the last four characters. A key shorter than four characters shows whole.
        return "Configured (••••${key.takeLast(4)})"
    }

    fun statusSummary(): String {
        val configured = DebridProvider.entries.filter { isProviderConfigured(it) }
        if (configured.isEmpty()) return "Not configured • Add a Real-Debrid, TorBox, Premiumize or AllDebrid API key"
        // While paused, providers are listed in enum order, not in the preferred order used when
        // active.
        if (!enabled) return "Paused (${configured.joinToString(", ") { it.displayName }})"
        return "Active: ${activeProvidersInOrder().joinToString(", ") { it.displayName }}"
    }

    /**
     * Scoped names look like account_<hash>_<provider id>. pendingName appends _pending to
     * whichever name is chosen here.
     */
    private fun keyName(provider: DebridProvider): String = scope?.let {
        "account_${it}_${provider.id}"
    } ?: legacyKeyName(provider)

    private fun legacyKeyName(provider: DebridProvider): String = when (provider) {
        DebridProvider.REAL_DEBRID -> KEY_RD_API_KEY
        DebridProvider.TORBOX -> KEY_TB_API_KEY
        DebridProvider.PREMIUMIZE -> KEY_PM_API_KEY
        DebridProvider.ALLDEBRID -> KEY_AD_API_KEY
    }

    private fun pendingName(provider: DebridProvider): String =
        "${keyName(provider)}_pending"

    // Moves keys stored before account scoping into the given account's namespace.
    private fun bindLegacyKeys(scope: String) {
        synchronized(keyLock) {
            // The flag is shared by every scope, so only the first account whose store finds
            // legacy keys receives them.
            if (prefs.getBoolean(LEGACY_BOUND, false)) return
            val editor = prefs.edit()
            var changed = false
            DebridProvider.entries.forEach { provider ->
                val legacyKey = legacyKeyName(provider)
                val apiKey = prefs.getString(legacyKey, "").orEmpty().trim()
                if (apiKey.isEmpty()) return@forEach
                val scoped = "account_${scope}_${provider.id}"
                // The LEGACY_SEED marker lets pendingKeys flag migrated keys as seeds. Removing
                // the legacy entry in the same edit keeps any other scope from picking it up.
                editor.putString(scoped, apiKey)
                    .putString("${scoped}_pending", LEGACY_SEED)
                    .remove(legacyKey)
                changed = true
            }
            // When nothing moved, the flag stays unset, so a later store checks again.
            if (changed) editor.putBoolean(LEGACY_BOUND, true).apply()
        }
    }

    internal fun pendingKeys(): List<PendingKey> = synchronized(keyLock) {
        // An unscoped store never writes markers, so there is nothing to report.
        if (scope == null) return@synchronized emptyList()
        DebridProvider.entries.mapNotNull { provider ->
            val id = prefs.getString(pendingName(provider), null) ?: return@mapNotNull null
            PendingKey(provider, id, id == LEGACY_SEED, apiKeyFor(provider))
        }
    }

    /**
     * Returns whether any stored key value changed. A marker that differs from the one sent means
     * a local edit happened after the snapshot, so that local key is kept and stays pending.
     * Providers with no marker, or with the sent marker, take the server value, and a provider
     * absent from keys becomes empty. Example: RD was sent with marker u1, then the user set a new
     * key, creating u2, so RD is skipped.
     */
    internal fun applySyncedKeys(sent: List<PendingKey>, keys: Map<DebridProvider, String>): Boolean = synchronized(keyLock) {
        if (scope == null) return@synchronized false
        val sentIds = sent.associate { it.provider to it.id }
        var changed = false
        prefs.edit {
            DebridProvider.entries.forEach { provider ->
                val current = prefs.getString(pendingName(provider), null)
                if (current != null && current != sentIds[provider]) return@forEach
                if (current != null) remove(pendingName(provider))
                val server = keys[provider].orEmpty()
                // apiKeyFor reads the committed value, because puts in this edit are not visible
                // until it closes.
                if (apiKeyFor(provider) != server) {
                    putString(keyName(provider), server)
                    changed = true
                }
            }
        }
        changed
    }

    companion object {
        /**
         * Kept in the companion, so one lock is shared by every instance, including stores built
         * for the same account.
         */
        private val keyLock = Any()
        private const val PREFS_NAME = "addon_debrid_prefs"
        private const val KEY_ENABLED = "debrid_enabled"
        private const val KEY_CACHED_ONLY = "debrid_cached_only"
        private const val KEY_PREFERRED_PROVIDER = "debrid_preferred_provider"
        private const val KEY_RD_API_KEY = "debrid_rd_api_key"
        private const val KEY_TB_API_KEY = "debrid_tb_api_key"
        private const val KEY_PM_API_KEY = "debrid_pm_api_key"
        private const val KEY_AD_API_KEY = "debrid_ad_api_key"
        private const val LEGACY_SEED = "legacy"
        private const val LEGACY_BOUND = "legacy_debrid_keys_bound"
    }
}
