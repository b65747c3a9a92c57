/*
 * Checks the entered PIN and, on success, widens the menu's unlocked ids before running onSuccess;
 * a wrong PIN shows an error instead.
 */
package app.epg2

import tv.mitalin.iptv.R

class UnlockCheckCoroutine(
    private val owner: ChannelMenu,
    private val key: String,
    private val sourceId: String,
    private val onSuccess: () -> Unit,
) {
    suspend fun run() {
        val allowed = owner.features.verifyPinAsync(key)
        if (allowed) {
            // With unlock_all_session set, every locked category is allowed; otherwise only
            // sourceId is added.
            owner.allowedIds = if (owner.features.lockPrefs.getBoolean("unlock_all_session", false)) {
                owner.features.getLockedCategories().toSet()
            } else {
                owner.allowedIds + sourceId
            }
            onSuccess()
        } else {
            val string = owner.activity.getString(R.string.pin_incorrect)
            ChannelMenu.showError(owner, string)
        }
    }
}
