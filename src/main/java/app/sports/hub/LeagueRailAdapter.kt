/*
 * Builds and binds the league rail's rows, reading all data straight from the LeagueRail it
 * serves: leagues, counts, live set, selected index and palette. onCreateViewHolder assembles each
 * row in code from an accent bar, a stacked dot-and-logo slot, a label, a live bullet and a count.
 * onBindViewHolder styles the row from the rail's state and starts the logo load. A click or focus
 * writes the row's index back into rail.position, rebinds every row and reports the league, so the
 * rail's fields are the one state both sides share.
 */
package app.sports.hub

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.Disposable
import coil.request.ImageRequest
import tv.mitalin.iptv.data.sports.SportsLeagueLogos
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import kotlin.math.abs

class LeagueRailAdapter(
    private val rail: LeagueRail,
    private val hub: SportsHubActivity,
) : RecyclerView.Adapter<LeagueRowHolder>() {

    init {
        // Ids come from the league name, so the focus listener's full rebind keeps the focused row
        // in place instead of removing it.
        setHasStableIds(true)
    }

    override fun getItemId(position: Int): Long = rail.leagues[position].hashCode().toLong()

    override fun getItemCount(): Int = rail.leagues.size

    override fun onBindViewHolder(holder: LeagueRowHolder, position: Int) {
        val name = rail.leagues[position]
        // Marker colour comes from the name's hash. A hash of -13 gives 13 % 8 = 5, the sixth
        // palette entry, and the same name always gets the same colour.
        val color = rail.palette[abs(name.hashCode()) % rail.palette.size]
        val selected = position == rail.position
        val row = holder.row
        // StateListDrawable uses the first matching state, and the empty set matches every state,
        // so the focused entry must be added first or it would never show.
        row.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), buildItemBackground(rail, selected, true))
            addState(IntArray(0), buildItemBackground(rail, selected, false))
        }
        // Only the selected row's accent bar is coloured. The others get a transparent fill, so
        // the bar still keeps its 3 dp slot.
        holder.accent.background = GradientDrawable().apply {
            cornerRadius = rail.dpToPx(2).toFloat()
            setColor(if (selected) Color.rgb(56, 189, 248) else Color.TRANSPARENT)
        }
        val dot = holder.dot
        dot.background = GradientDrawable().apply {
            cornerRadius = rail.dpToPx(3).toFloat()
            setColor(color)
        }
        // Reset for recycling: show the coloured dot, hide the icon and cancel any load still tied
        // to this holder, so an earlier league's logo cannot land here.
        dot.visibility = View.VISIBLE
        val icon = holder.icon
        icon.visibility = View.GONE
        (icon.tag as? Disposable)?.dispose()
        icon.tag = null
        val logoUrl = SportsLeagueLogos.badgeFor(name = name)
        // With a logo URL, the dot is swapped for the icon only when the load succeeds. On
        // failure, or with no URL, the dot stays.
        if (!logoUrl.isNullOrBlank()) {
            val loader = Coil.imageLoader(icon.context)
            icon.tag = loader.enqueue(
                ImageRequest.Builder(icon.context)
                    .data(logoUrl)
                    .target(icon)
                    .listener(onSuccess = { _, _ ->
                        holder.dot.visibility = View.GONE
                        holder.icon.visibility = View.VISIBLE
                    })
                    .build(),
            )
        }
        holder.label.text = name
        val badge = rail.eventCounts[name]
        holder.countDot.visibility = if (name in rail.liveLeagues) View.VISIBLE else View.GONE
        holder.count.text = badge?.toString().orEmpty()
        // position is the index captured at bind time. notifyDataSetChanged rebinds all rows so
        // the accent and fill move to the new selection before the callback runs.
        row.setOnClickListener {
            rail.position = position
            notifyDataSetChanged()
            rail.onFocusLeague?.invoke(name)
        }
        // Returning true consumes the long press so the click listener does not also fire.
        row.setOnLongClickListener {
            rail.onHoldLeague?.invoke(name)
            true
        }
        // Gaining focus alone also selects the row, so moving focus across rows changes the league
        // without a click.
        row.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                rail.position = position
                notifyDataSetChanged()
                rail.onFocusLeague?.invoke(name)
            }
        }
        // Right leaves the rail for the list, at the card of the league the focus brought up.
        row.setOnKeyListener(SportsKeyListener(hub, 0))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LeagueRowHolder {
        val row = LinearLayout(hub).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            isFocusable = true
            isClickable = true
            // The row takes focus itself and blocks its children from taking it, so the focused
            // state the background reacts to is the row's.
            descendantFocusability = android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS
            setPadding(rail.dpToPx(8), rail.dpToPx(8), rail.dpToPx(10), rail.dpToPx(8))
            layoutParams = RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = rail.dpToPx(2) }
        }
        val accent = View(hub)
        row.addView(
            accent,
            LinearLayout.LayoutParams(rail.dpToPx(3), rail.dpToPx(18)).apply {
                marginEnd = rail.dpToPx(8)
            },
        )
        // The 16 dp frame centres the 11 dp dot under the 16 dp icon, and binding toggles which of
        // the two is visible.
        val logo = FrameLayout(hub)
        val dot = View(hub)
        val icon = ImageView(hub).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
        logo.addView(dot, FrameLayout.LayoutParams(rail.dpToPx(11), rail.dpToPx(11), Gravity.CENTER))
        logo.addView(icon, FrameLayout.LayoutParams(rail.dpToPx(16), rail.dpToPx(16), Gravity.CENTER))
        row.addView(
            logo,
            LinearLayout.LayoutParams(rail.dpToPx(16), rail.dpToPx(16)).apply { marginEnd = rail.dpToPx(8) },
        )
        val label = TextView(hub).apply {
            textSize = 12.5f
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(Color.rgb(241, 245, 249))
            typeface = Typeface.DEFAULT_BOLD
        }
        // Zero width with weight 1 gives the label all the space left after the fixed pieces, and
        // it ellipsizes on one line.
        row.addView(label, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val countDot = TextView(hub).apply {
            text = "\u2022"
            textSize = 13f
            typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.rgb(239, 68, 68))
            setPadding(rail.dpToPx(4), 0, rail.dpToPx(3), 0)
        }
        row.addView(
            countDot,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        val count = TextView(hub).apply {
            textSize = 11.5f
            setTextColor(Color.rgb(148, 163, 184))
        }
        row.addView(
            count,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ),
        )
        return LeagueRowHolder(row, accent, dot, icon, label, countDot, count)
    }

    companion object {
        /** Row fill: solid with a border when focused, translucent when only selected. */
        fun buildItemBackground(rail: LeagueRail, selected: Boolean, focused: Boolean): GradientDrawable =
            GradientDrawable().apply {
                cornerRadius = rail.dpToPx(8).toFloat()
                // Focus wins over selection: a focused row is solid with a 1 dp sky-blue stroke
                // whether it is selected or not. A row that is selected but not focused uses alpha
                // 140 of the same colour.
                setColor(when {
                    focused -> Color.rgb(22, 50, 74)
                    selected -> Color.argb(140, 22, 50, 74)
                    else -> Color.TRANSPARENT
                })
                if (focused) setStroke(rail.dpToPx(1), Color.rgb(56, 189, 248))
            }
    }
}
