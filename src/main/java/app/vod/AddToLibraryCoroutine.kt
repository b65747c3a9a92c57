/*
 * Saves a VOD movie to the user's saved lists. It upserts one row into the my-list table and one
 * into the addon library table, both stamped with the same add time in seconds. It then records a
 * library entry when a session exists and notifies account sync for the profile.
 */
package app.vod

import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.db.AddonLibraryEntity
import tv.mitalin.iptv.data.db.AppDatabase
import tv.mitalin.iptv.data.db.MyListEntity
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.VodStream
import tv.mitalin.iptv.ui.vod.VodDetailActivity

internal suspend fun VodDetailActivity.addToLibrary(
    stream: VodStream,
    db: AppDatabase,
    profileId: String,
    playlist: PlaylistEntity
) {
    val addedAt = System.currentTimeMillis()
    // The poster comes from the detail when that value is non-blank, otherwise from the stream,
    // then from the launching intent. Only the detail value is checked for blankness.
    val poster = detail?.posterUrl
        ?.takeIf { it.isNotBlank() }
        ?: stream.posterUrl
        ?: intent.getStringExtra("extra_poster")

    db.myListDao().upsert(
        MyListEntity(
            contentId = "vod_movie_${playlist.id}_${stream.vodId}",
            title = stream.name,
            kind = "vod_movie",
            itemId = stream.vodId,
            playlistId = playlist.id,
            posterUrl = poster,
            addedAtUnix = addedAt / 1000
        )
    )

    val contentId = "${playlist.id}:${stream.vodId}"
    // Runtime is formatted only when positive, so zero or negative seconds leave it null.
    val runtime = if (stream.runtimeSecs > 0) VodDetailActivity.formatRuntime(stream.runtimeSecs) else null

    db.addonLibraryDao().upsert(
        AddonLibraryEntity(
            contentId = contentId,
            type = "vod_movie",
            id = contentId,
            name = stream.name,
            poster = poster,
            background = stream.backdropUrl,
            logo = null,
            description = stream.synopsis,
            year = stream.year?.toString(),
            imdbRating = stream.rating,
            genres = stream.genre,
            cast = stream.cast,
            director = stream.director,
            runtime = runtime,
            addedAtUnix = addedAt / 1000
        )
    )

    session?.let {
        ChannelHelper.recordLibraryEntry(
            context = this,
            session = it,
            contentId = playlist.id,
            syncRemote = false,
            moduleSlug = sessionHolder?.module ?: "vod"
        )
    }
    AccountSyncManager.notifyAdded(this, profileId)
}
