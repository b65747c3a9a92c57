package tv.mitalin.iptv.data

import android.content.Context
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.model.Channel

/**
 * Resolves the per-channel guide-logo override.
 *
 * Channels of a source whose logo priority prefers the guide, and channels without a logo of
 * their own, take the icon from the EPG channel table.
 */
internal object EpgLogoResolver {

    /**
     * A playlist missing from priorities counts as not preferring the guide; a blank own logo
     * always qualifies.
     */
    fun shouldUseGuideLogo(
        priorities: Map<Long, Boolean>,
        channel: Channel
    ): Boolean = priorities[channel.playlistId] == true || channel.logoUrl.isNullOrBlank()

    /**
     * Returns each channel with `guideLogoOverride` set to the EPG logo where
     * [shouldUseGuideLogo] applies, and cleared elsewhere.
     *
     * Returns the input unchanged when no EPG logos were found and no channel carries an override.
     */
    suspend fun resolveGuideLogos(
        context: Context,
        channels: List<Channel>
    ): List<Channel> {
        // Settings are read once per distinct playlist, not once per channel.
        val priorityStore = PlaylistSettingsStore(context)
        // Map of playlistId → true if the source prefers the guide logo.
        val priorities: Map<Long, Boolean> = channels.map { it.playlistId }.toSet().associateWith {
            priorityStore.getSettings(it).logosPriority == 1
        }

        // Blank tvg ids cannot match an EPG row and are dropped; distinct keeps any id from being
        // queried twice.
        val needingLogoLookup = channels
            .filter(UsesGuideFilter(priorities))
            .mapNotNull { it.tvgId }
            .filter { it.isNotBlank() }
            .distinct()
        val logoFor: Map<String?, String?> = if (needingLogoLookup.isEmpty()) {
            emptyMap()
        } else {
            val dao = AppDatabase.getInstance(context).epgDao()
            val logos = buildList {
                // Look the ids up in chunks of 400
                needingLogoLookup.chunked(400).forEach { chunk ->
                    addAll(dao.channelLogos(chunk))
                }
            }
            // If a tvg id appears in several rows, the last row wins.
            logos.associate { it.channelTvgId to it.logoUrl }
        }

        // Nothing to set and nothing to clear, so the same list is returned.
        if (logoFor.isEmpty() && channels.all { it.guideLogoOverride == null }) return channels
        return channels.map { channel ->
            val override = if (shouldUseGuideLogo(priorities, channel)) {
                // Null when no EPG logo was found, which clears any earlier override.
                logoFor[channel.tvgId]
            } else null
            // Unchanged channels keep their instance; only changed ones are copied.
            if (override == channel.guideLogoOverride) channel else channel.copy(guideLogoOverride = override)
        }
    }
}
