/*
 * Stores six untyped slots plus a kind, and onClick casts the slots back per kind, so every
 * constructor must put each value in the slot that kind's branch reads. The two secondary
 * constructors fix kind 1 and kind 2 and reorder their typed arguments into the primary one. Kind
 * 0 and the sports kind are built only through the primary constructor. A value in the wrong slot
 * fails with a ClassCastException at click time, not at construction.
 */
package app.ui

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.host.HostActivity
import app.organiser.PlaylistOverrides
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch
import tv.mitalin.iptv.data.PlaylistRefreshStore
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.data.sports.SportsTeam
import tv.mitalin.iptv.data.sports.SportsTeamDetails
import tv.mitalin.iptv.ui.organiser.ChannelOrganiserActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

/**
 * [android.view.View.OnClickListener] shared by several dialogs; [kind]
 * selects the action:
 *  - **0** — save the typed logo URL via [LogoDialogs.saveLogoUrl].
 *  - **1** — redeem the entered licence code.
 *  - **2** — add the selected channels to a group in the channel organiser.
 *  - **other** — follow or unfollow a team in the sports hub.
 */
class ClickActionListener : View.OnClickListener {
    /**
     * Fixed at construction; any value other than 0, 1 or 2 takes the sports branch.
     */
    private val kind: Int
    private val input: Any
    private val owner: Any
    private val view: Any
    private val tag: Any
    private val dialog: Any
    private val extra: Any

    /**
     * Parameter order (owner, input, view, tag, dialog, extra, kind) differs from field order, so
     * callers must follow this signature.
     */
    constructor(owner: Any, input: Any, view: Any, tag: Any, dialog: Any, extra: Any, kind: Int) {
        this.kind = kind
        this.input = input
        this.owner = owner
        this.view = view
        this.tag = tag
        this.dialog = dialog
        this.extra = extra
    }

    /**
     * Maps activity to owner, editText to input, statusView to view, token to tag, dialog to
     * dialog and the lambda to extra, as the kind 1 casts expect.
     */
    constructor(
        editText: EditText,
        activity: Activity,
        statusView: TextView,
        token: String,
        dialog: Dialog,
        destinationLambda: () -> Unit
    ) : this(activity, editText, statusView, token, dialog, destinationLambda, 1)

    /**
     * In the organiser form the dialog fills owner and the activity fills dialog, matching
     * the casts for kind 2.
     */
    constructor(
        selectedChannels: LinkedHashSet<*>,
        organiser: PlaylistOverrides,
        targetGroupId: String,
        dialog: Dialog,
        activity: ChannelOrganiserActivity,
        targetGroupName: String
    ) : this(dialog, selectedChannels, organiser, targetGroupId, activity, targetGroupName, 2)

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                val adapter = owner as Dialog
                val editText = input as EditText
                val activity = view as HostActivity
                val store = tag as PlaylistRefreshStore
                val ch = dialog as Channel
                val preselectedCodes = extra as DismissAction
                // The dialog is not dismissed here; it is dismissed only if saveLogoUrl calls the
                // passed lambda.
                LogoDialogs.saveLogoUrl(editText, activity, store, ch, preselectedCodes) { adapter.dismiss() }
            }

            // Redeem the trimmed licence code.
            1 -> {
                val licenseCodeInput = input as EditText
                val activity = owner as Activity
                val statusView = view as TextView
                val token = tag as String
                val dialog = this.dialog as Dialog
                // Null text becomes "" and whitespace trims away, e.g. "  AB12 " gives "AB12" and
                // "   " gives "".
                val candidate =
                    licenseCodeInput.text?.toString()?.let { it.trim().toString() } ?: ""
                if (candidate.isEmpty()) {
                    Toast.makeText(activity, "Please enter a licence code", Toast.LENGTH_SHORT).show()
                    return
                }
                // A non-HostActivity returns silently, with no toast and the status view
                // unchanged.
                val hostActivity = activity as? HostActivity ?: return
                // The view is disabled and relabelled on the click thread before the coroutine is
                // launched.
                statusView.isEnabled = false
                statusView.text = "Redeeming..."
                hostActivity.lifecycleScope.launch(
                    block = RedeemCodeContinuation(
                        activity,
                        token,
                        dialog,
                        extra as () -> Unit,
                        statusView,
                        candidate
                    )
                )
            }

            // Add the selected channels to the target group.
            2 -> {
                // Unchecked cast of the set given to the kind 2 constructor as LinkedHashSet<*>.
                val selectedNames = input as LinkedHashSet<Int>
                val organiser = view as PlaylistOverrides
                val targetGroupId = tag as String
                val adapter = owner as Dialog
                val orgActivity = dialog as ChannelOrganiserActivity
                val selectionCategory = extra as String
                // An empty selection returns early, leaving the dialog open with no toast.
                if (selectedNames.isEmpty()) return
                // Counted before addChannels, for the toast: 1 gives "Added 1 channel to X", 3
                // gives "Added 3 channels to X".
                val count = selectedNames.size
                organiser.addChannels(targetGroupId, selectedNames)
                // Dismiss first, then reload the list and refresh the bottom bar so both reflect
                // the added channels.
                adapter.dismiss()
                ChannelOrganiserActivity.reloadWithScroll(orgActivity, 3)
                orgActivity.updateBottomBar()
                Toast.makeText(
                    orgActivity,
                    "Added $count channel${if (count != 1) "s" else ""} to $selectionCategory",
                    Toast.LENGTH_SHORT
                ).show()
            }

            // Follow/unfollow the team.
            else -> {
                val activity = owner as SportsHubActivity
                val teamDetailsRef = input as Ref.ObjectRef<SportsTeamDetails?>
                val baseTeam = view as SportsTeam
                val starButton = tag as TextView
                val label = dialog as TextView
                val card = extra as LinearLayout
                // When checkAvailable is false nothing is stored or toggled.
                if (!activity.checkAvailable()) return
                val teamDetails = teamDetailsRef.element
                // Prefer the selected team's badge, falling back to the details' badge.
                val teamToSubscribe: SportsTeam =
                    teamDetails?.team?.badge?.takeIf { !it.isBlank() }
                        ?.let { detailsBadge ->
                            val selectedBadge = baseTeam.badge
                            // For example, a details badge of "b2" with a blank selected badge
                            // gives "b2", while a selected badge of "b1" keeps "b1". If the
                            // details badge is null or blank, baseTeam is used unchanged.
                            val badge = if ((selectedBadge != null) && !selectedBadge.isBlank()) selectedBadge else detailsBadge
                            baseTeam.copy(badge = badge)
                        } ?: baseTeam

                // The team is remembered before the toggle; follows is read afterwards, so the UI
                // shows the new state.
                activity.preferences.rememberTeam(teamToSubscribe)
                activity.preferences.toggleTeam(baseTeam.id)
                val following = activity.preferences.follows(baseTeam.id)
                // Star glyph, colour and label all come from the same following value.
                starButton.text = if (following) "★" else "☆"
                starButton.setTextColor(if (following) activity.highlightColor else android.graphics.Color.WHITE)
                label.text = (if (following) "Following " else "Follow ") + baseTeam.name
                // Background takes the card's current focus, so a focused card keeps its focused
                // look.
                card.background = activity.createRowBackground(following, card.hasFocus())
                activity.refreshList()
            }
        }
    }
}
