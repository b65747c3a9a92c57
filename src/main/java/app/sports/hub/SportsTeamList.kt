/*
 * Shows a sports team page as a vertical RecyclerView. Its TeamPageAdapter is given the list
 * itself, which carries the colors, callbacks and view helpers. The init block fixes layout, focus
 * and padding before any row is bound. The helpers build labels, rows and focus-dependent card
 * backgrounds sized in density-independent pixels.
 */
package app.sports.hub

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.addon.ui.MoveItemAction
import app.home.channels.RemoteKeyHandler
import app.tracking.DispatchLambda
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportsTeamList(
    activity: SportsHubActivity,
    val strokeColor: Int,
    val styleProvider: (String, String?, Int) -> android.view.View,
    val teamCallback: RemoteKeyHandler,
    val listener: HubSettingsLambda,
    val eventCallback: RemoteKeyHandler,
    val filter: () -> Unit,

) : RecyclerView(activity, null) {
    // True on TV-type devices (UI mode television or leanback/television features).
    val isTv: Boolean =
        (activity.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)
            ?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            activity.packageManager.let {
                // If the UI mode service is missing, the null-checked call makes the comparison
                // false and the result rests on these two feature checks.
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
    val mutedColor = Color.rgb(156, 163, 175)
    var team: SportsTeam = SportsTeam("", "")
    /**
     * Property initializers run before the init block below, so the adapter exists when init
     * assigns it.
     */
    val teamAdapter =
        TeamPageAdapter(
            activity,
            this,
            LabeledItemDiff(),
        )

    init {
        tag = "sports_team_page"
        layoutManager = LinearLayoutManager(activity)
        adapter = teamAdapter
        itemAnimator = null
        // With clipToPadding off, the 8dp bottom padding is scroll space, so the last row can
        // scroll clear of the bottom edge.
        clipToPadding = false
        setPadding(0, 0, 0, dp(8))
        // The list itself takes focus only when no descendant row does.
        descendantFocusability = ViewGroup.FOCUS_AFTER_DESCENDANTS
    }

    /**
     * Truncates rather than rounds; for example, 7dp at density 1.5 gives 10.5, which becomes 10
     * pixels.
     */
    fun dp(value: Int) =
        TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            value.toFloat(),
            context.resources.displayMetrics,
        ).toInt()

    fun createLabel(
        text: String,
        color: Int,
        textSize: Float,
    ): TextView {
        val label = TextView(context)
        label.text = text
        label.textSize = textSize
        label.setTextColor(color)
        label.includeFontPadding = false
        label.maxLines = 1
        label.ellipsize = TextUtils.TruncateAt.END
        return label
    }

    /**
     * Both states keep 7dp corners and a 2dp stroke, so the card does not change size; only the
     * fill and stroke colors differ.
     */
    fun createCardDrawable(selected: Boolean) =
        GradientDrawable().apply {
            cornerRadius = dp(7).toFloat()
            setColor(if (selected) Color.rgb(35, 49, 69) else Color.TRANSPARENT)
            setStroke(dp(2), if (selected) strokeColor else Color.TRANSPARENT)
        }

    fun createFocusBackground(): StateListDrawable =
        StateListDrawable().apply {
            // StateListDrawable uses the first matching entry, so the empty catch-all state must
            // come after the focused one.
            addState(intArrayOf(android.R.attr.state_focused), createCardDrawable(true))
            addState(intArrayOf(), createCardDrawable(false))
        }

    fun createRow(): LinearLayout {
        val row = LinearLayout(this@SportsTeamList.context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        return row
    }
}
