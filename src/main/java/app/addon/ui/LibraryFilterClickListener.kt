/*
 * Opens a choice dialog on the library screen: kind 0 picks the sort mode and any other value the
 * genre. Each choice is written to the activity, saved through the preferences, and followed by
 * refreshLibrary so the list shows the new setting.
 */
package app.addon.ui

import android.content.SharedPreferences
import android.view.View
import app.ui.DialogHelper
import tv.mitalin.iptv.addon.LibraryQuery
import tv.mitalin.iptv.ui.addon.AddonLibraryActivity

class LibraryFilterClickListener(
    val activity: AddonLibraryActivity,
    val preferences: SharedPreferences,
    val kind: Int,
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (kind) {
            0 -> DialogHelper.showChoiceDialog(activity, "Sort library", LibraryQuery.sortLabels, activity.sortMode, activity.buttonSort) { which ->
                activity.sortMode = which
                AddonLibraryActivity.saveSortMode(preferences, activity.sortMode)
                activity.refreshLibrary()
            }
            else -> {
                val genres = listOf("All genres") + LibraryQuery.genres(activity.entries)
                // A saved genre that no longer appears among the entries falls back to index 0,
                // the "All genres" entry.
                val selected = genres.indexOf(activity.genre).takeIf { it >= 0 } ?: 0
                DialogHelper.showChoiceDialog(activity, "Genre", genres, selected, activity.buttonGenre) { which ->
                    activity.genre = genres[which]
                    AddonLibraryActivity.saveGenre(preferences, activity.genre)
                    activity.refreshLibrary()
                }
            }
        }
    }
}
