/*
 * Checks an organiser draft for one playlist against live storage and then commits it, all under
 * one shared lock. save() confirms that the active profile and account still match the draft's
 * snapshot, that the profile may open settings and has a valid entitlement, and that the stored
 * playlist still equals the snapshot's playlist. It then compares each drafted setting with its
 * live value and its snapshot baseline through requireUnchanged, and checks the guide sources. Any
 * failed check throws IllegalStateException before anything is written; only after every check
 * passes does commitOrganiserDraft run.
 */
package app.organiser

import android.content.Context
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.ChannelNameStore
import tv.mitalin.iptv.data.ChannelStateStore
import tv.mitalin.iptv.data.EntitlementManager
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.data.GroupOrderStore
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaylistSettingsStore
import tv.mitalin.iptv.data.SecureStringStore
import tv.mitalin.iptv.data.SharedInstanceHolder
import tv.mitalin.iptv.data.SyncedEpgStore
import tv.mitalin.iptv.data.db.AppDatabase

internal class PlaylistChannelSaver(private val initialDraft: PlaylistOverrides, private val initialContext: PlaylistRepository) {
    suspend fun save() {
        // The lock is held across both the checks and the commit, so code that takes the same lock
        // cannot write between them.
        SharedInstanceHolder.instance.withLock {
            val draft = initialDraft
            val context = initialContext
            val request = draft.snapshot
            val local = context

            // A missing preference reads as "Default", so it still matches a snapshot that was
            // taken under the default profile.
            val profile = local.context.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE)
                .getString("active_profile", "Default") ?: "Default"
            if (profile != request.profile ||
                AccountSessionStore(local.context).readSession()?.email.orEmpty() != request.account
            ) {
                throw IllegalStateException("The active profile or account changed. Reopen the organiser before saving.")
            }

            val appContext = PlaylistRepository.getContext(local)
            val activePolicy = ParentalControl(appContext).activePolicy()

            if (!activePolicy.canAccessSettings || !EntitlementManager(appContext).isEntitlementValid()) {
                throw IllegalStateException("Channel management is unavailable on this profile.")
            }

            val database = AppDatabase.getInstance(appContext)
            val playlistId = request.playlist.id
            val currentPlaylist = database.playlistDao().getById(playlistId)

            // A playlist row that was deleted or differs in any field from the snapshot's copy
            // stops the save.
            if (currentPlaylist == null || currentPlaylist != request.playlist) {
                throw IllegalStateException("This playlist changed. Reopen the organiser before saving.")
            }

            val channelStateStore = ChannelStateStore(appContext)
            val playlistSettingsStore = PlaylistSettingsStore(appContext)
            val groupSettingsManager = GroupSettingsStore(appContext)
            val channelNameStore = ChannelNameStore(appContext)
            val groupOrderStore = GroupOrderStore(appContext)

            // Favourites are loaded once and reduced to this playlist's stream ids, so each later
            // check is a set lookup.
            val favouriteIds = database.favouriteDao().observeAllSnapshot()
                .filter { it.playlistId == playlistId }
                .map { it.streamId }
                .toSet()

            // Custom and excluded categories are skipped by every category check below.
            val customCategoryIds = draft.customCategories.keys
            val excludedCategoryIds = draft.hiddenCategories

            // For boolean flags this only fails when the baseline and the draft agree and live
            // differs: baseline false, draft false, live true throws.
            draft.categoryVisibility.forEach { (categoryId, draftHidden) ->
                if (categoryId !in customCategoryIds && categoryId !in excludedCategoryIds) {
                    val liveHidden = playlistSettingsStore.isHiddenGroup(categoryId, playlistId)
                    val baseline = categoryId in request.hiddenGroups

                    requireUnchanged(liveHidden, baseline, draftHidden)
                }
            }

            draft.channelVisibility.forEach { (streamId, draftHidden) ->
                val liveHidden = channelStateStore.isHidden(streamId, playlistId)
                val baseline = streamId in request.hiddenChannels

                requireUnchanged(liveHidden, baseline, draftHidden)
            }

            draft.favourites.forEach { (streamId, draftFavourite) ->
                val liveFavourite = streamId in favouriteIds
                val baseline = streamId in request.favourites

                requireUnchanged(liveFavourite, baseline, draftFavourite)
            }

            draft.channelNames.forEach { (streamId, draftName) ->
                val liveName = channelNameStore.getName(playlistId, streamId, "").takeIf { it.isNotEmpty() }
                val baseline = request.names[streamId]

                requireUnchanged(liveName, baseline, draftName)
            }

            draft.categoryNames.forEach { (categoryId, draftName) ->
                if (categoryId !in customCategoryIds && categoryId !in excludedCategoryIds) {
                    val liveName = groupSettingsManager.getSettings(categoryId, playlistId).renamedName
                    val baseline = request.groups[categoryId]?.renamedName

                    requireUnchanged(liveName, baseline, draftName)
                }
            }

            // The "__favourites__" pseudo-category is never checked here, so its order is not
            // compared with stored group settings.
            draft.manualOrders.forEach { (categoryId, draftOrder) ->
                if (categoryId !in customCategoryIds && categoryId !in excludedCategoryIds &&
                    categoryId != "__favourites__"
                ) {
                    val liveOrder = groupSettingsManager.getSettings(categoryId, playlistId).manualOrder
                    // A category absent from the snapshot groups gets an empty list as its
                    // baseline order.
                    val baselineOrder = request.groups[categoryId]?.manualOrder.orEmpty()

                    requireUnchanged(liveOrder, baselineOrder, draftOrder)
                }
            }

            // The group order is checked only when the draft set one; a null draft order leaves it
            // unchecked.
            draft.order?.let { draftOrder ->
                val liveOrder = groupOrderStore.getLiveOrder(playlistId)

                requireUnchanged(liveOrder, request.groupOrder, draftOrder)
            }

            val syncedEpgStore = SyncedEpgStore.get(appContext)
            val storedPlan = syncedEpgStore.getPlan(playlistId)

            // For each moved stream, the entry in the stored guide plan is compared with the
            // snapshot's entry. A missing plan or a missing entry gives null on that side.
            draft.channelMoves.keys.forEach { streamId ->
                val liveMapping = storedPlan?.channels?.firstOrNull { mapping ->
                    mapping.streamId == streamId
                }
                val initialMapping = request.epg?.channels?.firstOrNull { mapping ->
                    mapping.streamId == streamId
                }
                val draftMapping = request.epg?.channels?.firstOrNull { mapping ->
                    mapping.streamId == streamId
                }

                requireUnchanged(liveMapping, initialMapping, draftMapping)
            }

            val sourceRegistry = EpgSourceRegistry.get(appContext)
            // Null assignments are skipped, and each remaining assignment must name a source that
            // is still registered.
            draft.channelMoves.values.filterNotNull().forEach { assignment ->
                val source = sourceRegistry.loadState().sources.firstOrNull { registeredSource ->
                    registeredSource.id == assignment.sourceId
                }

                if (source == null) {
                    throw IllegalStateException("The selected guide source changed. Reopen the guide picker before saving.")
                }
            }

            // The set merges existing and newly assigned source ids without duplicates. With 15
            // existing ids, one new id gives 16 and passes, while two new ids give 17 and throw.
            val finalSources = sourceRegistry.getSourcesForPlaylist(playlistId)
                .mapTo(mutableSetOf()) { source -> source.id }
            finalSources += draft.channelMoves.values.mapNotNull { assignment -> assignment?.sourceId }
            if (finalSources.size > 16) {
                throw IllegalStateException("A playlist can use up to 16 guide sources. Remove an unused source in EPG settings.")
            }

            if (draft.channelMoves.isNotEmpty()) {
                // The encryption round is run only when the draft has guide moves. Output without
                // the "enc:" prefix stops the save before anything is written.
                val probe = SecureStringStore.encrypt(appContext, "{}")

                if (!probe.startsWith("enc:")) {
                    throw IllegalStateException("Secure guide storage is unavailable. Your draft has been retained.")
                }
            }

            // Once all checks pass, the draft is written without being cancelled midway.
            withContext(NonCancellable) {
                // The commit receives the same store instances and snapshot that the checks used.
                local.commitOrganiserDraft(
                    draft,
                    database,
                    channelStateStore,
                    request,
                    playlistSettingsStore,
                    sourceRegistry,
                    syncedEpgStore,
                    channelNameStore,
                    groupSettingsManager,
                    groupOrderStore
                )
            }
        }
    }

    companion object {
        // Fails when the live value differs from both the value the draft started from and the draft itself.
        internal fun <T> requireUnchanged(current: T, baseline: T, draft: T) {
            if (current != baseline && current != draft) {
                throw IllegalStateException("These settings changed on another screen or device. Your draft is retained; reopen to review the latest settings.")
            }
        }
    }
}
