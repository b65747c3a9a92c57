/*
 * Hands the account email to the repository's runOnIo and suspends until that call returns.
 */
package app.login

import tv.mitalin.iptv.data.ProfileRepository

suspend fun ProfileRepository.loadAccountTask(email: String) {
    this.runOnIo(email)
}
