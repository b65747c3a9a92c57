package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Checks a four-digit PIN locally and, when account sync is on, against the account service. */
internal suspend fun checkAccountPin(control: ParentalPinStore, pin: String, strict: Boolean): Boolean {
    if (control.remainingLockSeconds() > 0) return false
    if (!Regex("[0-9]{4}").matches(pin)) return false

    // Without a matching local verifier the account service decides.
    if (!control.hasPin() || !control.verifyPin(pin, false)) {
        val accountToken = syncToken(control) ?: run {
            control.recordFailure()
            return false
        }
        val api = AccountApiClient()
        val response = withContext(Dispatchers.IO) {
            parentalPinRequest(api, accountToken, newPin = null, pin)
        }
        return applyPinResponse(control, pin, response)
    }

    val pinAccountToken = syncToken(control) ?: return true
    val generation = control.pinPrefs.getString("server_version", null)

    // The local match is accepted; outside strict mode the server is asked in the background.
    if (!strict) {
        CoroutineScope(Dispatchers.IO).launch {
            VerifyGrantAction(pinAccountToken, pin, control, generation)()
        }
        return true
    }

    runCatching {
        val api = AccountApiClient()
        val response = withContext(Dispatchers.IO) {
            parentalPinRequest(api, pinAccountToken, newPin = null, pin)
        }
        // A PIN the account service rejects is not accepted on the strength of the local match.
        if ((response["httpStatus"]?.asInt ?: 0) == 403) {
            control.recordFailure()
            return false
        }
        // The grant is taken only if neither the server version nor the session changed meanwhile.
        if (control.pinPrefs.getString("server_version", null) == generation &&
            AccountSessionStore(control.context).readSession()?.token == pinAccountToken
        ) {
            IptvSettings.lastErrorMessage = response["grant"]?.asString
        }
    }
    return true
}

private fun syncToken(control: ParentalPinStore): String? =
    AccountSessionStore(control.context).readSession()?.token?.takeIf {
        control.context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
            .getBoolean("account_web_sync_enabled", true)
    }

@Throws(IOException::class)
private fun applyPinResponse(control: ParentalPinStore, pin: String, response: JsonObject): Boolean {
    if (response["success"]?.asBoolean == true && response["hasPin"]?.asBoolean == true) {
        val salt = response["salt"]?.asString
        val hash = response["hash"]?.asString
        val version = response["version"]?.asString
        if (salt != null && hash != null) {
            control.importVerifier(salt, hash, version)
            control.getVerifier()?.let { SyncHelper.cacheVerifier(it, pin) }
        } else {
            version?.let(control::setServerVersion)
            control.setPin(pin)
        }
        IptvSettings.lastErrorMessage = response["grant"]?.asString
        control.pinPrefs.edit().putInt("failures", 0).putLong("locked_until", 0).apply()
        return true
    }

    if ((response["httpStatus"]?.asInt ?: 0) == 403) {
        control.recordFailure()
        return false
    }
    throw IOException(response["error"]?.asString ?: "Could not check the account PIN. Sync and try again.")
}
