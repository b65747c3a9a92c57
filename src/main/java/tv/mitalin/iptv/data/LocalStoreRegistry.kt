package tv.mitalin.iptv.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Every local SharedPreferences store the app keeps, by file name. */
internal object LocalStoreRegistry {
    /**
     * Only stores named here are cleared by clearAll, and names must match the preference file
     * names exactly, including case and hyphens.
     */
    val storeNames = listOf(
        "mitalin_account", "mitalin_entitlement_Reset",
        "entitlement_prefs", "profile_prefs", "sports_hub", "sports_alerts", "sports_sync_work", "profile_avatars",
        "profile_playlists", "profile_addons", "profile_servers", "profile_kinds", "profile_source_order",
        "profile_id_map", "parental_profiles", "parental_prefs", "parental_pin_prefs", "addons", "addon_prefs",
        "addon_layout_prefs", "addon_playback_prefs", "media_servers_store", "iptv_prefs", "iptv_player_prefs",
        "active_playlist_store", "playlist_settings", "group_order", "group_order_prefs", "group_settings",
        "group_settings_prefs", "channel_state_prefs", "channel_names", "channel_logos", "channel_name_store",
        "custom_playlists", "custom_playlist_store", "live_channel_store", "epg_settings", "epg_settings_prefs",
        "epg_completed_imports", "epg_source_registry", "epg_sources_registry", "synced_epg", "synced_epg_store",
        "mitalin_library_tombstones", "resume_sync_state", "recordings_store", "reminder_prefs", "reminders_store",
        "multiview_store", "tracking_integrations_prefs", "google_drive_backup_prefs", "channel_organiser_edits",
        "account_field_cache_key", "account_field_manifest_cursor", "account_field_channel_cursor",
        "account-watch-revisions",
    )

    /** This object, for callers that hold it as an instance. */
    val instance: LocalStoreRegistry get() = this

    /** [clearAll] under the name the sign-in and link screens call it by. */
    suspend fun clearStores(context: Context): Result<Unit> = clearAll(context)

    /** A listed store was edited: the change is saved for the account. */
    fun notifyChanged(context: Context) = AccountSyncManager.saveAccountChange(context)

    /** Clears every listed store on the IO dispatcher. */
    suspend fun clearAll(context: Context): Result<Unit> = withContext(Dispatchers.IO) {
        // The first store that throws ends the loop; stores after it stay uncleared and the
        // exception is returned as a failed Result.
        runCatching {
            // commit() writes synchronously, hence the IO dispatcher; its Boolean result is
            // ignored, so a failed commit still counts as success.
            storeNames.forEach { name ->
                context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit()
            }
        }
    }
}
