/*
 * Builds and binds the rows of the guide's two lists with one adapter class. When its recyclerView
 * is guide.channelList it shows channel rows with logo, number, current programme and progress;
 * otherwise it shows programme rows with start time, title and catch-up or live markers. In both
 * lists an item flagged header becomes a plain label that cannot take focus. Views are built in
 * code, and the holder's slots for views a row type lacks are null, so binding reaches them
 * through safe calls. submitList replaces the data and bumps the generation counter,
 * selectPosition scrolls and then posts a deferred focus task tagged with a new generation value,
 * and rebindVisibleRows reruns the bind logic on attached rows to refresh colours, icons and
 * progress that depend on the time.
 */
package app.epg2

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.FocusDispatcher
import app.addon.ui.ResumeKeyHandler
import app.cast.ClickHandler
import app.ui.LayoutFactory
import coil.Coil
import coil.request.ImageRequest
import coil.size.Scale
import java.text.SimpleDateFormat
import java.util.Locale
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.db.EpgTimelineProgramme

/**
 * The header flag is checked before the list kind, so a header item renders as a label in either
 * list.
 */
private const val VIEW_TYPE_PROGRAMME = 0
private const val VIEW_TYPE_CHANNEL = 1
private const val VIEW_TYPE_HEADER = 2
/**
 * Max of the channel-row progress bar. The per-mille value computed in bindChannelRow also uses
 * the literal 1000, so the two must stay equal for a finished programme to fill the bar.
 */
private const val PROGRAMME_PROGRESS_MAX = 1000

/**
 * Every view-type and bind call decides the row kind by comparing recyclerView with
 * guide.channelList, so channel and programme rows never mix within one instance.
 */
class ChannelListAdapter(
    val guide: EpgGuideDialog,
    val recyclerView: RecyclerView,
    val onItemClick: (Int, GuideListItem) -> Any?,
    val onItemFocus: (Int, GuideListItem) -> Any?,
    val onScrollEnd: () -> Any?
) : RecyclerView.Adapter<ProgrammeViewHolder>() {

    var items: List<GuideListItem> = emptyList()
    /**
     * Incremented by submitList and by each selectPosition. selectPosition hands the new value to
     * its deferred focus task as a nonce, so a nonce taken before a later submit or selection no
     * longer equals this field.
     */
    var generation: Int = 0
    /**
     * Adapter position chosen by selectPosition, or -1 when none is chosen. submitList resets it
     * because positions in a new list are unrelated to the old ones.
     */
    var focusedPosition: Int = -1

    override fun getItemViewType(position: Int): Int {
        return when {
            items[position].header -> VIEW_TYPE_HEADER
            recyclerView == guide.channelList -> VIEW_TYPE_CHANNEL
            else -> VIEW_TYPE_PROGRAMME
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProgrammeViewHolder {
        if (viewType == VIEW_TYPE_HEADER) {
            // Headers cannot take focus, so D-pad navigation passes over them. selectPosition also
            // rejects header positions.
            val headerView = TextView(guide.activity).apply {
                textSize = 14f
                setTextColor(Color.parseColor("#38BDF8"))
                setTypeface(null, Typeface.BOLD)
                gravity = Gravity.CENTER_VERTICAL
                setPadding(guide.dpToPx(14), guide.dpToPx(6), guide.dpToPx(14), guide.dpToPx(4))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                isFocusable = false
                isFocusableInTouchMode = false
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    guide.dpToPx(36)
                )
            }
            // The header TextView fills both the root and the title slots, so the header branch of
            // onBindViewHolder can set its text through titleView. All other slots are null.
            return ProgrammeViewHolder(
                headerView,
                headerView,
                null, null, null, null, null, null, null, null, 0
            )
        }
        // Channel row: a 48x36 dp logo, then a weighted column holding the number, the ellipsized
        // title, and the catch-up and playing icons, with the programme line and a 2 dp progress
        // bar below them.
        if (viewType == VIEW_TYPE_CHANNEL) {
            val activityContext = guide.activity
            val catchupView = ImageView(activityContext).apply {
                setImageResource(R.drawable.ic_catchup_archive)
                contentDescription = "Catch-up available"
            }
            val favoriteView = ImageView(activityContext).apply {
                setImageResource(R.drawable.ic_favorites_24)
                imageTintList = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
                contentDescription = "Playing channel"
            }
            val titleView = TextView(activityContext).apply {
                textSize = 14.5f
                setTextColor(Color.WHITE)
                setTypeface(null, Typeface.BOLD)
                maxLines = 1
            }
            val logoView = ImageView(activityContext).apply {
                scaleType = ImageView.ScaleType.FIT_CENTER
                importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            val numberView = TextView(activityContext).apply {
                textSize = 14f
                setTextColor(Color.parseColor("#CBD5E1"))
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, guide.dpToPx(6), 0)
            }
            val descriptionView = TextView(activityContext).apply {
                textSize = 13f
                setTextColor(Color.parseColor("#38BDF8"))
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
                setPadding(0, guide.dpToPx(1), 0, 0)
            }
            val progressView = ProgressBar(activityContext, null, android.R.attr.progressBarStyleHorizontal).apply {
                max = PROGRAMME_PROGRESS_MAX
                progressTintList = ColorStateList.valueOf(Color.parseColor("#E2E8F0"))
                progressBackgroundTintList = ColorStateList.valueOf(Color.parseColor("#38FFFFFF"))
            }
            return ProgrammeViewHolder(
                LinearLayout(activityContext).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    setPadding(guide.dpToPx(12), guide.dpToPx(6), guide.dpToPx(12), guide.dpToPx(6))
                    isFocusable = true
                    // Touch-mode focus is enabled only on devices that look like a TV. On a phone,
                    // a tap then fires the click at once instead of first taking focus.
                    isFocusableInTouchMode = isLikelyTvDevice(activityContext)
                    layoutParams = RecyclerView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT,
                        guide.dpToPx(64)
                    )
                    setBackgroundResource(R.drawable.focus_clickable_bg)
                    addView(logoView, LinearLayout.LayoutParams(guide.dpToPx(48), guide.dpToPx(36)).apply {
                        marginEnd = guide.dpToPx(12)
                    })
                    addView(LayoutFactory.createLinearLayout(activityContext, LinearLayout.VERTICAL, Gravity.CENTER_VERTICAL).apply {
                        addView(LayoutFactory.createLinearLayout(activityContext, LinearLayout.HORIZONTAL, Gravity.CENTER_VERTICAL).apply {
                            addView(numberView, LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT
                            ))
                            addView(titleView, LayoutFactory.textLayoutParams(titleView, TextUtils.TruncateAt.END, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                            addView(catchupView, LinearLayout.LayoutParams(guide.dpToPx(15), guide.dpToPx(15)).apply { marginStart = guide.dpToPx(6) })
                            addView(favoriteView, LinearLayout.LayoutParams(guide.dpToPx(16), guide.dpToPx(16)).apply {
                                marginStart = guide.dpToPx(4)
                            })
                        }, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ))
                        addView(descriptionView, LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT
                        ))
                        addView(progressView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, guide.dpToPx(2)).apply {
                            topMargin = guide.dpToPx(4)
                        })
                    }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f))
                },
                titleView,
                logoView,
                numberView,
                descriptionView,
                progressView,
                favoriteView,
                catchupView,
                null, null, 0
            )
        }
        // Programme row: a fixed 72 dp start-time column and a weighted title, followed by the
        // playing icon, the LIVE badge and the catch-up icon. These start hidden, and
        // bindProgrammeRow shows them.
        val activityContext2 = guide.activity
        val startTimeView = TextView(activityContext2).apply {
            textSize = 13.5f
            setTextColor(Color.parseColor("#CBD5E1"))
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            maxLines = 1
        }
        val titleView = TextView(activityContext2).apply {
            textSize = 14.5f
            setTextColor(Color.WHITE)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            maxLines = 1
        }
        val favoriteView = ImageView(activityContext2).apply {
            setImageResource(R.drawable.ic_favorites_24)
            imageTintList = ColorStateList.valueOf(Color.parseColor("#38BDF8"))
            visibility = View.GONE
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        val liveBadge = TextView(activityContext2).apply {
            text = "LIVE"
            textSize = 10f
            setTypeface(null, Typeface.BOLD)
            setTextColor(Color.parseColor("#E2E8F0"))
        }.also { view2 ->
            val badgeDrawable = LayoutFactory.createBadgeDrawable(view2, guide.dpToPx(5), guide.dpToPx(1), guide.dpToPx(5), guide.dpToPx(1))
            // The badge is an outlined rounded rectangle with a transparent fill, so only the
            // border and the text show.
            badgeDrawable.cornerRadius = guide.dpToPx(3).toFloat()
            badgeDrawable.setStroke(guide.dpToPx(1), Color.parseColor("#B3E2E8F0"))
            badgeDrawable.setColor(Color.TRANSPARENT)
            view2.background = badgeDrawable
            view2.visibility = View.GONE
        }
        val catchupView = ImageView(activityContext2).apply {
            setImageResource(R.drawable.ic_catchup_archive)
            visibility = View.GONE
            contentDescription = "Catch-up available"
        }
        // The start-time view and the LIVE badge fill the last two view slots. The logo, number,
        // description and progress slots stay null for this row type.
        return ProgrammeViewHolder(
            LinearLayout(activityContext2).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(guide.dpToPx(14), guide.dpToPx(4), guide.dpToPx(14), guide.dpToPx(4))
                isFocusable = true
                isFocusableInTouchMode = isLikelyTvDevice(activityContext2)
                layoutParams = RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    guide.dpToPx(42)
                )
                setBackgroundResource(R.drawable.focus_clickable_bg)
                addView(startTimeView, LinearLayout.LayoutParams(guide.dpToPx(72), LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(titleView, LayoutFactory.textLayoutParams(titleView, TextUtils.TruncateAt.END, 0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(favoriteView, LinearLayout.LayoutParams(guide.dpToPx(16), guide.dpToPx(16)).apply {
                    marginStart = guide.dpToPx(6)
                })
                addView(liveBadge, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { marginStart = guide.dpToPx(4) })
                addView(catchupView, LinearLayout.LayoutParams(guide.dpToPx(15), guide.dpToPx(15)).apply {
                    marginStart = guide.dpToPx(6)
                })
            },
            titleView,
            null, null, null, null,
            favoriteView,
            catchupView,
            startTimeView,
            liveBadge,
            0
        )
    }

    override fun onBindViewHolder(holder: ProgrammeViewHolder, position: Int) {
        val item = items[position]
        val titleView = holder.titleView
        val text = item.text
        // Headers get only their text and return before any listener is attached.
        if (item.header) {
            titleView.text = text
            return
        }
        if (recyclerView == guide.channelList) {
            bindChannelRow(holder, position)
        } else {
            item.programme?.let {
                bindProgrammeRow(holder, it)
            } ?: run {
                // A programme-list item with no programme is shown as a muted message of up to two
                // lines, with every marker hidden.
                holder.nowLabel?.visibility = View.GONE
                holder.favoriteIcon?.visibility = View.GONE
                holder.durationView?.visibility = View.GONE
                holder.catchupIcon?.visibility = View.GONE
                titleView.text = text
                // bindProgrammeRow sets maxLines back to 1, so a recycled holder does not keep
                // this two-line setting.
                titleView.maxLines = 2
                titleView.setTextColor(Color.parseColor("#CBD5E1"))
            }
        }
        // Click, focus and key listeners are set again on every bind, replacing those left from
        // the holder's previous item.
        holder.rootView.setOnClickListener(ClickHandler(holder, 14, this))
        holder.rootView.setOnFocusChangeListener(FocusDispatcher(this, guide, holder, 3))
        holder.rootView.setOnKeyListener(ResumeKeyHandler(holder, this, guide, 1))
    }

    /**
     * The position indexes guide.channels directly, so the channel list's items must line up
     * one-to-one with that list. A position past its end leaves the row as it was.
     */
    fun bindChannelRow(holder: ProgrammeViewHolder, position: Int) {
        val channel = guide.channels.getOrNull(position) ?: return
        val isCurrentChannel = position == guide.selectedChannelIndex
        // The selected background marks the current channel only while the row has no focus, so
        // the focus and selection styles do not stack.
        holder.rootView.isSelected = isCurrentChannel && !holder.rootView.hasFocus()
        val channelName = guide.channelFormatter.getName(channel.playlistId, channel.streamId, channel.name)
        val logoUrl = ChannelHelper.logoUrl(guide.activity, channel)
        val titleView = holder.titleView
        val channelNumber = holder.timeView
        titleView.text = channelName
        // Numbers are 1-based display positions: position 0 shows "1".
        channelNumber?.text = (position + 1).toString()
        val currentLogoUrl = holder.pendingTvgId
        // The holder's isSelected flag records that a logo request was already enqueued, and
        // pendingTvgId holds the URL it was for. A new request is made only the first time or when
        // the URL changes, so rebinding the same channel does not reload its logo.
        if (!holder.isSelected || currentLogoUrl != logoUrl) {
            holder.isSelected = true
            holder.pendingTvgId = logoUrl
            holder.logoView?.let { logoView ->
                Coil.imageLoader(logoView.context).enqueue(
                    ImageRequest.Builder(logoView.context).data(logoUrl).target(logoView).size(guide.dpToPx(48), guide.dpToPx(36)).scale(Scale.FIT).crossfade(false).error(R.drawable.ic_tv_placeholder).build()
                )
            }
        }
        // The playing icon appears only on the channel whose (playlistId, streamId) pair equals
        // guide.selectedKey.
        holder.favoriteIcon?.visibility = if (Pair(channel.playlistId, channel.streamId) == guide.selectedKey) View.VISIBLE else View.GONE
        holder.catchupIcon?.visibility = if (channel.tvArchive == 1) View.VISIBLE else View.GONE
        val programme = guide.programmeCache[Pair(channel.playlistId, channel.streamId)]
        val isFocused = holder.rootView.hasFocus()
        // With no cached programme, the line reads "No programme data" when channelFilter allows
        // the channel's category, and "PIN protected" otherwise.
        holder.descriptionView?.text = programme?.title
            ?: if (guide.channelFilter.isAllowed(channel.categoryId)) "No programme data" else "PIN protected"
        // Missing data is grey. The programme title turns white while the row has focus and is
        // blue otherwise.
        holder.descriptionView?.setTextColor(
            when {
                programme == null -> Color.parseColor("#64748B")
                isFocused -> Color.WHITE
                else -> Color.parseColor("#38BDF8")
            }
        )
        // INVISIBLE rather than GONE keeps the bar's 2 dp of space, so rows with and without
        // programme data have the same layout.
        holder.progressBar?.visibility = if (programme != null) View.VISIBLE else View.INVISIBLE
        // Progress of the current programme in per-mille of its duration
        holder.progressBar?.progress = programme?.let {
            // Example: start 1000, end 4600, now 1900 gives elapsed 900, and 1000*900/3600 = 250
            // per mille. Any now at or past 4600 is capped at 1000.
            val secondsElapsed = System.currentTimeMillis() / 1000L - it.startUnix
            // A programme that has not started yet counts as 0 elapsed, so the bar is empty
            // instead of negative.
            val remainingSeconds = if (secondsElapsed < 0L) 0L else secondsElapsed
            val durationSeconds = it.endUnix - it.startUnix
            // A zero or negative duration is treated as 1 second, which avoids division by zero;
            // such a programme reads as full once it has started.
            val duration = if (durationSeconds < 1L) 1L else durationSeconds
            (1000L * remainingSeconds / duration).coerceAtMost(1000L).toInt()
        } ?: 0
    }

    /**
     * Colours, weight and markers depend on the time and on focus when the row is bound, so they
     * only change when the row is bound again, for example by rebindVisibleRows.
     */
    fun bindProgrammeRow(holder: ProgrammeViewHolder, programme: EpgTimelineProgramme) {
        val now = System.currentTimeMillis() / 1000L
        // The end is exclusive: with start 1000 and end 4600, now 4599 is airing and now 4600 is
        // past.
        val isCurrentlyAiring = now >= programme.startUnix && now < programme.endUnix
        // Catch-up uses the channel at guide.selectedChannelIndex; if that index is out of range
        // the channel is null and catch-up is off. Window example: a tvArchiveDuration of 45 is
        // clamped to 30, so the start must be no earlier than now − 2,592,000 s, while a duration
        // of 0 still allows 86,400 s.
        val channel = guide.channels.getOrNull(guide.selectedChannelIndex)
        // A past programme can be replayed if it lies within the channel's archive window (1..30 days)
        val canCatchUp = !isCurrentlyAiring && programme.endUnix <= now && channel != null &&
                channel.tvArchive == 1 && programme.endUnix > programme.startUnix && programme.startUnix < now &&
                programme.startUnix >= now - channel.tvArchiveDuration.coerceIn(1, 30) * 86400L
        // "hh:mm a" is a 12-hour clock with an AM/PM marker that depends on the locale. startUnix
        // is in seconds and is scaled to milliseconds for format.
        val startTimeText = SimpleDateFormat("hh:mm a", Locale.getDefault()).format(programme.startUnix * 1000L)
        val isFocused = holder.rootView.hasFocus()
        val nowLabel = holder.nowLabel
        nowLabel?.visibility = View.VISIBLE
        nowLabel?.text = startTimeText
        holder.titleView.maxLines = 1
        holder.titleView.text = programme.title
        nowLabel?.setTextColor(
            when {
                isFocused -> Color.WHITE
                isCurrentlyAiring -> Color.parseColor("#38BDF8")
                else -> Color.parseColor("#CBD5E1")
            }
        )
        holder.titleView.setTextColor(
            when {
                isFocused -> Color.WHITE
                isCurrentlyAiring -> Color.parseColor("#38BDF8")
                // Checked after focus and airing: past programmes outside the catch-up window are
                // greyed, while past ones that can be replayed keep the normal light colour.
                programme.endUnix <= now && !canCatchUp -> Color.parseColor("#94A3B8")
                else -> Color.parseColor("#F8FAFC")
            }
        )
        // The start time and the title share one weight: bold when the programme is airing or the
        // row has focus.
        val style = if (isCurrentlyAiring || isFocused) Typeface.BOLD else Typeface.NORMAL
        holder.titleView.setTypeface(null, style)
        nowLabel?.setTypeface(null, style)
        // The playing icon and durationView appear only in PROGRAMMES mode, and only for the
        // programme airing now.
        holder.favoriteIcon?.visibility = if (guide.mode == GuideMode.PROGRAMMES && isCurrentlyAiring) View.VISIBLE else View.GONE
        holder.durationView?.visibility = if (guide.mode == GuideMode.PROGRAMMES && isCurrentlyAiring) View.VISIBLE else View.GONE
        holder.catchupIcon?.visibility = if (!canCatchUp) View.GONE else View.VISIBLE
    }

    /**
     * Replaces the whole list. Bumping generation makes any nonce from an earlier selectPosition
     * stale, and focusedPosition is cleared.
     */
    fun submitList(items: List<GuideListItem>) {
        generation++
        focusedPosition = -1
        this.items = items
        // A full reset: every visible row is rebound and gets new listeners, with no item diffing.
        notifyDataSetChanged()
    }

    /**
     * Out-of-range and header positions are ignored. Otherwise this list becomes guide.activeList
     * before the scroll.
     */
    fun selectPosition(position: Int) {
        if (position !in items.indices || items[position].header) return
        focusedPosition = position
        guide.activeList = recyclerView
        val nonce = ++generation
        guide.scrollToCentre(recyclerView, position)
        // Posting on the next animation frame lets the scroll lay out the target row before the
        // focus task runs, and the task carries the nonce of this call.
        recyclerView.postOnAnimation(DeferredFocusTask(guide, nonce, this, position, 0, 1))
    }

    /**
     * Reruns the channel or programme bind on attached rows only, so time-based progress, colours
     * and markers refresh without notifying the adapter. Listeners from the last full bind stay in
     * place.
     */
    fun rebindVisibleRows() {
        val rv = recyclerView
        val count = rv.childCount
        for (index in 0 until count) {
            val child = rv.getChildAt(index)
            val holder = rv.getChildViewHolder(child) as? ProgrammeViewHolder ?: continue
            // bindingAdapterPosition is NO_POSITION (-1) for a holder that is not bound to an
            // adapter position; the range check skips it and any index left stale after items
            // shrank.
            val position = holder.bindingAdapterPosition.takeIf { it in items.indices } ?: continue
            val item = items[position]
            if (item.header) {
                continue
            }
            if (rv == guide.channelList) {
                bindChannelRow(holder, position)
            } else {
                // Programme-list items without a programme keep the message text that
                // onBindViewHolder set.
                item.programme?.let {
                    bindProgrammeRow(holder, it)
                }
            }
        }
    }
}

/**
 * Counts as a TV when the UI mode is television, or when the device has the leanback or television
 * feature. The suppression covers FEATURE_TELEVISION, which the platform has deprecated.
 */
@Suppress("DEPRECATION")
private fun isLikelyTvDevice(context: Context): Boolean {
    val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    if (uiModeManager != null && uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) {
        return true
    }
    val packageManager = context.packageManager
    return packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
}
