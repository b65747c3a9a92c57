/*
 * Renders AddonStream entries into EpisodeViewHolder rows of a RecyclerView. onCreateViewHolder
 * inflates item_stream, restyles it for non-TV devices and installs focus and key listeners once
 * per holder. onBindViewHolder fills the title, addon name, quality, logo, size and description
 * from the stream, hiding each view whose value is missing or disabled, and rebinds the click and
 * long-click listeners to that stream. The showPoster, showSize and badgePlacement flags are read
 * at bind time, so a change shows only on rows bound after it.
 */
package app.addon.ui

import android.content.Context
import android.content.pm.PackageManager
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import tv.mitalin.iptv.R
import tv.mitalin.iptv.addon.isTorrentOnly

class StreamAdapter(
    val onClick: AddonStreamCallback,
    val onKey: AddonStreamCallback,
    val onFocus: AddonStreamCallback,
    val onLongClick: AddonStreamCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This is a plain property, so assigning a new list does not notify the RecyclerView, and the
     * caller must trigger the refresh.
     */
    var streams: List<tv.mitalin.iptv.addon.AddonStream> = emptyList()
    var showPoster = true
    var showSize = true
    /**
     * Only the exact value "bottom" pins the size badge to the bottom. Any other string places it
     * at the top.
     */
    var badgePlacement = "bottom"

    override fun getItemCount(): Int = streams.size

    /**
     * Returns null for an out-of-range position, such as -1, instead of throwing as the index
     * access in onBindViewHolder would.
     */
    fun getStream(position: Int): tv.mitalin.iptv.addon.AddonStream? = streams.getOrNull(position)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates EpisodeViewHolder, whatever
        // the view type.
        val row = holder as app.addon.ui.EpisodeViewHolder
        val stream = streams[position]
        val logoEnabled = showPoster
        val sizeEnabled = showSize
        val placement = badgePlacement
        val click = onClick

        var display = stream.headline
        // Torrent-only streams get a suffix. With an active badge "AB", the title "Movie 1080p"
        // becomes "Movie 1080p  •  [AB]", and with no badge it ends in "requires debrid".
        if (stream.isTorrentOnly) {
            val badge = tv.mitalin.iptv.addon.DebridStore(row.itemView.context).activeBadgeTag()
            display = if (badge != null) "$display  •  [$badge]"
                      else "$display  •  requires debrid"
        }
        row.titleView.setText(display)

        val addon = stream.addonName?.trim()
        // A null or whitespace-only addon name becomes "", which also hides durationView below.
        val addonText = if (addon.isNullOrEmpty()) "" else addon
        row.durationView.also {
            it.setText(addonText)
            it.setVisibility(if (addonText.isNotEmpty()) View.VISIBLE else View.GONE)
        }

        // The quality badge is shown in subtitleView, and a null or blank value hides it.
        val quality = stream.qualityBadge
        row.subtitleView.also {
            it.setText(quality)
            it.setVisibility(if (!quality.isNullOrBlank()) View.VISIBLE else View.GONE)
        }

        // A blank logo URL counts as no logo, so the thumbnail is hidden instead of being
        // requested.
        val logoUrl = stream.addonLogo.takeIf { !it.isNullOrBlank() }
        row.thumbView.also {
            if (logoEnabled && logoUrl != null) {
                // Coil loads the image asynchronously into the ImageView target, so the thumbnail
                // is made visible before the image arrives.
                coil.Coil.imageLoader(it.context).enqueue(
                    coil.request.ImageRequest.Builder(it.context).data(logoUrl).target(it).build()
                )
                it.setVisibility(View.VISIBLE)
            } else {
                it.setVisibility(View.GONE)
            }
        }

        var size = stream.fileSizeLabel
        row.badgeView.also {
            if (sizeEnabled && size != null) {
                val context = row.itemView.context
                val uimode = context.getSystemService(Context.UI_MODE_SERVICE) as? android.app.UiModeManager
                val tvHardware = context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                                 context.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                // The "SIZE  " prefix is added only when neither the UI mode nor the device
                // features indicate a TV, so "1.4 GB" reads "SIZE  1.4 GB" on a phone and "1.4 GB"
                // on a TV.
                if (uimode?.getCurrentModeType() != android.content.res.Configuration.UI_MODE_TYPE_TELEVISION && !tvHardware) size = "SIZE  " + size
                it.setText(size)
                it.setVisibility(View.VISIBLE)
                val lp = it.getLayoutParams()
                // The placement gravity applies only when the badge sits in a FrameLayout.
                // Otherwise its layout is left untouched.
                if (lp is FrameLayout.LayoutParams) {
                    lp.gravity = if (placement == "bottom") Gravity.START or Gravity.BOTTOM else Gravity.START or Gravity.TOP
                    it.setLayoutParams(lp)
                }
            } else {
                it.setVisibility(View.GONE)
            }
        }

        val overview = stream.displayDescription
        row.detailView.also {
            if (overview != null && !overview.isBlank()) {
                it.setVisibility(View.VISIBLE)
                it.setText(overview)
            } else {
                it.setVisibility(View.GONE)
            }
        }

        // Both listeners are replaced on every bind, so a recycled row always acts on the stream
        // currently bound to it.
        row.itemView.setOnClickListener(app.cast.ClickHandler(click, 11, stream))
        row.itemView.setOnLongClickListener(ItemLongClickListener(onLongClick, 3, stream))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_stream, parent, false)
        tv.mitalin.iptv.util.DisplayHelper.disableTouchFocusRecursive(view)
        val ctx = parent.context
        // On non-TV devices the row gets zero side margins, a 10 dp bottom margin and 14 dp by 12
        // dp padding.
        if (tv.mitalin.iptv.util.DisplayHelper.isNotTelevision(ctx)) {
            // Compact row spacing on non-TV devices.
            view.layoutParams = androidx.recyclerview.widget.RecyclerView.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = 0
                marginEnd = 0
                bottomMargin = tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 10)
            }
            val h = tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 14)
            val v = tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 12)
            view.setPadding(h, v, h, v)
            // Move the subtitle into the headline's LinearLayout, styled as a small chip below it.
            val subtitle = view.findViewById<android.widget.TextView>(R.id.episodeSubtitle)
            val headline = view.findViewById<android.widget.TextView>(R.id.episodeTitle)
            val headlineParent = headline?.parent as? android.widget.LinearLayout
            // The parent check keeps the subtitle from being removed and re-added when it is
            // already in the headline's LinearLayout. The null checks skip the move if either view
            // is missing.
            if (subtitle != null && headlineParent != null && subtitle.parent !== headlineParent) {
                (subtitle.parent as? android.view.ViewGroup)?.removeView(subtitle)
                subtitle.background = app.ui.LayoutFactory.newGradientDrawable(android.graphics.Color.TRANSPARENT).apply {
                    cornerRadius = tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 6).toFloat()
                    setColor(0x1FFFFFFF)
                    setStroke(tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 1), 0x33FFFFFF)
                }
                subtitle.setPadding(
                    tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 8),
                    tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 3),
                    tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 8),
                    tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 3)
                )
                // toInt() is needed because 0xE6FFFFFF exceeds Int.MAX_VALUE, so Kotlin types the
                // literal as Long.
                subtitle.setTextColor(0xE6FFFFFF.toInt())
                headlineParent.addView(subtitle, android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { topMargin = tv.mitalin.iptv.util.DisplayHelper.dpToPx(ctx, 8) })
            }
            // Only non-TV rows lift the headline to four lines. TV rows keep the line limit from
            // the layout.
            headline?.maxLines = 4
        }
        val genericHolder = app.addon.ui.EpisodeViewHolder(view)
        // The focus and key listeners are created once per holder and keep the adapter and holder,
        // unlike the per-stream click listeners set in onBindViewHolder.
        view.setOnFocusChangeListener(app.remote.FocusChangeDispatcher(this, 2, genericHolder))
        view.setOnKeyListener(RemoteKeyListener(this, 4, genericHolder))
        return genericHolder
    }
}
