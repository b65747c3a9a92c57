/*
 * Click handler for a sport chip. It saves the strip's scroll position, records the chosen sport,
 * and rebuilds the chip strip with that selection. It then asks the hub to redraw its content
 * through the shared render reference.
 */
package app.sports.hub

import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.jvm.internal.Ref
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class SportChipClickListener(
    val sportScroll: HorizontalScrollView,
    val sportStrip: LinearLayout,
    val backBtn: TextView,
    val teamsTabBtn: TextView,
    val compsTabBtn: TextView,
    val sportsTabBtn: TextView,
    val sport: String?,
    val sportScrollX: Ref.IntRef,
    val selectedSport: Ref.ObjectRef<String?>,
    val renderHubContentRef: Ref.ObjectRef<(Boolean) -> Unit>,
    val activeTab: Ref.ObjectRef<String>,
    val activity: SportsHubActivity
) : android.view.View.OnClickListener {
    override fun onClick(it: android.view.View) {
        // Saved before the strip is rebuilt so the rebuild can restore the user's scroll position.
        sportScrollX.element = sportScroll.scrollX
        selectedSport.element = sport
        SportsHubActivity.populateSportChips(
            sportScroll,
            sportStrip,
            backBtn,
            teamsTabBtn,
            compsTabBtn,
            sportsTabBtn,
            sport ?: "__all__",
            sportScrollX,
            selectedSport,
            renderHubContentRef,
            activeTab,
            activity,
        )
        // The render function is read at click time from the holder, so it uses whatever renderer
        // is currently installed.
        renderHubContentRef.element.invoke(true)
    }
}
