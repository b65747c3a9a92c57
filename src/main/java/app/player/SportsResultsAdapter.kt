/*
 * Shows a titled list of participant results, building every row in code with SportsHubActivity's
 * helpers rather than layout XML. Position 0 is a bold title header; each later position maps to
 * results[position - 1]. Result rows are focusable and swap a rounded panel background when
 * focused, while the header is not focusable. Binding finds the rank, name and score labels by
 * child index, so the addView order in onCreateViewHolder must match.
 */
package app.player

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.SimpleViewHolder
import tv.mitalin.iptv.data.sports.SportsParticipantResult
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsResultsAdapter(
    private val results: List<SportsParticipantResult>,
    private val activity: SportsHubActivity,
    private val title: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    // One extra row for the title header
    override fun getItemCount(): Int = results.size + 1

    // Position 0 is the header (type 1), all others are result rows (type 0)
    override fun getItemViewType(position: Int): Int = if (position == 0) 1 else 0

    /**
     * The header gets its title text here once, which is why binding leaves position 0 alone.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layout = activity.horizontalRow()
        layout.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        layout.setPadding(activity.dp(8), activity.dp(10), activity.dp(8), activity.dp(10))
        // The header is not focusable, so D-pad navigation skips it.
        layout.isFocusable = viewType == 0
        if (viewType == 0) {
            val background = StateListDrawable()
            background.addState(
                intArrayOf(android.R.attr.state_focused),
                SportsHubActivity.roundedBackground(activity, activity.panelColor, true, 8, 8)
            )
            // The empty state set matches any state, so it must come after the focused entry;
            // StateListDrawable uses the first matching state.
            background.addState(IntArray(0), SportsHubActivity.roundedBackground(activity, activity.panelColor, false, 8, 8))
            layout.background = background
        }
        if (viewType == 1) {
            val header = activity.label(title, Color.WHITE, 20f)
            header.typeface = Typeface.DEFAULT_BOLD
            layout.addView(header)
        } else {
            val rank = activity.label("", activity.mutedColor, 12f)
            // Rank gets a fixed 30dp column, name takes the leftover width through weight 1 with
            // width 0, and score gets 65dp aligned to the end.
            layout.addView(rank, LinearLayout.LayoutParams(activity.dp(30), ViewGroup.LayoutParams.WRAP_CONTENT))
            val name = activity.label("", Color.WHITE, 13f)
            name.maxLines = 2
            layout.addView(name, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val score = activity.label("", activity.accentColor, 13f)
            score.gravity = Gravity.END
            score.maxLines = 2
            layout.addView(score, LinearLayout.LayoutParams(activity.dp(65), ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        return SimpleViewHolder(layout)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position != 0) {
            // Offset by one for the header; e.g. position 1 shows results[0].
            val result = results[position - 1]
            // The cast holds because onCreateViewHolder fills the row with LinearLayout params.
            val row: ViewGroup = holder.itemView as LinearLayout
            (row.getChildAt(0) as TextView).text = result.rank
            (row.getChildAt(1) as TextView).text = result.name
            (row.getChildAt(2) as TextView).text = result.score
        }
    }
}
