package app.sports.hub

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/** One row of the league rail: accent bar, colour dot or logo, name, live dot and event count. */
class LeagueRowHolder(
    val row: LinearLayout,
    val accent: View,
    val dot: View,
    val icon: ImageView,
    val label: TextView,
    val countDot: TextView,
    val count: TextView,
) : RecyclerView.ViewHolder(row)
