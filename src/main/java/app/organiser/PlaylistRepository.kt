/*
 * Holds the context and runs the organiser's two save paths. refresh moves PlaylistChannelSaver
 * onto the IO dispatcher and waits for it. commitOrganiserDraft hands the draft, each store and
 * this repository to SaveOrganiserEdits and waits for its save. The repository keeps no state
 * beyond the context.
 */
package app.organiser

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase

/** The organiser's access to the stored catalogue: saving a draft. */
class PlaylistRepository(@JvmField val context: Context) {
    /**
     * Runs the channel saver on the IO dispatcher.
     */
    suspend fun refresh(playlistOverrides: PlaylistOverrides) {
        // this@PlaylistRepository is needed because a plain this inside withContext is the
        // coroutine scope.
        withContext(Dispatchers.IO) { PlaylistChannelSaver(playlistOverrides, this@PlaylistRepository).save() }
    }

    /** Writes the checked draft to the stores (see [SaveOrganiserEdits]). */
    internal suspend fun commitOrganiserDraft(
        draft: PlaylistOverrides,
        database: AppDatabase,
        channelStateStore: ChannelStateStore,
        snapshot: PlaylistSnapshot,
        settingsStore: PlaylistSettingsStore,
        registry: EpgSourceRegistry,
        planStore: SyncedEpgStore,
        nameStore: ChannelNameStore,
        groupSettingsStore: GroupSettingsStore,
        groupOrderStore: GroupOrderStore,
    ) {
        // Unlike refresh, no dispatcher switch happens here, so this runs on the caller's
        // dispatcher.
        SaveOrganiserEdits(
            draft, database, channelStateStore, snapshot, settingsStore, registry, planStore, this,
            nameStore, groupSettingsStore, groupOrderStore,
        ).save()
    }

    companion object {
        /**
         * Lets Java call PlaylistRepository.getContext(repo) without going through Companion; it
         * returns the same object as the context field.
         */
        @JvmStatic
        fun getContext(playlistRepository: PlaylistRepository): Context = playlistRepository.context
    }
}
