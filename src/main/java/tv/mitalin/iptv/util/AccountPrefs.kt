/*
 * Keeps the player's saved account and startup and sync settings in one private SharedPreferences
 * file, so that every reader and writer sees the same keys. The account is read back only when its
 * URL, username and stored password are all present, and the password is run through
 * SecureStringStore before it is returned. The resume-last-channel setting is spread over one
 * current key and three older ones: writes set all four, and reads fall back to the older keys.
 * The members after the comment are alternate names that route to the same keys.
 */
package tv.mitalin.iptv.util

import android.content.Context
import android.content.SharedPreferences
import tv.mitalin.iptv.data.SecureStringStore

class AccountPrefs(val context: Context) {
    val prefs: SharedPreferences = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE)

    /**
     * Any missing URL, username or password yields null, so a half-saved account never loads; the
     * playlist type defaults to 0 and the EPG URL to an empty string.
     */
    fun loadAccount(): StoredCredentials? {
        val serverUrl = prefs.getString("server_url", null) ?: return null
        val username = prefs.getString("username", null) ?: return null
        val encryptedPassword = prefs.getString("password", null) ?: return null
        val playlistType = prefs.getInt("playlist_type", 0)
        val epgUrl = prefs.getString("epg_url", "") ?: ""
        return StoredCredentials(serverUrl, username, SecureStringStore.decrypt(context, encryptedPassword), playlistType, epgUrl)
    }

    fun clearAccount() {
        // commit() writes synchronously, so a loadAccount() call made right after already returns
        // null. Settings outside the account are left untouched.
        prefs.edit().remove("server_url").remove("username").remove("password").remove("playlist_type").remove("epg_url").commit()
    }

    fun setLastSelectedCategoryId(value: String?) {
        // This skips the disk write when the value is unchanged. Passing null to putString removes
        // the key.
        if (prefs.getString("last_selected_category_id", null) != value) {
            prefs.edit().putString("last_selected_category_id", value).apply()
        }
    }
    fun isOpenFullscreenOnAppOpen(): Boolean = prefs.getBoolean("open_fullscreen_on_app_open", true)
    fun setOpenFullscreenOnAppOpen(value: Boolean) = prefs.edit().putBoolean("open_fullscreen_on_app_open", value).apply()
    fun isResumeLastChannelOnOpen(): Boolean = when {
        // Once the current key exists, it alone decides the result. Otherwise the older keys are
        // OR-ed, and "auto_start_last_channel" matters only when "open_last_channel_on_cold_start"
        // was never stored: a stored false there overrides a true older key.
        prefs.contains("resume_last_channel_on_open") -> prefs.getBoolean("resume_last_channel_on_open", false)
        else -> prefs.getBoolean("resume_fullscreen_on_reopen", false) || prefs.getBoolean("open_last_channel_on_cold_start", prefs.getBoolean("auto_start_last_channel", false))
    }
    fun setResumeLastChannelOnOpen(value: Boolean) = setResumeSettings(value)
    /**
     * Writing all four keys keeps the fallback in isResumeLastChannelOnOpen consistent, and it
     * keeps any reader of an older key in step.
     */
    fun setResumeSettings(value: Boolean) = prefs.edit()
        .putBoolean("resume_last_channel_on_open", value)
        .putBoolean("resume_fullscreen_on_reopen", value)
        .putBoolean("open_last_channel_on_cold_start", value)
        .putBoolean("auto_start_last_channel", value)
        .apply()
    fun getStartupLiveGroup(): String? = prefs.getString("startup_live_group", null)
    fun isStartupLiveGroupEveryOpen(): Boolean = prefs.getBoolean("startup_live_group_every_open", false)
    fun setStartupLiveGroupEveryOpen(value: Boolean) = prefs.edit().putBoolean("startup_live_group_every_open", value).apply()
    fun isSyncAppChangesAutomatically(): Boolean = prefs.getBoolean("sync_app_changes_automatically", true)
    fun isAccountWebSyncEnabled(): Boolean = prefs.getBoolean("account_web_sync_enabled", true)
    fun getLastAccountSyncStatus(): String = prefs.getString("last_account_sync_status", "Never synced") ?: "Never synced"
    fun setLastAccountSyncStatus(value: String) = prefs.edit().putString("last_account_sync_status", value).apply()

    // The names other screens read these settings by.
    val preferences: SharedPreferences get() = prefs
    val sharedPrefs: SharedPreferences get() = prefs
    var lastSelectedCategoryId: String?
        get() = prefs.getString("last_selected_category_id", null)
        /**
         * The setter is renamed on the JVM because its default name would clash with the
         * setLastSelectedCategoryId function.
         */
        @JvmName("assignLastSelectedCategoryId") set(value) = setLastSelectedCategoryId(value)
    fun shouldOpenFullscreenOnAppOpen(): Boolean = isOpenFullscreenOnAppOpen()
    fun startupGroup(): String? = getStartupLiveGroup()
    fun isStartupLiveGroupAlwaysApply(): Boolean = isStartupLiveGroupEveryOpen()
    fun openStartupGroupEveryTime(): Boolean = isStartupLiveGroupEveryOpen()
    fun setOpenStartupGroupEveryTime(value: Boolean) = setStartupLiveGroupEveryOpen(value)
    /**
     * This sets the every-open flag, not the group name itself.
     */
    fun setStartupGroupEnabled(value: Boolean) = setStartupLiveGroupEveryOpen(value)
    fun isAccountSyncEnabled(): Boolean = isAccountWebSyncEnabled()
    fun isCloudSyncEnabled(): Boolean = isAccountWebSyncEnabled()
    fun isSyncEnabled(): Boolean = isAccountWebSyncEnabled()
    fun isAutoSyncEnabled(): Boolean = isSyncAppChangesAutomatically()
    fun accountSyncStatus(): String = getLastAccountSyncStatus()
}
