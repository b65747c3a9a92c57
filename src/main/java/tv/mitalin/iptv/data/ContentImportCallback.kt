/*
 * Builds handlers that add each movie or series to a TopTitleCollector under its name. Each entry
 * carries a PlaylistItemCallback and a PlaylistItemJob built from the playlist, label and shared
 * progress.
 */
package tv.mitalin.iptv.data

import callbacks.PlaylistItemCallback
import jobs.PlaylistItemJob
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.SeriesItem
import tv.mitalin.iptv.data.model.VodStream

/**
 * The callback and job take fixed numeric arguments, and those differ between movies and series.
 */
fun TopTitleCollector.movieHandler(playlist: PlaylistEntity, label: String, progress: Lazy<*>): (VodStream) -> Unit =
    { movie ->
        add(movie.name, PlaylistItemCallback(playlist, 26, movie), PlaylistItemJob(movie, playlist, label, progress, 27))
    }

fun TopTitleCollector.seriesHandler(playlist: PlaylistEntity, label: String, progress: Lazy<*>): (SeriesItem) -> Unit =
    { series ->
        add(series.name, PlaylistItemCallback(playlist, 27, series), PlaylistItemJob(series, playlist, label, progress, 28))
    }
