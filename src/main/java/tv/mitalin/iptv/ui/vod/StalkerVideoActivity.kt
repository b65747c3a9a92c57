/*
 * Opens Stalker portal movies or series after a parental gate and turns a stored resume reference
 * into a playable stream. onCreate applies the saved theme, reads four intent extras and hands
 * them to ParentalGate with an OpenVodBrowserAction. playStream then runs a chain of checks:
 * resume reference, playlist, category block, item, rating and stream link. It starts the add-on
 * player only when every step succeeds. Each failure shows a Toast or a message screen and
 * returns.
 */
package tv.mitalin.iptv.ui.vod

import android.os.Bundle
import android.widget.Toast
import app.dialog.ParentalGate
import app.ui.AppearanceHelper
import app.kotlin.SupportUtils
import app.kotlin.SyncCoordinator
import app.vod.OpenVodBrowserAction
import app.vod.StalkerStreamResolver
import app.vod.loadEpisode
import app.vod.loadPlaylist
import app.host.HostActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.data.CatalogItem
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.ContentRepository
import tv.mitalin.iptv.data.ParentalControl
import tv.mitalin.iptv.data.PlaybackAuthorisation
import tv.mitalin.iptv.data.PlaybackOriginStore
import tv.mitalin.iptv.data.db.PlaylistEntity

class StalkerVideoActivity : HostActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is applied before super.onCreate.
        AppearanceHelper.applyTheme(this, AppearanceHelper.loadAppearance(this).theme)
        super.onCreate(savedInstanceState)
        // A missing playlist extra reads as 0.
        val playlistId = intent.getLongExtra(EXTRA_PLAYLIST_ID, 0L)
        val series = intent.getBooleanExtra(EXTRA_SERIES, false)
        val resumeKey = intent.getStringExtra(EXTRA_RESUME_KEY)
        val restart = intent.getBooleanExtra(EXTRA_RESTART, false)
        // The gate gets the content type "series" or "vod" to match the series flag.
        ParentalGate.checkAccess(
            this,
            if (series) "series" else "vod",
            OpenVodBrowserAction(this, resumeKey, series, playlistId, restart)
        )
    }

    companion object {
        private const val EXTRA_PLAYLIST_ID = "playlist"
        private const val EXTRA_SERIES = "series"
        private const val EXTRA_RESUME_KEY = "stalker_resume"
        private const val EXTRA_RESTART = "stalker_restart"

        /**
         * Must run in a coroutine. Playlist, episode and stream lookups move to Dispatchers.IO,
         * while the Toasts, message screens and startActivity run on the caller's dispatcher.
         */
        suspend fun playStream(
            context: StalkerVideoActivity,
            value: String?,
            startFromZero: Boolean
        ) {
            val gson = ContentRepository.gson
            // A null value skips the lookup and takes the same Toast path as an unknown reference.
            val reference = value?.let { ChannelHelper.findResumeReference(context, it) }
            if (reference == null) {
                Toast.makeText(context, "Open this title again from its Stalker playlist.", Toast.LENGTH_LONG).show()
                return
            }
            val playlist = withContext(Dispatchers.IO) { loadPlaylist(context, reference) }
            // All four conditions must hold: the playlist exists, has type 3, is active and is
            // allowed by SupportUtils. Otherwise the source-restricted message is shown.
            if (playlist != null && playlist.type == 3 && playlist.isActive && SupportUtils.isPlaylistAllowed(context, playlist.id)) {
                val parentalControl = ParentalControl(context)
                val policy = parentalControl.activePolicy()
                val category = reference.category
                // Checked only when the reference has a category. Two keys are tested, so for
                // playlist 7, category "12" and a series, both "7:12" and "series:7:12" can block
                // it.
                if (category != null && (policy.blocks("${playlist.id}:$category") || policy.blocks("${if (reference.series) "series" else "vod"}:${playlist.id}:$category"))) {
                    SupportUtils.showMessageScreen(context, "This category is restricted for this profile.")
                    return
                }

                // An item already held in the reference is used directly, and the episode is
                // loaded only when it is absent.
                val resolvedItem = reference.targetItem ?: withContext(Dispatchers.IO) { loadEpisode(context, playlist, reference) }
                if (resolvedItem == null) {
                    Toast.makeText(context, "Open this title again from its Stalker playlist.", Toast.LENGTH_LONG).show()
                    return
                }
                // The rating check covers only non-series titles. It uses the item's
                // classification and falls back to the show's.
                if (!reference.series) {
                    val classification = resolvedItem.classification ?: reference.showItem?.classification
                    if (!parentalControl.isRatingAllowed(classification)) {
                        Toast.makeText(context, "Open this title again from its Stalker playlist.", Toast.LENGTH_LONG).show()
                        return
                    }
                }
                // The reference's libraryModule wins, and otherwise the lookup value is "series"
                // or "vod".
                val resumeLookupValue = reference.libraryModule ?: if (reference.series) "series" else "vod"
                val xtreamUrl = withContext(Dispatchers.IO) { StalkerStreamResolver.resolveStalkerStream(context, playlist, resumeLookupValue, resolvedItem) }
                if (xtreamUrl.isNullOrBlank()) {
                    Toast.makeText(context, "Could not renew portal stream link.", Toast.LENGTH_LONG).show()
                } else {
                    // Records where the stream came from, keyed by its URL. categoryId falls back
                    // to the reference's category, then to "*".
                    PlaybackOriginStore(context).saveOrigin(xtreamUrl, PlaybackAuthorisation.Origin(
                        playlist.id, classification = resolvedItem.classification ?: reference.showItem?.classification,
                        categoryId = resolvedItem.category ?: reference.category ?: "*"))
                    ContentRepository.gson
                    // The resume key combines playlist id, show, season and item id. It becomes
                    // part of addonId as "stalker:<playlistId>:<key>".
                    val id = ChannelHelper.buildResumeKey(playlist.id, reference.show, reference.season, resolvedItem.id)

                    val showItem = reference.showItem

                    // Episodes are titled with the show's name. image prefers the item's poster,
                    // while showImage prefers the show's poster.
                    val title = if (showItem != null) showItem.name else resolvedItem.name
                    val image = resolvedItem.posterUrl ?: showItem?.posterUrl
                    val showImage = showItem?.posterUrl ?: resolvedItem.posterUrl

                    val intent = SyncCoordinator.buildAddonPlayerIntentWithDefaults(
                        context,
                        xtreamUrl,
                        value,
                        title,
                        image,
                        showImage,
                        mediaType = if (reference.series) "series" else "movie",
                        addonId = "stalker:${playlist.id}:$id",
                        season = 0, episode = 0,
                    )

                    // Only set when the caller asked to start from zero. When it is absent, the
                    // extra is left off.
                    if (startFromZero) {
                        intent.putExtra("extra_addon_player_start_from_zero", true)
                    }

                    context.startActivity(intent)
                }
            } else {
                SupportUtils.showMessageScreen(context, "This source is restricted for this profile.")
            }
        }
    }
}
