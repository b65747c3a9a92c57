/*
 * Bundles what is needed to start playback of one series episode into an action that takes no
 * arguments. The first constructor shares a BooleanRef with its caller and takes an explicit kind.
 * The second always builds kind 2 and carries a string that is passed on to stream resolution.
 * Kinds 0 and 1 set the flag and the activity's play-focus state and record the load time before
 * they open the streams.
 */
package app.addon.ui

import java.io.Serializable
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.addon.MetaVideo
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

/**
 * Kinds 0 and 1 open the episode's streams (the flag passed is false or true);
 * any other kind opens the episode with a "Series SxEy - title" label.
 */
class PlayVideoAction : () -> Unit {
    private val kind: Int
    private val payload: Serializable?
    private val activity: AddonDetailActivity
    private val season: Int
    private val episode: Int
    private val video: MetaVideo

    constructor(handled: Ref.BooleanRef, activity: AddonDetailActivity, season: Int, episode: Int, video: MetaVideo, kind: Int) {
        this.kind = kind
        payload = handled
        this.activity = activity
        this.season = season
        this.episode = episode
        this.video = video
    }

    constructor(activity: AddonDetailActivity, video: MetaVideo, s: String?, season: Int, episode: Int) {
        kind = 2
        this.activity = activity
        this.video = video
        payload = s
        this.season = season
        this.episode = episode
    }

    override operator fun invoke() {
        when (kind) {
            0 -> {
                (payload as Ref.BooleanRef).element = true
                activity.playFocusHandled = true
                // Stored in whole seconds since the epoch.
                activity.lastLoadTime = System.currentTimeMillis() / 1000
                activity.lastEpisode = season
                activity.lastSeason = episode
                activity.openEpisodeStreams(video, false)
            }
            1 -> {
                (payload as Ref.BooleanRef).element = true
                activity.playFocusHandled = true
                activity.lastLoadTime = System.currentTimeMillis() / 1000
                activity.lastEpisode = season
                activity.lastSeason = episode
                activity.openEpisodeStreams(video, true)
            }
            else -> {
                val id = video.id
                val name = activity.metaDetail?.name ?: activity.contentName
                // Example: name "Show", season 1, episode 2 and displayName "Pilot" give "Show
                // S1E2 - Pilot", while a blank displayName gives "Show S1E2".
                val suffix = video.displayName.takeUnless { it.isBlank() }?.let { " - $it" } ?: ""
                val title = "$name S${season}E$episode$suffix"
                // The poster falls back from the episode thumbnail to the series poster and then
                // to the activity's fallback poster.
                val poster = video.thumbnail ?: activity.metaDetail?.poster ?: activity.fallbackPoster
                AddonDetailActivity.resolveStream(activity, "series", id, payload as String, title, poster)
            }
        }
    }
}
