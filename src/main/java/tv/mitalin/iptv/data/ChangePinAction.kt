package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Replaces the stored parental-control PIN.
 */
class ChangePinAction(
    private val store: ParentalPinStore,
    private val currentPin: String,
    private val newPin: String
) {
    suspend operator fun invoke() {
        val session = AccountSessionStore(store.context).readSession()
        val enabled = store.context
            .getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)
            .getBoolean("account_web_sync_enabled", true)
        // With web sync off, a stored session is ignored and the local path runs. The sync flag
        // defaults to on when unset.
        val token = if (enabled) session?.token else null

        if (token == null) {
            // Not signed in or web sync off: check the current PIN on the
            // device, then store the new one.
            if (store.hasPin() && !store.verifyPin(currentPin, countFailure = true)) {
                throw IllegalStateException("Incorrect current PIN.")
            }
            store.setPin(newPin)
            return
        }

        // Signed in: the change goes through the account server, which may
        // also return a fresh grant.
        val api = AccountApiClient()
        val res = withContext(Dispatchers.IO) {
            api.changeParentalPin(
                token = token,
                pin = newPin,
                currentPin = currentPin
            )
        }
        // A missing or false success throws the server's error. Nothing local changes in that
        // case.
        if (res.get("success")?.asBoolean != true) {
            throw IllegalStateException(
                res.get("error")?.asString ?: "Could not change the account PIN."
            )
        }
        // Version and PIN are stored only after server success. A reply with no grant sets
        // serverGrant to null.
        store.setServerVersion(res.get("version")?.asString)
        store.setPin(newPin)
        IptvSettings.serverGrant = res.get("grant")?.asString
    }
}
