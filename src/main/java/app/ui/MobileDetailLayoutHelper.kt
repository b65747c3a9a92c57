package app.ui

import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ImageRequest
import tv.mitalin.iptv.util.DisplayHelper

/**
 * Phone and tablet arrangement of the detail screens (add-on title, VOD movie and series). The TV
 * layouts are inflated as they are; these helpers only adapt them on touch devices.
 */
object MobileDetailLayoutHelper {

    private fun dp(context: Context, value: Int): Int = DisplayHelper.dpToPx(context, value)

    /**
     * Stacks the info block under the backdrop: the root and info container get the system-bar
     * insets, the lists stop scrolling on their own (the page scrolls) and the synopsis folds to
     * four lines until tapped.
     */
    @JvmStatic
    fun setupMobileDetailLayout(
        activity: Activity,
        rootLayout: ViewGroup?,
        backButton: ViewGroup?,
        infoContainer: LinearLayout?,
        buttonRow: View?,
        scrollView: View?,
        synopsisText: TextView?,
    ) {
        DisplayHelper.applyContentInsets(activity, true)
        rootLayout?.let { DisplayHelper.disableTouchFocusRecursive(it) }
        backButton?.visibility = View.VISIBLE
        infoContainer?.setPadding(dp(activity, 16), dp(activity, 12), dp(activity, 16), dp(activity, 12))
        (buttonRow as? RecyclerView)?.let { setupNonScrollingList(it) }
        (scrollView as? RecyclerView)?.let {
            it.isNestedScrollingEnabled = false
        }
        synopsisText?.let { text ->
            text.maxLines = 4
            text.setOnClickListener { text.maxLines = if (text.maxLines == 4) Int.MAX_VALUE else 4 }
        }
    }

    /**
     * Loads the backdrop, or the poster when there is none, into the hero image; with neither the
     * image is hidden. [key] names the title so a reused view drops a request for another one.
     */
    @JvmStatic
    fun loadHeroImage(context: Context, imageView: ImageView, key: String?, posterUrl: String?, backdropUrl: String?) {
        val url = backdropUrl?.takeIf { it.isNotBlank() } ?: posterUrl?.takeIf { it.isNotBlank() }
        imageView.tag = key
        if (url == null) {
            imageView.setImageDrawable(null)
            imageView.visibility = View.GONE
            return
        }
        imageView.visibility = View.VISIBLE
        val request = ImageRequest.Builder(context).data(url).target(imageView).allowRgb565(true).build()
        Coil.imageLoader(context).enqueue(request)
    }

    /**
     * The logo replaces the text title only when there is a logo and the screen uses a logo
     * header; otherwise the text title shows.
     */
    @JvmStatic
    fun applyLogoVisibility(context: Context, logo: ImageView, title: TextView, hasLogo: Boolean, useLogoHeader: Boolean) {
        if (DisplayHelper.isNotTelevision(context) && hasLogo && useLogoHeader) {
            logo.visibility = View.VISIBLE
            title.visibility = View.GONE
        } else if (!hasLogo) {
            logo.visibility = View.GONE
            title.visibility = View.VISIBLE
        }
    }

    /**
     * Fits the loaded hero image to [width] x [height]: centre-crop fills the frame, otherwise the
     * whole image shows inside it.
     */
    @JvmStatic
    fun scaleHeroImage(view: ImageView, width: Int, height: Int, crop: Boolean) {
        if (width > 0 && height > 0) {
            val params = view.layoutParams
            if (params != null && (params.width != width || params.height != height)) {
                params.width = width
                params.height = height
                view.layoutParams = params
            }
        }
        view.scaleType = if (crop) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
    }

    /** Empty meta, cast and director lines are hidden; on phones they get a smaller text size. */
    @JvmStatic
    fun styleMetaTexts(context: Context, meta: TextView, cast: TextView, director: TextView) {
        val mobile = DisplayHelper.isNotTelevision(context)
        for (view in listOf(meta, cast, director)) {
            view.visibility = if (view.text.isNullOrBlank()) View.GONE else View.VISIBLE
            if (mobile) view.textSize = 13f
        }
    }

    @JvmStatic
    fun scrollListToPosition(recyclerView: RecyclerView, position: Int) {
        if (position < 0) return
        val manager = recyclerView.layoutManager as? LinearLayoutManager ?: return
        recyclerView.post { manager.scrollToPositionWithOffset(position, dp(recyclerView.context, 16)) }
    }

    /** A list inside a scrolling page: it measures all its items and leaves scrolling to the page. */
    @JvmStatic
    fun setupNonScrollingList(recyclerView: RecyclerView) {
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.setHasFixedSize(false)
        recyclerView.overScrollMode = View.OVER_SCROLL_NEVER
    }

    /**
     * Turns the TV episode card into a phone row: thumbnail on the left (120dp wide), the info
     * column beside it. The ids are the info container, title, subtitle, status, rating,
     * overview, duration, air date and thumbnail views of the card.
     */
    @JvmStatic
    fun buildEpisodeCard(root: ViewGroup, infoId: Int, titleId: Int, subtitleId: Int, statusId: Int, ratingId: Int,
                         overviewId: Int, durationId: Int, airDateId: Int, thumbnailId: Int) {
        val context = root.context
        (root as? LinearLayout)?.orientation = LinearLayout.HORIZONTAL
        root.findViewById<View>(thumbnailId)?.let { thumb ->
            thumb.layoutParams = thumb.layoutParams.apply {
                width = dp(context, 120)
                height = dp(context, 68)
            }
        }
        root.findViewById<View>(infoId)?.setPadding(dp(context, 10), 0, 0, 0)
        root.findViewById<TextView>(titleId)?.apply { textSize = 14f; setTypeface(typeface, Typeface.BOLD) }
        root.findViewById<TextView>(overviewId)?.maxLines = 2
        for (id in intArrayOf(subtitleId, statusId, ratingId, durationId, airDateId)) {
            root.findViewById<TextView>(id)?.textSize = 12f
        }
    }

    /**
     * Tablet episode rows: a wider poster (the first id) and larger text for the other views.
     */
    @JvmStatic
    fun applyTabletLayout(root: ViewGroup, posterId: Int, vararg textIds: Int) {
        val context = root.context
        root.findViewById<View>(posterId)?.let { poster ->
            poster.layoutParams = poster.layoutParams.apply { width = dp(context, 200) }
        }
        for (id in textIds) {
            (root.findViewById<View>(id) as? TextView)?.let { it.textSize = it.textSize / context.resources.displayMetrics.scaledDensity * 1.15f }
        }
    }
}
