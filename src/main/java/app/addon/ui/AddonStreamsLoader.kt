/*
 * Fetches addon metadata on the IO dispatcher and fills the streams screen with it, falling back
 * field by field to values the activity already holds. It binds the rating, details, cast,
 * director and synopsis texts, and looks up episode-specific data for series. It loads a backdrop
 * through Coil, then writes the chosen values back onto the activity, so a later load and the
 * loading overlay read them. On non-TV devices it ends with an extra host callback.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import coil.Coil
import coil.request.ImageRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.addon.AddonLayoutStore
import tv.mitalin.iptv.addon.AddonMetaFormat
import tv.mitalin.iptv.ui.addon.AddonStreamsActivity

internal class AddonStreamsLoader(private val host: AddonStreamsActivity) {

    suspend fun load() {
        val meta = withContext(Dispatchers.IO) { AddonMetaLoader(host).load() }
        // Returns before touching any view if the activity is closing or no metadata came back,
        // leaving earlier values in place.
        if (host.isFinishing || meta == null) return

        val title = meta.name.ifBlank { host.contentName }
        host.textTitle.text = title
        host.loadLogo(meta.logo)

        // Each string prefers fresh metadata and otherwise falls back to a field stored earlier.
        // The pairing is metaGenres for rating, metaYear for details, metaRuntime for cast and
        // metaRating for director, which matches the write-back below.
        val rating = AddonStreamsActivity.formatRating(meta.imdbRating).ifBlank { host.metaGenres.orEmpty() }
        val layoutStore = AddonLayoutStore(host)
        val details = AddonMetaFormat.metaLine(meta.released, meta.year, meta.runtime, meta.genres, layoutStore.showFullReleaseDate).ifBlank { host.metaYear.orEmpty() }
        // castNames ["A", "B"] gives "Cast: A, B". A null or empty list gives a blank string and
        // so the fallback.
        val cast = meta.castNames?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "Cast: $it" }.orEmpty().ifBlank { host.metaRuntime.orEmpty() }
        val director = meta.directorNames?.takeIf { it.isNotEmpty() }?.joinToString(", ")?.let { "Director: $it" }.orEmpty().ifBlank { host.metaRating.orEmpty() }

        var overview: String? = null
        if (host.contentType.equals("series", ignoreCase = true) && host.season > 0 && host.episode > 0) {
            // The episode number comes from episode, then number, then 0. So for season 2 episode
            // 5, a video with season 2, a null episode and number 5 matches.
            val episodeMeta = meta.videos?.firstOrNull { video ->
                (video.season ?: 0) == host.season && (video.episode ?: video.number ?: 0) == host.episode
            }
            if (episodeMeta != null) {
                // The episode title and thumbnail are filled only when the activity has none yet.
                if (host.episodeTitle.isNullOrBlank() && !episodeMeta.displayName.isNullOrBlank()) {
                    host.episodeTitle = episodeMeta.displayName
                }
                if (host.episodeThumbnail.isNullOrBlank() && !episodeMeta.thumbnail.isNullOrBlank()) {
                    host.episodeThumbnail = episodeMeta.thumbnail
                }
                overview = episodeMeta.overview?.takeIf { it.isNotBlank() }
                    ?: episodeMeta.description?.takeIf { it.isNotBlank() }
            }
        }
        // Without episode text, the stored synopsis beats the metadata description. The empty
        // string is the last resort, so overview is non-null from here.
        if (overview.isNullOrBlank()) {
            overview = host.synopsis?.takeIf { it.isNotBlank() }
                ?: meta.description?.takeIf { it.isNotBlank() }
                ?: ""
        }
        AddonMetaFormat.bindMetadataBlock(host.textRating, host.textMeta, host.textCast, host.textDirector, host.textSynopsis, rating, details, cast, director, overview)

        if (host.fallbackTitle.isNullOrBlank() && !meta.poster.isNullOrBlank()) host.fallbackTitle = meta.poster
        // background is the metadata background, else the stored fallback image. backdrop then
        // falls back further to the poster and then fallbackTitle.
        val background = meta.background?.takeIf { it.isNotBlank() }
            ?: host.fallbackImageUrl?.takeIf { it.isNotBlank() }
        val backdrop = background
            ?: meta.poster
            ?: host.fallbackTitle
        // Reload the backdrop only when it differs from the image already shown
        if (!backdrop.isNullOrBlank() && backdrop != (host.fallbackImageUrl ?: host.fallbackTitle)) {
            val dm = host.resources.displayMetrics
            // Sizes are clamped to at least 1 pixel and, in the request, to at most 1920 by 1080.
            // A 3840x2160 display therefore requests 1920x1080.
            val widthPx = dm.widthPixels.coerceAtLeast(1)
            val heightPx = dm.heightPixels.coerceAtLeast(1)
            val targetImage = host.imageBackdrop
            val loader = Coil.imageLoader(targetImage.context)
            val request = ImageRequest.Builder(targetImage.context)
                .data(backdrop)
                .target(targetImage)
                .size(widthPx.coerceAtMost(1920), heightPx.coerceAtMost(1080))
                .allowRgb565(true)
                .crossfade(200)
                .build()
            // enqueue returns at once, and the image is delivered into imageBackdrop
            // asynchronously.
            loader.enqueue(request)
        }
        // This is stored only after the comparison above, so that check sees the previous value.
        if (!background.isNullOrBlank()) host.fallbackImageUrl = background

        // Blank strings are stored as null, so the next load's ifBlank fallbacks treat them as
        // absent.
        host.onMetaLoaded()
        host.titleOverride = title
        host.metaGenres = rating.ifBlank { null }
        host.metaYear = details.ifBlank { null }
        host.metaRuntime = cast.ifBlank { null }
        host.metaRating = director.ifBlank { null }
        host.synopsis = overview.ifBlank { null }
        host.logoUrl = background ?: host.logoUrl
        host.posterLabel = meta.logo?.ifBlank { null } ?: host.posterLabel
        host.extraLabel = meta.imdbId?.ifBlank { null } ?: host.extraLabel
        // tmdbId replaces extraFlags only when it is positive. Null or 0 keeps the old value.
        host.extraFlags = if ((meta.tmdbId ?: 0) > 0) meta.tmdbId ?: 0 else host.extraFlags

        // For series the label gets a suffix such as "  S2E5". The overlay image prefers logoUrl,
        // which now holds the background when there is one.
        if (host.loadingOverlayShown) {
            val label = buildString {
                append(host.titleOverride ?: host.contentName)
                if (host.contentType.equals("series", ignoreCase = true) && host.season > 0 && host.episode > 0) {
                    append("  S")
                    append(host.season)
                    append("E")
                    append(host.episode)
                }
            }
            host.vodLoadingOverlay.setMetadata(
                host.logoUrl ?: host.fallbackImageUrl ?: host.episodeThumbnail ?: host.fallbackTitle,
                host.posterLabel,
                label
            )
        }

        val uiManager = host.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // A device counts as TV when its UI mode is television or it has the leanback or
        // television feature.
        val isTv = uiManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION || host.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) || host.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
        if (!isTv) host.onMetaLoadedNonTv()
    }
}
