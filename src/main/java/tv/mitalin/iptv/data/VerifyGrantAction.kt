package tv.mitalin.iptv.data

import android.os.SystemClock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Requests a fresh grant from the account server and stores it only while
 * the stored server version and the signed-in session still match and the
 * grant deadline has not passed. Failures are ignored.
 */
class VerifyGrantAction(
    private val serverUrl: String,
    private val deviceId: String,
    private val settings: ParentalPinStore,
    private val expectedVersion: String?
) {
    suspend operator fun invoke() {
        // Any failure, network or parsing, is swallowed and the stored grant is left unchanged.
        runCatching {
            val api = AccountApiClient()
            val res = withContext(Dispatchers.IO) {
                api.changeParentalPin(
                    token = serverUrl,
                    pin = null,
                    currentPin = deviceId
                )
            }
            // These checks run after the request, so a version change, sign-out or passed deadline
            // during the call discards the reply.
            val stillCurrent = settings.pinPrefs.getString("server_version", null) == expectedVersion
            val stillSignedIn = AccountSessionStore(settings.context).readSession()?.token == serverUrl
            val writeWon = SystemClock.elapsedRealtime() < IptvSettings.lastWriteMillis
            if (stillSignedIn && stillCurrent && writeWon) {
                // A reply without a grant stores null.
                IptvSettings.serverGrant = res.get("grant")?.asString
            }
        }
    }
}
