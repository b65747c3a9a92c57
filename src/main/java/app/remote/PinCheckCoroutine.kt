package app.remote

import tv.mitalin.iptv.data.ParentalPinStore

/** Checks a Family PIN sent from a paired phone; a wrong PIN counts towards the lockout. */
class PinCheckCoroutine(private val handler: RemoteControlHandler, private val pin: String) {

    suspend fun run(): Boolean = ParentalPinStore(handler.appContext).verifyPin(pin, true)
}
