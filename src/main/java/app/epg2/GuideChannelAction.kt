package app.epg2

import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.GroupSettingsManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.ProgrammeDetailCache
import tv.mitalin.iptv.data.IptvSettings
import tv.mitalin.iptv.data.db.EpgTimelineProgramme
import tv.mitalin.iptv.data.model.Category
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.home.TvHomeActivity
import tv.mitalin.iptv.util.DisplayHelper

/**
 * One lambda class that runs one of three bodies, picked by `kind`:
 *
 *   kind 0 — (Channel) -> Unit: starts a recording of the channel, titled
 *            after the programme that airs at `key`, if any.
 *   kind 1 — (Boolean) -> Unit: shows or hides a category of playlist `key`
 *            and saves the change.
 *   kind 2 — (GroupSettings) -> GroupSettings: merges channel pairs into the
 *            group settings of playlist `key`.
 */
class GuideChannelAction(
    /** Which body this instance runs. */
    private val kind: Int,
    /** Reference time (kind 0) or playlist id (kinds 1 and 2). */
    private val key: Long,
    /** Captured owner: menu, activity or settings store. */
    private val owner: Any?,
    /** Captured value: programme, category or extra channel pairs. */
    private val payload: Any?,
) : (Any?) -> Any {

    /**
     * Builds a kind 0 instance; the programme may be null, and key is the reference time in Unix
     * seconds.
     */
    constructor(
        owner: ChannelMenu,
        programme: EpgTimelineProgramme?,
        key: Long,
    ) : this(
        kind = 0,
        key = key,
        owner = owner,
        payload = programme,
    )

    /**
     * p1 is cast to the type its kind expects, so a mismatched argument throws ClassCastException;
     * any kind other than 0 or 1 runs the merge body.
     */
    override operator fun invoke(p1: Any?): Any = when (kind) {
        0 -> {
            val channel = p1 as Channel
            val captured = payload as EpgTimelineProgramme?
            // Only use the programme if it airs at the reference time.
            val segment = captured
                ?.takeIf { key in it.startUnix until it.endUnix }

            // Seconds since the epoch, used for the file path and for both time arguments of the
            // recording call.
            val now = System.currentTimeMillis() / 1000

            val owner = owner as ChannelMenu
            val name = owner.playlists.getSettings(channel.playlistId).userAgent
            val url = channel.streamUrl
            val path = "recording_" + now + ".ts"

            // With no programme at key, the title falls back to "Live" and no description is
            // looked up; otherwise the description comes from the cache by programme id and may
            // still be null.
            DisplayHelper.startRecording(
                owner.activity,
                url,
                name,
                path,
                owner.channelKeys.getName(channel.playlistId, channel.streamId, channel.name),
                segment?.title?.let { it } ?: "Live",
                now,
                now,
                ChannelHelper.buildExtraHeaders(owner.activity, channel),
                if (segment != null) {
                    ProgrammeDetailCache.findProgramme(segment.id)?.description?.let { it }
                } else null,
                channel.playlistId,
                channel.streamId,
                0L,
            )
            // The started message is shown through the same call used for errors.
            ChannelMenu.showError(owner, owner.activity.getString(R.string.recording_started))
            Unit
        }
        1 -> {
            val visible = p1 as Boolean
            val act = owner as TvHomeActivity
            val cat = payload as Category

            // The stored flag is the inverse of visible, so showing a category clears it and
            // hiding sets it; the change is saved right after.
            act.playlistSettings.setGroupFlag(key, cat.categoryId, !visible)
            AccountSyncManager.saveAccountChange(act.applicationContext)
            Unit
        }
        else -> {
            val settings = p1 as GroupSettingsManager.GroupSettings
            // Duplicate pairs collapse here; stored pairs keep their order, and new pairs from the
            // payload follow them.
            val pairs = LinkedHashSet<Pair<Long, Int>>()
            pairs.addAll(GroupSettingsStore.getAllChannelRefs(key, settings))
            @Suppress("UNCHECKED_CAST")
            pairs.addAll(payload as Collection<Pair<Long, Int>>)
            val all = pairs.toList()
            // Stream ids that belong to this playlist.
            val streamIds = all.filter { it.first == key }.map { it.second }.distinct()
            // Any stream id added again is dropped from removedStreamIds, so no id ends up both
            // added and removed.
            val streamIdSet = streamIds.toHashSet()
            // Explicit refs are only needed once another playlist is involved
            // or refs were already present.
            val channelRefs = if (all.any { it.first != key } || settings.addedChannelRefs.isNotEmpty()) {
                // With key 5 and pairs (5,10) and (7,3), addedStreamIds is [10] and refs are built
                // for both pairs.
                all.map { (playlistId, streamId) -> IptvSettings.formatKey(streamId, playlistId) }
            } else {
                emptyList()
            }
            // Fields other than these three carry over from the incoming settings.
            settings.copy(
                addedStreamIds = streamIds,
                removedStreamIds = settings.removedStreamIds.filter { it !in streamIdSet },
                addedChannelRefs = channelRefs,
            )
        }
    }
}
