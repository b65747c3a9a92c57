package app.sports.hub

import android.widget.LinearLayout
import app.kotlin.AppHelpers
import okhttp3.Handshake
import okhttp3.OkHttpClient

import java.security.cert.Certificate
import java.security.cert.X509Certificate
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Job
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.ui.sports.SportsHubActivity
import tv.mitalin.iptv.util.MediaTarget
import tv.mitalin.iptv.util.PlaybackRecoveryController

/**
 * Deferred action; [kind] selects which action [invoke] performs on the captured values.
 */
class SportsActionHandler private constructor(
    private val kind: Int,
    private val target: Any?,
    private val arg1: Any?,
    private val arg0: Any?,
) : () -> Any? {

    constructor(kind: Int, target: Any?, arg1: Any?, arg0: String) :
        this(kind, target, arg1, arg0 as Any?)

    /** Cancels [job] and forgets [dialog] in [activity]. */
    constructor(job: Job, activity: SportsHubActivity, dialog: KeyFilterDialog) :
        this(1, activity, dialog, job)

    /**
     * Same fields in another parameter order: kind comes last, and arg0 comes before arg1.
     */
    constructor(target: Any?, arg0: Any?, arg1: Any?, kind: Int) :
        this(kind, target, arg1, arg0)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (kind) {
        0 -> {
            // Switches the hub to the chosen sport and closes the picker dialog
            val activity = target as SportsHubActivity
            // The pending refresh is cancelled before the selection is reset. A new load starts at
            // the end of this branch.
            activity.refreshJob?.cancel()
            activity.selectedTeam2 = null
            activity.selectedSport = arg0 as String
            activity.homeForYou = false
            // Only My Teams is switched to Games; any other tab is kept.
            if (activity.currentTab == "My Teams") activity.currentTab = "Games"
            // A Live games filter shows live scores; any other filter shows fixtures.
            activity.mode = if (activity.gamesFilter == "Live") "Live scores" else "Fixtures"
            activity.selectedLeague = null
            activity.selectedTeam = null
            activity.sportsBackdrop.setImageUrl(activity.selectedSport)
            ((arg1 as Ref.ObjectRef<*>).element as KeyFilterDialog).dismiss()
            activity.updateLayout()
            activity.startLiveScores()
            activity.loadFeed(false)
            Unit
        }
        1 -> {
            (arg0 as Job).cancel()
            (target as SportsHubActivity).dialogRows.remove(arg1 as KeyFilterDialog)
            Unit
        }
        2 -> {
            // Toggles the reminder for a team and reschedules alerts for all events
            val activity = target as SportsHubActivity
            val team = arg0 as SportsTeam
            activity.getAlerts().toggle("team", team.id)
            val events = activity.events
            val alerts = activity.getAlerts()
            // Every event is rescheduled, not only this team's.
            for (event in events) {
                alerts.schedule(event)
            }
            // State is read after the toggle, so the chip shows the saved value and keeps its
            // focus look.
            val contains = activity.getAlerts().contains("team", team.id)
            val view = arg1 as LinearLayout
            view.background = activity.chipBackground(contains, view.hasFocus())
            activity.showToast("Team reminder preference saved.")
            Unit
        }
        3 -> {
            // OkHttp's chain cleaner is internal to the library, so the certificates pass through
            // unchanged. Each must be an X509Certificate, or the cast throws ClassCastException.
            val certificates = arg1 as List<Certificate>
            certificates.map { it as X509Certificate }
        }
        4 -> {
            val url = ((arg1 as Ref.ObjectRef<*>).element as MediaTarget).url
            AppHelpers.fetchPlaylist(target as OkHttpClient, url, arg0 as String)
        }
        5 -> {
            val controller = target as PlaybackRecoveryController
            controller.errorListeners.remove(arg0 as (String?) -> Unit)
            controller.overlayListeners.remove(arg1 as (Boolean) -> Unit)
            Unit
        }
        else -> {
            // The handshake's peer certificates, unchanged: OkHttp's chain cleaner is internal to
            // the library.
            (arg0 as Handshake).peerCertificates
        }
    }
}
