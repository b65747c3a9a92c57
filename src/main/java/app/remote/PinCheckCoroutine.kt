package app.remote

import tv.mitalin.iptv.data.ParentalControl2

/** Checks a Family PIN sent from a paired phone; a wrong PIN counts towards the lockout. */
class PinCheckCoroutine(private val handler: RemoteControlHandler, private val pin: String) {

    suspend fun run(): Boolean = ParentalControl2(handler.appContext).verifyPin(pin, true)
}
