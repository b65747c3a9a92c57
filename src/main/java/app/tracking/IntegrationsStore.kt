/*
 * Stores per-profile tracking-service settings, a separate Simkl device grant and per-service
 * status text in one private SharedPreferences file, keyed by profile name. Secret fields are
 * encrypted with SecureStringStore before the settings become JSON and are decrypted after
 * parsing, so callers only handle plain values. The Simkl grant is kept as its own encrypted JSON
 * blob. withSimklGrant lets that grant take the place of the settings-based Simkl entry, and
 * refreshSimklGrant swaps its tokens only while they still match what the caller last read.
 * disconnect writes both the settings and a status entry.
 */
package app.tracking

import android.content.Context
import android.content.SharedPreferences
import app.kotlin.AppHelpers
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.Locale
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.tracking.SimklDeviceAuth

class IntegrationsStore(private val context: Context) {
    /**
     * This instance is also the lock in refreshSimklGrant; writes through the other methods do not
     * take that lock.
     */
    val prefs: SharedPreferences =
        context.getSharedPreferences("tracking_integrations_prefs", Context.MODE_PRIVATE)
    private val gson: Gson = Gson()

    fun loadIntegrations(profileName: String): ProfileIntegrationsConfig {
        val json = prefs.getString(integrationsKey(profileName), null) ?: return ProfileIntegrationsConfig()
        // A parse or decrypt failure gives default ProfileIntegrationsConfig instead of throwing, so a
        // corrupt entry reads the same as one never saved.
        val parsed = runCatching {
            decryptSettings(AppHelpers.parseSyncSettings(gson.fromJson(json, JsonObject::class.java)))
        }.getOrDefault(ProfileIntegrationsConfig())
        return parsed
    }

    /**
     * Returns null when nothing is stored, when decryption or parsing throws, or when either token
     * is null or blank, so a partial grant is treated as absent.
     */
    fun loadSimklGrant(profileName: String): SimklDeviceAuth.Grant? {
        val raw = prefs.getString(simklDeviceKey(profileName), null) ?: return null
        val grant = runCatching {
            val decrypted = SecureStringStore.decrypt(context, raw)
            val parsed = gson.fromJson(decrypted, SimklDeviceAuth.Grant::class.java)
            if (parsed.access.isNullOrBlank() || parsed.refresh.isNullOrBlank()) {
                null
            } else {
                parsed
            }
        }.getOrNull()
        return grant
    }

    fun saveIntegrations(profileName: String, settings: ProfileIntegrationsConfig) {
        // Only the client secret, tokens and API key are encrypted; ids, usernames and flags are
        // stored as plain JSON. apply() updates the in-memory prefs at once and writes to disk in
        // the background.
        val encrypted = settings.copy(
            trakt = settings.trakt.copy(
                clientSecret = SecureStringStore.encrypt(context, settings.trakt.clientSecret),
                accessToken = SecureStringStore.encrypt(context, settings.trakt.accessToken),
                refreshToken = SecureStringStore.encrypt(context, settings.trakt.refreshToken)
            ),
            simkl = settings.simkl.copy(
                accessToken = SecureStringStore.encrypt(context, settings.simkl.accessToken)
            ),
            mdblist = settings.mdblist.copy(
                apiKey = SecureStringStore.encrypt(context, settings.mdblist.apiKey)
            )
        )
        prefs.edit()
            .putString(integrationsKey(profileName), gson.toJson(encrypted.toJson()))
            .apply()
    }

    fun saveSimklGrant(profileName: String, grant: SimklDeviceAuth.Grant?) {
        val key = simklDeviceKey(profileName)
        // A null grant deletes the entry, so later loadSimklGrant calls return null.
        if (grant == null) {
            prefs.edit()
                .remove(key)
                .apply()
            return
        }
        val payload = gson.toJson(grant)
        prefs.edit()
            .putString(key, SecureStringStore.encrypt(context, payload))
            .apply()
    }

    /**
     * Compare-and-set: the tokens are replaced only if the stored grant still holds the same
     * access and refresh tokens as expectedGrant, so a refresh that lost a race returns false
     * instead of overwriting newer tokens. Fields other than access, refresh and expiresAt keep
     * their stored values.
     */
    fun refreshSimklGrant(
        profileName: String,
        expectedGrant: SimklDeviceAuth.Grant,
        updated: SimklDeviceAuth.Grant
    ): Boolean {
        synchronized(prefs) {
            val current = loadSimklGrant(profileName) ?: return false
            if (current.access != expectedGrant.access || current.refresh != expectedGrant.refresh) {
                return false
            }
            saveSimklGrant(
                profileName,
                current.copy(
                    access = updated.access,
                    refresh = updated.refresh,
                    expiresAt = updated.expiresAt
                )
            )
            return true
        }
    }

    /**
     * Rebuilds the named service's config with enabled false, keeping only the client id (and
     * Trakt's client secret); tokens, username and the other fields take the config constructors'
     * defaults. Matching ignores case. An unknown name rewrites the settings unchanged but still
     * records a Disconnected status. The Simkl device grant is not removed here.
     */
    fun disconnect(profileName: String, service: String) {
        val current = loadIntegrations(profileName)
        val updated = when (service.lowercase(Locale.ROOT)) {
            "trakt" -> current.copy(
                trakt = TraktIntegrationConfig(
                    enabled = false,
                    clientId = current.trakt.clientId,
                    clientSecret = current.trakt.clientSecret
                )
            )
            "simkl" -> current.copy(
                simkl = SimklIntegrationConfig(
                    enabled = false,
                    clientId = current.simkl.clientId
                )
            )
            "mdblist" -> current.copy(
                mdblist = MdbListIntegrationConfig(
                    enabled = false
                )
            )
            else -> current
        }
        saveIntegrations(profileName, updated)
        saveStatus(service, "Disconnected", profileName)
    }

    /**
     * When a valid device grant exists it replaces the legacy config entirely, taking enabled,
     * token, username and sync flags from the grant; fields not set here, such as accountId, take
     * the constructor defaults.
     */
    fun withSimklGrant(profileName: String, legacy: SimklIntegrationConfig): SimklIntegrationConfig {
        val grant = loadSimklGrant(profileName)
        if (grant == null) {
            return legacy
        }
        return SimklIntegrationConfig(
            enabled = grant.enabled,
            clientId = "YOUR_SIMKL_CLIENT_ID",
            accessToken = grant.access,
            username = grant.username,
            scrobbleEnabled = grant.scrobble,
            historySyncEnabled = grant.history
        )
    }

    /**
     * Status is one string, classified when read: a case-insensitive match of error, failed or
     * rejected makes it lastError, and anything else makes it lastSuccessMessage. For example,
     * Token refresh failed becomes an error, while the Disconnected written by disconnect counts
     * as a success message.
     */
    fun readStatus(profileName: String, service: String): ServiceStatus {
        val raw = prefs.getString(statusKey(profileName, service), null) ?: return ServiceStatus()
        val text = raw
        return if (
            text.contains("error", true) ||
            text.contains("failed", true) ||
            text.contains("rejected", true)
        ) {
            ServiceStatus(lastError = text)
        } else {
            ServiceStatus(lastSuccessMessage = text)
        }
    }

    fun saveStatus(service: String, message: String?, profileName: String) {
        val key = statusKey(profileName, service)
        val editor = prefs.edit()
        // Null or blank clears the entry, so readStatus then returns a default ServiceStatus.
        if (message.isNullOrBlank()) {
            editor.remove(key)
        } else {
            editor.putString(key, message)
        }
        editor.apply()
    }

    /**
     * Loads the decrypted settings, then blanks every secret field; because toJson omits blank
     * strings, those keys are missing from the result rather than empty.
     */
    fun exportIntegrations(profileName: String): JsonObject {
        val settings = loadIntegrations(profileName)
        return settings.copy(
            trakt = settings.trakt.copy(
                clientSecret = "",
                accessToken = "",
                refreshToken = ""
            ),
            simkl = settings.simkl.copy(
                accessToken = ""
            ),
            mdblist = settings.mdblist.copy(
                apiKey = ""
            )
        ).toJson()
    }

    /**
     * Mirrors the encryption in saveIntegrations field for field; a field encrypted there but left
     * out here would come back still encrypted.
     */
    private fun decryptSettings(settings: ProfileIntegrationsConfig): ProfileIntegrationsConfig {
        return settings.copy(
            trakt = settings.trakt.copy(
                clientSecret = SecureStringStore.decrypt(context, settings.trakt.clientSecret),
                accessToken = SecureStringStore.decrypt(context, settings.trakt.accessToken),
                refreshToken = SecureStringStore.decrypt(context, settings.trakt.refreshToken)
            ),
            simkl = settings.simkl.copy(
                accessToken = SecureStringStore.decrypt(context, settings.simkl.accessToken)
            ),
            mdblist = settings.mdblist.copy(
                apiKey = SecureStringStore.decrypt(context, settings.mdblist.apiKey)
            )
        )
    }

    /**
     * Strings are trimmed and written only when not blank, expiry and account id only when above
     * zero, and every boolean always. A default config therefore still yields all three service
     * objects with their flags.
     */
    private fun ProfileIntegrationsConfig.toJson(): JsonObject {
        return JsonObject().apply {
            add(
                "trakt",
                JsonObject().apply {
                    addProperty("enabled", trakt.enabled)
                    if (trakt.clientId.isNotBlank()) addProperty("clientId", trakt.clientId.trim())
                    if (trakt.clientSecret.isNotBlank()) addProperty("clientSecret", trakt.clientSecret.trim())
                    if (trakt.accessToken.isNotBlank()) addProperty("accessToken", trakt.accessToken.trim())
                    if (trakt.refreshToken.isNotBlank()) addProperty("refreshToken", trakt.refreshToken.trim())
                    trakt.expiresAtEpochMs?.takeIf { it > 0L }
                        ?.let { addProperty("expiresAtEpochMs", it) }
                    if (trakt.username.isNotBlank()) {
                        addProperty("username", trakt.username.trim())
                    }
                    addProperty("scrobbleEnabled", trakt.scrobbleEnabled)
                    addProperty("historySyncEnabled", trakt.historySyncEnabled)
                }
            )
            add(
                "simkl",
                JsonObject().apply {
                    addProperty("enabled", simkl.enabled)
                    if (simkl.clientId.isNotBlank()) addProperty("clientId", simkl.clientId.trim())
                    if (simkl.accessToken.isNotBlank()) addProperty("accessToken", simkl.accessToken.trim())
                    if (simkl.username.isNotBlank()) addProperty("username", simkl.username.trim())
                    simkl.accountId?.takeIf { it > 0L }?.let { addProperty("accountId", it) }
                    addProperty("scrobbleEnabled", simkl.scrobbleEnabled)
                    addProperty("historySyncEnabled", simkl.historySyncEnabled)
                }
            )
            add(
                "mdblist",
                JsonObject().apply {
                    addProperty("enabled", mdblist.enabled)
                    if (mdblist.apiKey.isNotBlank()) addProperty("apiKey", mdblist.apiKey.trim())
                    if (mdblist.username.isNotBlank()) addProperty("username", mdblist.username.trim())
                    addProperty("ratingsEnabled", mdblist.ratingsEnabled)
                    addProperty("scrobbleEnabled", mdblist.scrobbleEnabled)
                    addProperty("historySyncEnabled", mdblist.historySyncEnabled)
                }
            )
        }
    }

    /**
     * Profile names are trimmed, so Kids and " Kids " share the same entries. The service name is
     * lowercased with Locale.ROOT so that keys do not depend on the device locale.
     */
    companion object {
        fun integrationsKey(profileName: String): String = "integrations_${profileName.trim()}"

        fun simklDeviceKey(profileName: String): String = "simkl_device_${profileName.trim()}"

        fun statusKey(profileName: String, service: String): String =
            "status_${profileName.trim()}_${service.lowercase(Locale.ROOT)}"
    }
}
