/*
 * Handles the buttons on the addon detail screen, picking what to do from an integer action code
 * fixed at construction. Code 0 opens streams, 1 toggles the title in the active profile's
 * library, 2 toggles watched state, and any other code opens a trailer. The listener keeps no
 * state of its own and reads the activity's fields at click time, so it sees whatever the activity
 * has loaded by then.
 */
package app.addon.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Toast
import kotlinx.coroutines.launch
import androidx.lifecycle.lifecycleScope
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.MetaPreview
import tv.mitalin.iptv.addon.toLibraryEntity
import tv.mitalin.iptv.addon.addonContentId
import tv.mitalin.iptv.ui.addon.AddonDetailActivity

internal class AddonDetailClickListener(private val activity: AddonDetailActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> activity.openStreams(false)
            1 -> {
                val detail = activity.detail
                // With no loaded detail, the library entry is built from the launch intent's
                // extras and the activity's fallback images, so a title can be added before its
                // metadata arrives; the name falls back to the content id.
                val entity = detail?.toLibraryEntity() ?: run {
                    val id = activity.contentId
                    val type = activity.contentType
                    val name = activity.intent.getStringExtra("extra_addon_name") ?: activity.contentId
                    MetaPreview(id, type, name, activity.fallbackPoster, activity.fallbackBackground, activity.intent.getStringExtra("extra_addon_logo"), activity.intent.getStringExtra("extra_addon_synopsis"), null, null, null, activity.intent.getStringExtra("extra_addon_rating")).toLibraryEntity()
                }
                val contentId = addonContentId(activity.contentType, activity.contentId)
                // A missing preference and a null value both resolve to the "Default" profile.
                val profile = activity.getSharedPreferences("profile_prefs", Context.MODE_PRIVATE).getString("active_profile", "Default") ?: "Default"
                // toggleLibrary suspends, so it runs in the activity's lifecycle scope and is
                // cancelled if the activity is destroyed.
                activity.lifecycleScope.launch { activity.toggleLibrary(profile, contentId, detail, entity) }
            }
            2 -> activity.toggleWatched()
            else -> {
                val raw = activity.fallbackLogo
                val query = activity.detail?.name ?: activity.contentName
                // fallbackLogo serves as the trailer source: a value starting with "http" is
                // opened as is, any other value is used as a YouTube video id, and null falls back
                // to a search, e.g. name "Heat" searches for "Heat trailer", URL-encoded.
                val url = when {
                    raw != null && raw.startsWith("http") -> raw
                    raw != null -> "https://www.youtube.com/watch?v=$raw"
                    else -> "https://www.youtube.com/results?search_query=${Uri.encode("$query trailer")}"
                }
                // If no app can view the URL, startActivity throws and a short toast is shown
                // instead of crashing.
                try {
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(activity, R.string.addon_trailer_no_app, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
