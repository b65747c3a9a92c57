/*
 * Adapts a list of BrowseItem values into a RecyclerView row of cards, with three card layouts
 * chosen by getItemViewType and built in onCreateViewHolder. setItems swaps the list, clamps
 * selectedIndex and dispatches a DiffUtil result, while setStyle changes the display mode and
 * rebinds only the items for which StreamHelper.isTerminalState is true. onBindViewHolder first
 * fixes the card and overlay sizes for the item's kind, then chooses artwork URLs, labels and
 * tints, and finally attaches click, long-press, focus and key listeners. The size fields are set
 * on attach or lazily on bind, and detachCount is shared by scrollByOffset and
 * onDetachedFromRecyclerView so each scroll request carries the count current when it was made.
 */
package app.addon.ui

import android.app.UiModeManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Build
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import app.compat.StreamHelper

import coil.Coil
import coil.request.ImageRequest
import coil.util.CoilUtils

import java.util.Locale

import tv.mitalin.iptv.R
import tv.mitalin.iptv.util.DisplayHelper

/**
 * onClicked and onLongPressed receive the bound item from the card listeners. baseWidth is in dp
 * and scaled by screen density to get the poster size. showTitles is handed to holder.bindLabels,
 * and positionOffset to holder.updateCornerClip, for every card except the see-all card.
 */
class ContentRowAdapter(
    private val onClicked: (BrowseItem) -> Unit,
    private val itemListener: (Any?) -> Any,
    val onExitLeft: () -> Unit,
    val onLongPressed: (BrowseItem) -> Unit,
    var baseWidth: Int,
    var showTitles: Boolean,
    var positionOffset: Int
) : RecyclerView.Adapter<ContinueWatchingViewHolder>() {

    /** Told which card of the row took focus, with its position. */
    var itemCallback: ((BrowseItem, Int) -> Unit)? = null

    /**
     * Written by the focus listener from holder.bindingAdapterPosition and clamped by setItems to
     * the new list's range, with 0 for an empty list.
     */
    @Volatile
    var selectedIndex = 0

    /**
     * Set in onAttachedToRecyclerView and cleared on detach only when the same instance detaches;
     * scrollByOffset does nothing while it is null.
     */
    var recyclerView: RecyclerView? = null

    /**
     * Pixel size of a poster card: width is baseWidth times density and height is 1.5 times that.
     * For example, baseWidth 120 at density 2.0 gives 240 by 360 px.
     */
    var posterWidth = 0
    var posterHeight = 0

    /**
     * Handed to holder.loadImages and to the logo request's allowRgb565.
     */
    var rgb565Enabled = true
    /**
     * A logo is shown only when this is true, the card is locked (see onBindViewHolder) and the
     * item has a non-blank logo URL.
     */
    var showBadge = false
    var showProgress = false
    /**
     * Read only in onAttachedToRecyclerView, so changing it or the spacing values afterwards takes
     * effect only on the next attach.
     */
    var useCustomSpacing = false
    /**
     * Values are in dp. At density 2.0 the defaults give 84, 20 and 100 px of left, top and right
     * padding, and the row's bottom padding is kept.
     */
    var spacingLeft = 42
    var spacingTop = 10
    var spacingRight = 50
    /**
     * When non-null, it tints the focus frame background and the progress bar; when null, both
     * keep their current tint.
     */
    var tintList: ColorStateList? = null
    /**
     * When false, the selection frame is hidden; when true, it gets the gradient built from the
     * three gradient fields.
     */
    var showOverlay = false
    /** Accent color of the focus frame and progress bar (0: none). */
    var spanGap: Int = 0
    /** Up (-1) or down (+1) from a card of this row; true when it left the rows. */
    var focusHandler: ((Int) -> Boolean)? = null
    /** Moves the row selection by the given rows; the flag says the key is held. */
    var lastLayoutKey: ((Int, Boolean) -> Unit)? = null
    var lastUpdateTime: Long = 0L

    // Incremented whenever pending scroll requests must be invalidated
    var detachCount: Int = 0

    /**
     * Replaced only through setItems, which diffs the old list against the new one, so callers
     * must pass a new list rather than mutate this one.
     */
    var items = emptyList<BrowseItem>()
        private set
    /**
     * Third argument of setStyle; when true, holder.loadImages gets true as its last argument for
     * NextUpEpisode items.
     */
    private var progressEnabled = false
    /**
     * Makes a card "locked" unless it is a StreamHelper.isTerminalState item shown in "poster"
     * style. Locked cards use the fixed 240 by 135 dp size and backdrop-first artwork, and they
     * are the only ones that can show a logo.
     */
    var dimNonPoster = false
    /**
     * The code checks for the values "wide" and "poster"; any other value, including this default,
     * takes the plain poster path.
     */
    private var style = "card"
    /**
     * Second argument of setStyle; when true and the style is not "poster", resumable and next-up
     * items put the episode thumbnail first.
     */
    private var preferEpisodeThumbs = true

    /**
     * Passed to OverlayGradientDrawable and joined into the holder's overlayKey, so a change
     * rebuilds the overlay on the next bind.
     */
    var gradientAlpha = 42
    var gradientSpread = 10
    var gradientOffset = 50

    /**
     * Returns how many items lie beyond one screenful. One item is subtracted when any
     * SeeAllCategory is present, however many there are, and an empty list gives -1, which is then
     * clamped to 0. Only the first item decides whether a screen holds 3 or 6 cards. For example,
     * 10 items with a see-all card in "card" style give 9 minus 6, which is 3.
     */
    fun computeVisibleCount(): Int {
        val totalItems = items
        var count = if (totalItems.isEmpty() || totalItems.any { it is SeeAllCategory }) {
            totalItems.size - 1
        } else {
            totalItems.size
        }
        if (count < 0) count = 0
        val activeItem = items.firstOrNull()
        val isCategoryActive = activeItem != null && StreamHelper.isTerminalState(activeItem)
        val itemsPerScreen = if ((dimNonPoster && (!isCategoryActive || style != "poster")) || (isCategoryActive && style == "wide")) 3 else 6
        return (count - itemsPerScreen).coerceAtLeast(0)
    }

    /**
     * Clamps the target into the list. For example, 5 items, start 3 and offset +4 give 7, clamped
     * to 4. It increments detachCount and runs ScrollToItemRunnable at once with the new count.
     */
    fun scrollByOffset(startPosition: Int, offset: Int) {
        val rv = recyclerView ?: return
        val maxPosition = (items.size - 1).coerceAtLeast(0)
        val target = (startPosition + offset).coerceIn(0, maxPosition)
        val currentCount = ++detachCount
        ScrollToItemRunnable(currentCount, this, rv, target, 0).run()
    }

    /**
     * Does nothing unless at least one of the three values changed. After a change it rebinds only
     * the StreamHelper.isTerminalState items, because the other cards do not read these settings
     * in the branches that depend on them.
     */
    fun setStyle(style: String, fetchNextPage: Boolean, useDimmedState: Boolean) {
        if (this.style != style || this.preferEpisodeThumbs != fetchNextPage || this.progressEnabled != useDimmedState) {
            this.style = style
            this.preferEpisodeThumbs = fetchNextPage
            this.progressEnabled = useDimmedState
            items.forEachIndexed { index, item ->
                if (StreamHelper.isTerminalState(item)) {
                    notifyItemChanged(index)
                }
            }
        }
    }

    /**
     * The early return uses list equality, so a new list with equal elements does not trigger a
     * diff. selectedIndex is clamped before the new list is installed; for example, index 7 with 4
     * new items becomes 3. items is assigned before dispatchUpdatesTo, so any rebinds it triggers
     * read the new list.
     */
    fun setItems(newItems: List<BrowseItem>) {
        if (items == newItems) return
        val currentItems = items
        val forceUpdate = selectedIndex.coerceIn(0, (newItems.size - 1).coerceAtLeast(0))

        items = newItems
        selectedIndex = forceUpdate

        val diffResult = DiffUtil.calculateDiff(ListDiffCallback(currentItems, newItems, this, 3))
        diffResult.dispatchUpdatesTo(this)
    }

    override fun getItemCount(): Int = items.size

    /**
     * The returned numbers must match the layout choice in onCreateViewHolder: 2 is the see-all
     * layout, 1 is the wide layout and 0 is the poster layout.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        if (item is SeeAllCategory) return 2
        if (StreamHelper.isTerminalState(item) && style == "wide") return 1
        return 0
    }

    /**
     * Works out the pixel poster size once the row's density is known; custom spacing overrides
     * the row padding at this point only.
     */
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        this.recyclerView = recyclerView
        val density = recyclerView.resources.displayMetrics.density
        this.posterWidth = (baseWidth * density).toInt()
        this.posterHeight = (baseWidth * 1.5f * density).toInt()
        // Custom spacing replaces the row's side and top padding (in dp).
        if (useCustomSpacing) {
            recyclerView.setPadding(
                (spacingLeft * density).toInt(), (spacingTop * density).toInt(),
                (spacingRight * density).toInt(), recyclerView.paddingBottom
            )
        }
    }

    /**
     * Binds in two passes. The first sets the card and overlay layout params for the item's kind,
     * writing them only when they differ. The second sets the artwork, logo, overlay, labels and
     * listeners. "locked" is dimNonPoster, unless the item is a StreamHelper.isTerminalState item
     * in "poster" style.
     */
    override fun onBindViewHolder(holder: ContinueWatchingViewHolder, position: Int) {
        val item = items[position]
        val isContinueWatching = StreamHelper.isTerminalState(item)
        val isWide = isContinueWatching && style == "wide"
        val locked = dimNonPoster && (!isContinueWatching || style != "poster")

        val itemView = holder.itemView
        val density = itemView.resources.displayMetrics.density

        // Fallback for a bind that runs before the size is known, or with a size that came out as
        // zero.
        if (this.posterWidth <= 0 || this.posterHeight <= 0) {
            this.posterWidth = (baseWidth * density).toInt()
            this.posterHeight = (baseWidth * 1.5f * density).toInt()
        }
        val cwStyle = this.style
        var activePosterWidth = this.posterWidth
        var activePosterHeight = this.posterHeight

        val isSeeAll = item is SeeAllCategory
        val box = holder.overlayView

        // The see-all card is 46 dp wide; when locked it is 135 dp tall to match the wide cards,
        // and otherwise it is as tall as a poster. At density 2.0 it is 92 px wide.
        if (isSeeAll) {
            val targetWidth = (46 * density).toInt()
            val targetHeight = if (locked) (135 * density).toInt() else activePosterHeight
            val chevronSize = (44 * density).toInt()

            if (itemView.layoutParams.width != targetWidth || itemView.layoutParams.height != targetHeight) {
                val lp = itemView.layoutParams
                lp.width = targetWidth
                lp.height = targetHeight
                itemView.layoutParams = lp
            }
            // Makes the overlay a 44 dp square to hold the chevron; reassigning layoutParams asks
            // the view to lay itself out again.
            box?.let { overlay ->
                if (overlay.layoutParams?.width != chevronSize || overlay.layoutParams?.height != chevronSize) {
                    val olp = overlay.layoutParams
                    if (olp != null) {
                        olp.width = chevronSize
                        olp.height = chevronSize
                    }
                    overlay.layoutParams = olp
                }
            }
            holder.primaryLabel.visibility = View.GONE
        } else if (item is CollectionFolderItem) {
            // A null tile shape counts as SQUARE. LANDSCAPE uses 240 by 135 dp, POSTER keeps the
            // poster size, and any other value uses a 145 dp square.
            val ts = item.folder.tileShape?.trim()?.uppercase(Locale.ROOT) ?: "SQUARE"
            when (ts) {
                "LANDSCAPE" -> {
                    activePosterWidth = (240 * density).toInt()
                    activePosterHeight = (135 * density).toInt()
                }
                "POSTER" -> Unit
                else -> {
                    activePosterWidth = (145 * density).toInt()
                    activePosterHeight = (145 * density).toInt()
                }
            }

            // The card's width is fixed and its height wraps, so labels below the artwork can add
            // height, while the overlay gets exactly the artwork height.
            if (itemView.layoutParams.width != activePosterWidth || itemView.layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                val lp = itemView.layoutParams
                lp.width = activePosterWidth
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                itemView.layoutParams = lp
            }
            box?.let { overlay ->
                if (overlay.layoutParams?.width != ViewGroup.LayoutParams.MATCH_PARENT || overlay.layoutParams?.height != activePosterHeight) {
                    val olp = overlay.layoutParams
                    if (olp != null) {
                        olp.width = ViewGroup.LayoutParams.MATCH_PARENT
                        olp.height = activePosterHeight
                    }
                    overlay.layoutParams = olp
                }
            }
        } else {
            // Locked cards, and ResumeItem or NextUpEpisode cards in "wide" style, get a fixed 240
            // by 135 dp card with the overlay filling it. All other cards use the poster width
            // with a wrapping height.
            val isResumable = item is ResumeItem || item is NextUpEpisode
            if (!locked && !(isResumable && cwStyle == "wide")) {
                if (itemView.layoutParams.width != activePosterWidth || itemView.layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    val lp = itemView.layoutParams
                    lp.width = activePosterWidth
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    itemView.layoutParams = lp
                }
                box?.let { overlay ->
                    if (overlay.layoutParams?.width != ViewGroup.LayoutParams.MATCH_PARENT || overlay.layoutParams?.height != activePosterHeight) {
                        val olp = overlay.layoutParams
                        if (olp != null) {
                            olp.width = ViewGroup.LayoutParams.MATCH_PARENT
                            olp.height = activePosterHeight
                        }
                        overlay.layoutParams = olp
                    }
                }
            } else {
                val wideWidth = (240 * density).toInt()
                val wideHeight = (135 * density).toInt()
                if (itemView.layoutParams.width != wideWidth || itemView.layoutParams.height != wideHeight) {
                    val lp = itemView.layoutParams
                    lp.width = wideWidth
                    lp.height = wideHeight
                    itemView.layoutParams = lp
                }
                box?.let { overlay ->
                    if (overlay.layoutParams?.width != ViewGroup.LayoutParams.MATCH_PARENT || overlay.layoutParams?.height != ViewGroup.LayoutParams.MATCH_PARENT) {
                        val olp = overlay.layoutParams
                        if (olp != null) {
                            olp.width = ViewGroup.LayoutParams.MATCH_PARENT
                            olp.height = ViewGroup.LayoutParams.MATCH_PARENT
                        }
                        overlay.layoutParams = olp
                    }
                }
            }
        }

        val metadataContainer = holder.titleView
        val durationLabel = holder.durationLabel
        val endTimeLabel = holder.timeLabel
        val selectionFrame = holder.selectionView
        val focusFrame = holder.focusView
        val logoContainer = holder.logoView
        val fallbackTitleLabel = holder.primaryLabel
        val poster = holder.imageView
        val progressBar = holder.progressBar
        val secondaryLabel = holder.secondaryLabel

        // Pending Coil loads are disposed first so a late result cannot replace the chevron. The
        // render effect is cleared on API 31 and above because a recycled view may still carry one
        // from an earlier bind.
        if (isSeeAll) {
            CoilUtils.dispose(poster)
            holder.reset()
            if (Build.VERSION.SDK_INT >= 31) {
                poster.setRenderEffect(null)
            }
            poster.setImageResource(R.drawable.ic_seeall_chevron)
            poster.scaleType = ImageView.ScaleType.FIT_CENTER
            poster.setPadding(0, 0, 0, 0)
            poster.imageTintList = ColorStateList.valueOf(Color.WHITE)

            logoContainer?.setImageDrawable(null)
            logoContainer?.visibility = View.GONE
            selectionFrame.visibility = View.GONE
            metadataContainer?.visibility = View.GONE
            secondaryLabel?.visibility = View.GONE
            progressBar?.visibility = View.GONE
            endTimeLabel?.visibility = View.GONE
            durationLabel?.visibility = View.GONE
            fallbackTitleLabel.text = ""
            fallbackTitleLabel.visibility = View.GONE
            holder.infoView?.visibility = View.GONE

            tintList?.let { tint ->
                focusFrame.background?.setTintList(tint)
            }
            // Uses a fixed 22 in place of positionOffset, and its flags differ from those the
            // other cards pass.
            holder.updateCornerClip(22, false, true)
        } else {
            // Works out the pixel size used to decode artwork. Poster-sized cards use the poster
            // size, or a 145 dp square for square folders; wide, landscape-folder and locked
            // non-folder cards use 240 by 135 dp. At density 2.0 a square folder decodes at 290 by
            // 290 px.
            val isFolder = item is CollectionFolderItem
            val folderShape = (item as? CollectionFolderItem)?.folder?.tileShape?.trim()?.uppercase(Locale.ROOT) ?: "SQUARE"
            val isLandscapeFolder = item is CollectionFolderItem &&
                folderShape == "LANDSCAPE"
            val isSquareFolder = item is CollectionFolderItem &&
                folderShape != "LANDSCAPE" && folderShape != "POSTER"
            val usePosterSize = !isWide && !isLandscapeFolder && (!locked || isFolder)
            val currentPosterWidth = if (usePosterSize) {
                if (isSquareFolder) (145 * density).toInt() else this.posterWidth
            } else {
                (240 * density).toInt()
            }
            val currentPosterHeight = if (usePosterSize) {
                if (isSquareFolder) (145 * density).toInt() else this.posterHeight
            } else {
                (135 * density).toInt()
            }

            // The first matching branch decides the URL order, so the dimNonPoster branch applies
            // only when no episode-thumbnail branch matched before it. Each list is ordered from
            // most to least preferred.
            val previewUrls = when {
                StreamHelper.isTerminalState(item) && cwStyle == "poster" -> listOfNotNull(
                    item.posterUrl,
                    when (item) {
                        is ResumeItem -> item.entity.backgroundUrl
                        is NextUpEpisode -> item.backgroundUrl
                        else -> null
                    }
                )
                item is ResumeItem && cwStyle != "poster" && preferEpisodeThumbs &&
                    !item.entity.episodeThumbnailUrl.isNullOrBlank() -> {
                    val resume = item.entity
                    listOfNotNull(resume.episodeThumbnailUrl, resume.backgroundUrl, item.posterUrl)
                }
                item is NextUpEpisode && cwStyle != "poster" && preferEpisodeThumbs &&
                    !item.episodeThumbnailUrl.isNullOrBlank() -> {
                    listOfNotNull(item.episodeThumbnailUrl, item.backgroundUrl, item.posterUrl)
                }
                dimNonPoster -> listOfNotNull(item.backdropUrl, item.posterUrl)
                item is ResumeItem && cwStyle == "wide" -> {
                    val resume = item.entity
                    listOfNotNull(resume.backgroundUrl, item.posterUrl, resume.episodeThumbnailUrl)
                }
                item is NextUpEpisode && cwStyle == "wide" -> {
                    listOfNotNull(item.backgroundUrl, item.posterUrl, item.episodeThumbnailUrl)
                }
                else -> listOfNotNull(item.posterUrl, item.backdropUrl)
            }

            // Removes blank URLs and keeps only the first copy of any duplicate, so the preferred
            // order survives.
            val resolvedUrls = previewUrls.asSequence()
                .filter { it.isNotBlank() }
                .distinct()
                .toList()

            // A folder with no usable URL gets a drawn tile in place of a loaded image. Each side
            // is at least 120 px, so a 100 by 135 px card draws a 120 by 135 bitmap.
            if (item is CollectionFolderItem && resolvedUrls.isEmpty()) {
                // No artwork available: draw a gradient tile with the folder's emoji or initials
                val folder = item.folder
                CoilUtils.dispose(poster)
                holder.reset()
                if (Build.VERSION.SDK_INT >= 31) {
                    poster.setRenderEffect(null)
                }
                val brokenWidth = if (currentPosterWidth < 120) 120 else currentPosterWidth
                val brokenHeight = if (currentPosterHeight < 120) 120 else currentPosterHeight

                val brokenBitmap = Bitmap.createBitmap(brokenWidth, brokenHeight, Bitmap.Config.ARGB_8888)
                val canvasBackground = Canvas(brokenBitmap)
                val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    shader = LinearGradient(
                        0f, 0f, brokenWidth.toFloat(), brokenHeight.toFloat(),
                        Color.parseColor("#1E293B"),
                        Color.parseColor("#0F172A"),
                        Shader.TileMode.CLAMP
                    )
                }
                canvasBackground.drawRect(0f, 0f, brokenWidth.toFloat(), brokenHeight.toFloat(), bgPaint)

                val emojiStr = folder.coverEmoji?.trim()?.takeIf { it.isNotEmpty() }
                // Uses the trimmed cover emoji when it is non-empty. Otherwise it uses the first
                // two characters of the trimmed title in upper case, and a fixed fallback string
                // when those are blank.
                val text = emojiStr ?: folder.title.trim().take(2).uppercase(Locale.ROOT).let {
                    if (it.isBlank()) "\uD83D\uDCC1" else it
                }

                // Text size is 34% of the smaller side and at least 24 px. For example, a 290 by
                // 290 px tile gives 98.6 px.
                val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textAlign = Paint.Align.CENTER
                    typeface = Typeface.DEFAULT_BOLD
                    val minDimension = Math.min(brokenWidth, brokenHeight)
                    textSize = (minDimension * 0.34f).coerceAtLeast(24f)
                }
                // ascent is negative, so subtracting half of descent plus ascent moves the
                // baseline down far enough to center the glyphs vertically.
                val textY = (brokenHeight / 2f) - ((textPaint.descent() + textPaint.ascent()) / 2f)
                canvasBackground.drawText(text, brokenWidth / 2f, textY, textPaint)

                poster.scaleType = ImageView.ScaleType.CENTER_CROP
                poster.setPadding(0, 0, 0, 0)
                poster.imageTintList = null
                poster.setImageBitmap(brokenBitmap)
            } else {
                // The holder receives the whole ordered URL list and the decode size.
                val targetAnimProgress = progressEnabled && item is NextUpEpisode
                holder.loadImages(resolvedUrls, currentPosterWidth, currentPosterHeight, rgb565Enabled, targetAnimProgress)
            }

            val shouldShowBadge = locked && showBadge
            val wantRgb565 = rgb565Enabled

            if (logoContainer != null) {
                // See-all cards and any other kind have no logo.
                val logoUrl = when (item) {
                    is CatalogItem -> item.preview.logo
                    is ResumeItem -> item.entity.logoUrl
                    is NextUpEpisode -> item.logoUrl
                    is CollectionFolderItem -> item.folder.titleLogoUrl
                    else -> null
                }
                // The logo request is decoded at the card's pixel size with a 150 ms crossfade. In
                // the other branch the image is cleared and hidden, so a recycled view does not
                // keep a previous item's logo.
                if (shouldShowBadge && !logoUrl.isNullOrBlank()) {
                    logoContainer.visibility = View.VISIBLE
                    val imgLoader = Coil.imageLoader(logoContainer.context)
                    val req = ImageRequest.Builder(logoContainer.context).data(logoUrl).target(logoContainer).apply {
                        if (currentPosterWidth > 0 && currentPosterHeight > 0) {
                            size(currentPosterWidth, currentPosterHeight)
                        }
                        allowRgb565(wantRgb565)
                        crossfade(150)
                    }.build()
                    imgLoader.enqueue(req)
                } else {
                    logoContainer.setImageDrawable(null)
                    logoContainer.visibility = View.GONE
                }
            }

            tintList?.let { tint ->
                focusFrame.background?.setTintList(tint)
                progressBar?.progressTintList = tint
            }

            val gradAlpha = gradientAlpha
            val gradSpread = gradientSpread
            val gradOffset = gradientOffset

            // The overlay drawable is rebuilt only when the key, for example "42:10:50" for the
            // defaults, differs from the one cached on the holder, or when the frame has no
            // background.
            if (!showOverlay) {
                selectionFrame.visibility = View.GONE
            } else {
                val overlayKey = "$gradAlpha:$gradSpread:$gradOffset"
                if (holder.overlayKey != overlayKey || selectionFrame.background == null) {
                    holder.overlayKey = overlayKey
                    selectionFrame.background = OverlayGradientDrawable(gradAlpha, gradSpread, gradOffset)
                }
                selectionFrame.visibility = View.VISIBLE
            }

            val currentOffset = positionOffset
            holder.updateCornerClip(currentOffset, isWide, false)

            // A watched item shows a check mark in the metadata view; otherwise the view is
            // emptied and hidden.
            if (item.isWatched) {
                metadataContainer?.text = "✓"
                metadataContainer?.visibility = View.VISIBLE
            } else {
                metadataContainer?.text = ""
                metadataContainer?.visibility = View.GONE
            }

            // The wide layout fills its own labels and hides the duration and secondary labels.
            if (isWide) {
                durationLabel?.visibility = View.GONE
                secondaryLabel?.visibility = View.GONE
                val context = holder.itemView.context
                // "uimode" is the UI mode service name.
                // Either television feature flag also counts as TV.
                val uiModeManager = context.getSystemService("uimode") as? UiModeManager
                val packageManager = context.packageManager

                // The device counts as a TV if the UI mode is television or either feature flag is
                // present; bold titles and end ellipsizing are applied only on other devices.
                val isTelevision = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    packageManager.hasSystemFeature("android.software.leanback") ||
                    packageManager.hasSystemFeature("android.hardware.type.television")

                val episodeTitleLabel = holder.episodeTitleLabel
                if (!isTelevision) {
                    fallbackTitleLabel.typeface = Typeface.DEFAULT_BOLD
                    fallbackTitleLabel.ellipsize = TextUtils.TruncateAt.END
                    episodeTitleLabel?.ellipsize = TextUtils.TruncateAt.END
                }

                val episodeInfoLabel = holder.episodeInfoLabel
                when (item) {
                    is ResumeItem -> {
                        fallbackTitleLabel.text = item.title
                        val subtitle = item.subtitle
                        if (subtitle.isNullOrBlank()) {
                            endTimeLabel?.text = ""
                            endTimeLabel?.visibility = View.GONE
                        } else {
                            endTimeLabel?.text = subtitle
                            endTimeLabel?.visibility = View.VISIBLE
                        }

                        val episodeText = item.episodeLabel
                        if (episodeText.isNullOrBlank()) {
                            episodeInfoLabel?.text = ""
                            episodeInfoLabel?.visibility = View.GONE
                        } else {
                            episodeInfoLabel?.text = episodeText
                            episodeInfoLabel?.visibility = View.VISIBLE
                        }

                        val meta = item.entity
                        val secondaryMetaTitle = meta.episodeTitle

                        // The episode title is shown only when both the episode title and the
                        // episode label are non-blank.
                        if (secondaryMetaTitle.isNullOrBlank() || episodeText.isNullOrBlank()) {
                            episodeTitleLabel?.text = ""
                            episodeTitleLabel?.visibility = View.GONE
                        } else {
                            episodeTitleLabel?.text = secondaryMetaTitle
                            episodeTitleLabel?.visibility = View.VISIBLE
                        }

                        val totalLen = meta.durationMs
                        val curPos = meta.positionMs
                        if (totalLen > 0 && curPos > 0) {
                            // Progress is a whole percent, because curPos is multiplied by 100L
                            // before the division. For example, 1,800,000 ms of 5,400,000 ms gives
                            // 33.
                            val progRatio = ((curPos * 100L) / totalLen).toInt().coerceIn(0, 100)
                            progressBar?.progress = progRatio
                            progressBar?.visibility = View.VISIBLE
                        } else {
                            progressBar?.visibility = View.GONE
                        }
                    }
                    is NextUpEpisode -> {
                        val fullTitle = item.name
                        // substringBefore returns the whole name when the separator is missing.
                        // When the name starts with the separator the result is blank, so the full
                        // name is used.
                        val compoundTitle = fullTitle.substringBefore(" · ")
                        fallbackTitleLabel.text = compoundTitle.takeIf { it.isNotBlank() } ?: fullTitle
                        val epMetricStr = item.getBadgeText()
                        if (epMetricStr.isBlank()) {
                            endTimeLabel?.visibility = View.GONE
                        } else {
                            endTimeLabel?.text = epMetricStr
                            endTimeLabel?.visibility = View.VISIBLE
                        }

                        episodeInfoLabel?.text = item.getEpisodeCode()
                        episodeInfoLabel?.visibility = View.VISIBLE

                        val synopsis = item.episodeTitle
                        if (synopsis.isNullOrBlank()) {
                            episodeTitleLabel?.text = ""
                            episodeTitleLabel?.visibility = View.GONE
                        } else {
                            episodeTitleLabel?.text = synopsis
                            episodeTitleLabel?.visibility = View.VISIBLE
                        }
                        progressBar?.visibility = View.GONE
                    }
                    else -> Unit
                }
            } else {
                // Non-wide cards get their main labels from the holder. The secondary label shows
                // the resume progress text, the next-up badge text, or nothing for other items.
                holder.bindLabels(item, showTitles, style)
                secondaryLabel?.let { label ->
                    when (item) {
                        is ResumeItem -> {
                            val txt = item.progressLabel
                            if (txt.isNullOrBlank()) {
                                label.visibility = View.GONE
                                label.text = ""
                            } else {
                                label.visibility = View.VISIBLE
                                label.text = txt
                            }
                        }
                        is NextUpEpisode -> {
                            label.visibility = View.VISIBLE
                            label.text = item.getBadgeText()
                        }
                        else -> {
                            label.visibility = View.GONE
                            label.text = ""
                        }
                    }
                }
            }
        }

        // The listeners capture the item bound here, and each rebind replaces them.
        itemView.setOnClickListener {
            onClicked(item)
        }

        itemView.setOnLongClickListener {
            onLongPressed(item)
            true
        }

        // Raising z lets the focused card draw above its neighbors. The focused position is stored
        // in selectedIndex and reported to itemCallback.
        itemView.setOnFocusChangeListener { _, hasFocus ->
            focusFrame.visibility = if (hasFocus) View.VISIBLE else View.INVISIBLE
            itemView.z = if (hasFocus) 1f else 0f
            if (hasFocus) {
                selectedIndex = holder.bindingAdapterPosition
                itemCallback?.invoke(item, holder.bindingAdapterPosition)
            }
        }

        // Menu, left/right along the row and up/down between rows; left on the first card leaves
        // the row.
        itemView.setOnKeyListener(ResumeKeyHandler(holder, this, item, 0))
    }

    /**
     * The mapping from view type to layout mirrors getItemViewType. On compact layouts the title
     * logo's top margin becomes 6 dp and the episode title text becomes 12.5 sp with a fixed
     * color.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContinueWatchingViewHolder {
        val layoutRes = when (viewType) {
            1 -> R.layout.item_poster_wide
            2 -> R.layout.item_see_all_category
            else -> R.layout.item_poster
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        DisplayHelper.prepareItemView(view)

        if (DisplayHelper.isCompactLayout(parent.context)) {
            val res = parent.context
            (view.findViewById<View>(R.id.title_logo)?.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                it.topMargin = DisplayHelper.dpToPx(res, 6)
                view.findViewById<View>(R.id.title_logo)?.layoutParams = it
            }
            (view.findViewById<TextView>(R.id.ep_title)?.let {
                it.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 12.5f)
                it.setTextColor(Color.parseColor("#E6FFFFFF"))
            })
        }
        return ContinueWatchingViewHolder(view)
    }

    /**
     * detachCount is incremented before the reference is dropped. The reference is cleared only
     * when the detaching row is the one stored.
     */
    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.detachCount++
        if (this.recyclerView === recyclerView) {
            this.recyclerView = null
        }
        super.onDetachedFromRecyclerView(recyclerView)
    }

    /**
     * Undoes what binding may have left on the view: the focus frame and z, pending Coil loads on
     * the poster and logo, and the FIT_CENTER scale type set for see-all cards.
     */
    override fun onViewRecycled(holder: ContinueWatchingViewHolder) {
        holder.focusView.visibility = View.INVISIBLE
        holder.itemView.z = 0f
        val poster = holder.imageView
        CoilUtils.dispose(poster)
        poster.scaleType = ImageView.ScaleType.CENTER_CROP
        poster.setPadding(0, 0, 0, 0)
        holder.logoView?.let {
            CoilUtils.dispose(it)
        }
        holder.reset()
        super.onViewRecycled(holder)
    }

}
