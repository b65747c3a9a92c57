package app.ui

import tv.mitalin.iptv.data.AccountApiClient
import tv.mitalin.iptv.data.AccountStatus

/** Redeems the licence code [prefs] for the account token [text] on a default-configured client. */
class FetchCoroutine(
    val text: String,
    val prefs: String,
) {
    /**
     * Each call builds a new client; exceptions from lookup reach the caller.
     */
    suspend operator fun invoke(): AccountStatus = AccountApiClient().redeemCode(text, prefs)
}
