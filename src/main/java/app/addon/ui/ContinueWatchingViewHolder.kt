/*
 * Holds the views of one RecyclerView card and binds its poster, corner clipping and labels.
 * updateCornerClip and bindLabels style the card from the item type, the card style and whether
 * the device looks like a TV; loadImages, loadImageAt and reset load the poster through Coil,
 * falling back along a URL list. Each new load increments requestId and later steps compare
 * against it, so a recycled holder drops fallbacks and error handling left from an earlier bind.
 * lastStyleKey and lastLoadKey let repeat calls with unchanged settings return early.
 */
package app.addon.ui

import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.render.BlurEffects
import coil.Coil
import coil.memory.MemoryCache
import coil.request.ImageRequest
import tv.mitalin.iptv.R

class ContinueWatchingViewHolder(
    view: View,
) : RecyclerView.ViewHolder(view) {
    /**
     * Views typed non-null must exist in the layout, as Kotlin checks the value on assignment and
     * throws; the nullable ones are used only through safe calls.
     */
    val imageView: ImageView = view.findViewById(R.id.cw_poster_image)
    val overlayView: View? = view.findViewById(R.id.cw_episode_badge)
    val logoView: ImageView? = view.findViewById(R.id.cw_backdrop_logo)
    val focusView: View = view.findViewById(R.id.cw_focus_overlay)
    val selectionView: View = view.findViewById(R.id.cw_selection_overlay)
    val titleView: TextView? = view.findViewById(R.id.cw_backdrop_title)
    val subtitleView: TextView? = view.findViewById(R.id.cw_backdrop_meta)
    val badgeContainer: View? = view.findViewById(R.id.cw_backdrop_badge)
    val primaryLabel: TextView = view.findViewById(R.id.cw_backdrop_primary)
    val secondaryLabel: TextView? = view.findViewById(R.id.cw_backdrop_secondary)
    val timeLabel: TextView? = view.findViewById(R.id.cw_backdrop_time)
    val durationLabel: TextView? = view.findViewById(R.id.cw_backdrop_duration)
    val progressLabel: TextView? = view.findViewById(R.id.cw_backdrop_progress)
    val progressBar: ProgressBar? = view.findViewById(R.id.cw_backdrop_progress_bar)
    val episodeTitleLabel: TextView? = view.findViewById(R.id.ep_title)
    val episodeInfoLabel: TextView? = view.findViewById(R.id.ep_info)
    val infoView: View? = view.findViewById(R.id.cw_info)
    /** Key of the gradient last drawn on the selection overlay ("alpha:spread:offset"). */
    var overlayKey: String? = null
    /**
     * Set before the request finishes; null after reset or when the URL list is empty.
     */
    var currentUrl: String? = null
    /**
     * Last started load as width:height:allowRgb565:blurred, compared by loadImages to skip a
     * repeat.
     */
    private var lastLoadKey: String? = null
    /**
     * True only after a memory-cache hit or Coil success; cleared by reset, by each new load and
     * by a failure of the last URL.
     */
    internal var imageLoaded: Boolean = false
    internal var width: Int = 0
    internal var height: Int = 0
    internal var blurred: Boolean = false
    /**
     * Load generation: reset and each started load increment it, and a fallback or error callback
     * holding an older value does nothing.
     */
    internal var requestId: Int = 0
    /**
     * Not cleared by reset, so rebinds with the same clip arguments skip restyling.
     */
    private var lastStyleKey: String? = null
    private var pendingLabel: String? = null

    var urls: List<String> = emptyList()
    var allowRgb565: Boolean = true

    /**
     * Pixel radius read by roundOutlineProvider; only the non-watchlist branch of updateCornerClip
     * changes it.
     */
    internal var cornerRadius: Float = 0f
    val clipOutlineProvider = OvalOutlineProvider()

    /**
     * Reads cornerRadius when the view asks for its outline, so a new radius shows only after
     * invalidateOutline.
     */
    val roundOutlineProvider =
        object : android.view.ViewOutlineProvider() {
            override fun getOutline(
                v: View,
                o: android.graphics.Outline,
            ) {
                o.setRoundRect(0, 0, v.width, v.height, cornerRadius)
            }
        }

    /**
     * Sets background and outline clipping on the poster, card and overlay; imageWidth times
     * density is the corner radius, e.g. 12 at density 2 gives 24 px. The same arguments as the
     * previous call return at once.
     */
    fun updateCornerClip(
        imageWidth: Int,
        imageIsCircle: Boolean,
        watchlist: Boolean,
    ) {
        val key = "${imageWidth}:${imageIsCircle}:${watchlist}"
        if (lastStyleKey == key) return
        lastStyleKey = key

        val density = itemView.resources.displayMetrics.density
        val overlay = overlayView
        val image = imageView

        // Watchlist cards drop the poster background and clipping and clip only the overlay;
        // cornerRadius keeps its old value.
        if (watchlist) {
            image.background = null
            image.clipToOutline = false
            itemView.clipToOutline = false
            overlay?.clipToOutline = true
            overlay?.outlineProvider = clipOutlineProvider
        } else {
            // toInt drops the fraction: 13 at density 1.5 gives 19.5, stored as 19f.
            cornerRadius = (imageWidth * density).toInt().toFloat()
            // An existing GradientDrawable is reused with a new radius; otherwise one with a fixed
            // fill color is made.
            val drawable = (image.background as? GradientDrawable) ?: run {
                GradientDrawable().apply {
                    setColor(android.graphics.Color.parseColor("#1A2235"))
                }
            }
            drawable.cornerRadius = cornerRadius
            image.background = drawable
            image.clipToOutline = true
            image.outlineProvider = roundOutlineProvider
            image.invalidateOutline()
            // Circle mode clips the whole card and the overlay to the same rounded rectangle;
            // otherwise only the poster is clipped.
            if (imageIsCircle) {
                itemView.clipToOutline = true
                itemView.outlineProvider = roundOutlineProvider
                itemView.invalidateOutline()
                overlay?.clipToOutline = true
                overlay?.outlineProvider = roundOutlineProvider
                overlay?.invalidateOutline()
            } else {
                itemView.clipToOutline = false
                overlay?.clipToOutline = false
            }
        }
    }

    /**
     * Sets labels and badge visibility by item type. Wide resume and next-up cards and
     * SeeAllCategory items only hide the badge, keeping the labels from the previous bind.
     * Otherwise non-TV devices show a bold show name plus an episode line, and TV shows one
     * combined line.
     */
    fun bindLabels(
        item: BrowseItem?,
        watchlist: Boolean,
        cwStyle: String,
    ) {
        val context = itemView.context
        val uiModeManager = context.getSystemService(android.content.Context.UI_MODE_SERVICE) as? android.app.UiModeManager
        // Any of three checks marks a TV: the UI mode, the leanback feature or the television
        // hardware feature.
        val isTv =
            uiModeManager?.currentModeType == android.content.res.Configuration.UI_MODE_TYPE_TELEVISION ||
                context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                context.packageManager.hasSystemFeature("android.hardware.type.television")
        val wideCardMode = item is ResumeItem && cwStyle == "wide"
        val nextUpWideMode = item is NextUpEpisode && cwStyle == "wide"

        if (wideCardMode || nextUpWideMode) {
            badgeContainer?.visibility = View.GONE
            return
        }

        if (item is SeeAllCategory) {
            badgeContainer?.visibility = View.GONE
            return
        }

        val card = this
        val primary = primaryLabel
        val secondary = secondaryLabel

        // Poster style counts only on TV; elsewhere poster cards use the per-type branches. The
        // text becomes one space and the badge INVISIBLE, so it keeps its layout space.
        val posterMode = (item is ResumeItem || item is NextUpEpisode) && cwStyle == "poster" && isTv
        when {
            posterMode -> {
                card.primaryLabel.minLines = 1
                card.primaryLabel.maxLines = 1
                card.primaryLabel.text = " "
                card.secondaryLabel?.text = ""
                card.secondaryLabel?.visibility = View.GONE
                card.badgeContainer?.visibility = View.INVISIBLE
            }

            else -> {
                if (!isTv) {
                    primary.setTypeface(Typeface.DEFAULT_BOLD)
                }
                when (item) {
                    is ResumeItem -> {
                        primary.minLines = 1
                        primary.maxLines = 1
                        val episodeLabel = item.episodeLabel
                        if (!isTv) {
                            // Text before the first ' · ', or the whole title if that part is
                            // blank or the separator is absent: 'Show · S1E2' gives 'Show'.
                            val showName =
                                item.entity.title.substringBefore(" · ").takeIf { !it.isBlank() } ?: item.entity.title
                            primary.text = showName.takeIf { !it.isBlank() } ?: " "
                            if (episodeLabel != null && !episodeLabel.isBlank()) {
                                val epName = item.entity.episodeTitle
                                // The episode title is added only if not blank, not 'Episode N'
                                // for this number in any letter case, and not the show name: label
                                // 'S1E2' with 'Pilot' gives 'S1E2 · Pilot', with 'Episode 2' for
                                // episode 2 just 'S1E2'.
                                val epSub =
                                    if (epName != null && !epName.isBlank() &&
                                        !epName.equals("Episode ${item.entity.episodeNum}", ignoreCase = true) &&
                                        !epName.equals(showName, ignoreCase = true)
                                    ) {
                                        epName
                                    } else {
                                        null
                                    }
                                secondary?.text = epSub?.let { "$episodeLabel · $it" } ?: episodeLabel
                                secondary?.setTextColor(android.graphics.Color.parseColor("#FF00E5FF"))
                                secondary?.setTypeface(Typeface.DEFAULT_BOLD)
                                secondary?.ellipsize = android.text.TextUtils.TruncateAt.END
                                secondary?.visibility = View.VISIBLE
                            } else {
                                secondary?.text = ""
                                secondary?.visibility = View.GONE
                            }
                            badgeContainer?.visibility = View.VISIBLE
                        } else {
                            // TV uses one line: 'title · label', the title alone, or a single
                            // space when both are blank; the badge shows only for watchlist.
                            primary.text =
                                when {
                                    episodeLabel != null && !episodeLabel.isBlank() ->
                                        "${item.entity.title} · $episodeLabel"
                                    !item.entity.title.isBlank() -> item.entity.title
                                    else -> " "
                                }
                            card.secondaryLabel?.text = ""
                            card.secondaryLabel?.visibility = View.GONE
                            card.badgeContainer?.visibility = if (watchlist) View.VISIBLE else View.INVISIBLE
                        }
                    }

                    is NextUpEpisode -> {
                        card.primaryLabel.minLines = 1
                        card.primaryLabel.maxLines = 1
                        // Same rules as the ResumeItem branch, with name, getEpisodeCode and
                        // episode in place of the entity fields.
                        val episodeCode = item.getEpisodeCode()
                        if (!isTv) {
                            val showName = item.name.substringBefore(" · ").takeIf { !it.isBlank() } ?: item.name
                            card.primaryLabel.text = showName.takeIf { !it.isBlank() } ?: " "
                            if (!episodeCode.isBlank()) {
                                val epName = item.episodeTitle
                                val epSub =
                                    if (epName != null && !epName.isBlank() &&
                                        !epName.equals("Episode ${item.episode}", ignoreCase = true) &&
                                        !epName.equals(showName, ignoreCase = true)
                                    ) {
                                        epName
                                    } else {
                                        null
                                    }
                                card.secondaryLabel?.text = epSub?.let { "$episodeCode · $it" } ?: episodeCode
                                card.secondaryLabel?.setTextColor(android.graphics.Color.parseColor("#FF00E5FF"))
                                card.secondaryLabel?.setTypeface(Typeface.DEFAULT_BOLD)
                                card.secondaryLabel?.ellipsize = android.text.TextUtils.TruncateAt.END
                                card.secondaryLabel?.visibility = View.VISIBLE
                            } else {
                                card.secondaryLabel?.text = ""
                                card.secondaryLabel?.visibility = View.GONE
                            }
                            card.badgeContainer?.visibility = View.VISIBLE
                        } else {
                            card.primaryLabel.text =
                                when {
                                    !episodeCode.isBlank() -> "${item.name} · $episodeCode"
                                    !item.name.isBlank() -> item.name
                                    else -> " "
                                }
                            card.secondaryLabel?.text = ""
                            card.secondaryLabel?.visibility = View.GONE
                            card.badgeContainer?.visibility = if (watchlist) View.VISIBLE else View.INVISIBLE
                        }
                    }

                    is CatalogItem -> {
                        card.primaryLabel.minLines = 1
                        card.primaryLabel.maxLines = 1
                        card.primaryLabel.text = item.preview.name.takeIf { !it.isBlank() } ?: " "
                        card.secondaryLabel?.text = ""
                        card.secondaryLabel?.visibility = View.GONE
                        card.badgeContainer?.visibility = if (watchlist) View.VISIBLE else View.INVISIBLE
                    }

                    is CollectionFolderItem -> {
                        card.primaryLabel.minLines = 1
                        card.primaryLabel.maxLines = 1
                        card.primaryLabel.text = item.folder.title.takeIf { !it.isBlank() } ?: " "
                        card.secondaryLabel?.text = ""
                        card.secondaryLabel?.visibility = View.GONE
                        // The subtitle counts as a description only when hideTitle is true; with
                        // watchlist, a non-blank one hides the badge, and without watchlist the
                        // badge is always gone.
                        val folderDesc = if (item.folder.hideTitle == true) item.subtitle else null
                        val hasFolderDescription = folderDesc != null && !folderDesc.isBlank()
                        if (watchlist) {
                            card.badgeContainer?.visibility = if (hasFolderDescription) View.GONE else View.VISIBLE
                        } else {
                            card.badgeContainer?.visibility = View.GONE
                        }
                    }

                    null -> {
                        card.badgeContainer?.visibility = View.GONE
                    }

                    else -> {
                        card.badgeContainer?.visibility = View.GONE
                    }
                }
            }
        }
    }

    /**
     * Bumps requestId so pending fallbacks stop, and clears load state so the next loadImages
     * always reloads; the drawable and the clip cache stay.
     */
    fun reset() {
        requestId += 1
        urls = emptyList()
        currentUrl = null
        lastLoadKey = null
        imageLoaded = false
    }

    /**
     * Loads the poster from the first of urls and resets scale, padding and tint. Repeating the
     * same size, RGB565 and blur settings while an image from the list is shown returns at once; a
     * changed width restarts from the first URL under a new id. An empty list shows the
     * placeholder.
     */
    fun loadImages(
        urls: List<String>,
        width: Int,
        height: Int,
        allowRgb565: Boolean,
        blurred: Boolean,
    ) {
        val target = imageView

        target.scaleType = ImageView.ScaleType.CENTER_CROP
        target.setPadding(0, 0, 0, 0)
        target.imageTintList = null

        val loadKey = "$width:$height:$allowRgb565:$blurred"
        val primaryUrl = urls.firstOrNull()
        // Skip reloading when the same image is already shown with the same settings.
        val alreadyLoaded = currentUrl in urls && lastLoadKey == loadKey && imageLoaded
        // Needing a drawable makes a cleared view reload even when the keys match.
        if (alreadyLoaded && target.drawable != null) return

        requestId += 1
        this.urls = urls
        this.width = width
        this.height = height
        this.allowRgb565 = allowRgb565
        this.blurred = blurred
        lastLoadKey = loadKey
        imageLoaded = false

        // RenderEffect needs API 31 (S), so older devices show no blur; newer ones set or clear it
        // on every load so a recycled view does not keep the old effect.
        if (blurred && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            target.setRenderEffect(BlurEffects.blurEffect())
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            BlurEffects.clearRenderEffect(target)
        }

        // With no URLs the view is detached from Coil and shows the placeholder, and imageLoaded
        // stays false.
        if (primaryUrl == null) {
            currentUrl = null
            coil.util.CoilUtils.dispose(target)
            target.setImageResource(R.drawable.poster_placeholder)
            return
        }

        loadImageAt(urls, 0, requestId, width, height, allowRgb565)
    }

    /**
     * Tries urls[index]: first Coil's memory cache under a URL, size and RGB565 key, then an
     * enqueued request whose error callback retries with index + 1. Only the last URL gets the
     * placeholder as error image; earlier failures move on to the next URL.
     */
    fun loadImageAt(
        urls: List<String>,
        index: Int,
        currentRequestId: Int,
        width: Int,
        height: Int,
        allowRgb565: Boolean,
    ) {
        // A newer load has started since this one was requested.
        if (currentRequestId != requestId) return

        val nextUrl = urls.getOrNull(index)
        val target = imageView

        if (nextUrl == null) {
            currentUrl = null
            imageLoaded = false
            coil.util.CoilUtils.dispose(target)
            target.setImageResource(R.drawable.poster_placeholder)
            return
        }

        // Set before the image arrives, which is why loadImages also checks imageLoaded.
        currentUrl = nextUrl
        // URL u at 300 by 450 with RGB565 allowed gives 'u|300|450|true', so the same URL at
        // another size misses the cache.
        val memoryKey = "$nextUrl|$width|$height|$allowRgb565"
        val memoryCache = Coil.imageLoader(target.context).memoryCache
        val cachedBitmap = memoryCache?.get(MemoryCache.Key(memoryKey))?.bitmap

        // A hit sets the bitmap directly; dispose first stops any Coil request on the view from
        // overwriting it.
        if (cachedBitmap != null) {
            coil.util.CoilUtils.dispose(target)
            target.setImageBitmap(cachedBitmap)
            imageLoaded = true
            return
        }

        // With three URLs, index 1 has a fallback and index 2 does not.
        val hasFallback = index + 1 < urls.size
        val imageLoader = Coil.imageLoader(target.context)
        val request =
            ImageRequest
                .Builder(target.context)
                .data(nextUrl)
                .target(target)
                .apply {
                    memoryCacheKey(memoryKey)
                    // The disk key is the URL alone, so one download serves every size.
                    diskCacheKey(nextUrl)
                    // Unless both dimensions are positive, Coil chooses the size.
                    if (width > 0 && height > 0) {
                        size(width, height)
                    }
                    allowRgb565(allowRgb565)
                    crossfade(false)
                    placeholder(R.drawable.poster_placeholder)
                    if (!hasFallback) {
                        error(R.drawable.poster_placeholder)
                    }
                    // onError rechecks the id since a newer load may have started meanwhile; a
                    // stale error neither falls back nor changes imageLoaded.
                    listener(
                        onError = { _, _ ->
                            if (currentRequestId != requestId) return@listener
                            if (hasFallback) {
                                // The retry keeps the same id, so every attempt of one load shares
                                // a generation.
                                loadImageAt(
                                    urls,
                                    index + 1,
                                    currentRequestId,
                                    width,
                                    height,
                                    allowRgb565,
                                )
                            } else {
                                imageLoaded = false
                            }
                        },
                        onSuccess = { _, _ ->
                            imageLoaded = true
                        },
                    )
                }.build()
        imageLoader.enqueue(request)
    }
}
