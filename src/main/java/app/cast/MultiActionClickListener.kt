/*
 * Packs four unrelated click behaviours into one listener. The action code picks a branch, and
 * seven untyped slots hold that branch's arguments, which are cast back to their real types only
 * inside onClick. The two typed constructors fill the slots in a fixed layout for actions 0 and 1,
 * so each branch's slot order must match the constructor that built it. A wrong type in a slot
 * shows up as a ClassCastException at click time, not at construction.
 */
package app.cast

import android.app.Activity
import android.app.Dialog
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.player.PlayerActionLambda
import app.player.SubtitleStyles
import app.profile.PlaylistRefreshCoroutine
import app.tracking.DispatchLambda2
import java.io.Serializable
import java.util.LinkedHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.AccountSessionStore
import tv.mitalin.iptv.data.AvatarOption
import tv.mitalin.iptv.data.ProfileAvatarStore
import tv.mitalin.iptv.ui.player.AddonPlayerActivity
import tv.mitalin.iptv.ui.sports.SportsHubActivity

class MultiActionClickListener : View.OnClickListener {
    val action: Int
    /**
     * The slots have no meaning of their own; each branch reads them by position, and their names
     * do not follow their declaration order.
     */
    val first: Any?
    val third: Any?
    val fourth: Any?
    val fifth: Any?
    val second: Any?
    val sixth: Any?
    val host: Any?

    // cast the chosen stream to the current device
    constructor(
        onStart: () -> Unit,
        castManager: CastDiscoveryManager,
        media: CastMediaRequest,
        activity: Activity,
        onCastStarted: (CastDevice) -> Unit,
        device: CastDevice,
        dialog: Dialog
    ) {
        // Slot order differs from parameter order: onCastStarted goes into second and castManager
        // into third, matching the reads in branch 0.
        this.action = 0
        this.first = onStart
        this.third = castManager
        this.fourth = media
        this.fifth = activity
        this.second = onCastStarted
        this.sixth = device
        this.host = dialog
    }

    // subtitle menu entry
    constructor(
        dialog: Dialog,
        container: LinearLayout,
        lang: String,
        optionMap: LinkedHashMap<*, *>,
        options: List<*>,
        selectedView: Ref.ObjectRef<*>,
        activity: AddonPlayerActivity
    ) {
        // Branch 1 expects the label in first and the activity in second; this mapping has to stay
        // in step with its casts.
        this.action = 1
        this.first = lang
        this.second = activity
        this.host = dialog
        this.third = selectedView
        this.fourth = container
        this.fifth = options
        this.sixth = optionMap
    }

    // action chosen by the caller
    constructor(
        first: Any?,
        second: Any?,
        third: Any?,
        fourth: Any?,
        fifth: Any?,
        sixth: Any?,
        host: KeyEvent.Callback?,
        action: Int
    ) {
        // Actions 2 and 3 can only be built here, because the other constructors fix 0 and 1.
        // Any value outside 0 to 3 does nothing.
        this.action = action
        this.first = first
        this.second = second
        this.third = third
        this.fourth = fourth
        this.fifth = fifth
        this.sixth = sixth
        this.host = host
    }

    /**
     * The casts to function types and generic Ref types check only the raw class, so a lambda or
     * element of the wrong kind fails later, where it is called or read.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View?) {
        when (action) {
            0 -> {
                val castManager = third as CastDiscoveryManager
                val activity = fifth as Activity
                val dialog = host as Dialog
                (first as () -> Unit).invoke()
                val media = fourth as CastMediaRequest
                val device = castManager.currentDevice
                if (device != null) {
                    castManager.updateProgress(true)
                    castManager.currentSession = media
                    // This is the same path as the connected-and-ready case in CastClickListener,
                    // so the toast and callback below still run when no device is current.
                    castManager.executor.execute(BackgroundTask(castManager, media, device, 2, false))
                }
                Toast.makeText(activity, "Now casting " + media.title, Toast.LENGTH_SHORT).show()
                (second as (CastDevice) -> Unit).invoke(sixth as CastDevice)
                dialog.dismiss()
            }
            1 -> {
                val lang = first as String
                val activity = second as AddonPlayerActivity
                val dialog = host as Dialog
                val selectedView = third as Ref.ObjectRef<View?>
                val container = fourth as LinearLayout
                val options = fifth as List<*>
                val optionMap = sixth as LinkedHashMap<*, *>
                // The label is compared with the subtitles_off string. On a match, subtitle track 0 is
                // selected with null and the state is refreshed, but only while the dialog is
                // showing.
                if (lang == activity.getString(R.string.subtitles_off)) {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                        activity.selectSubtitleTrack(0, null)
                        AddonPlayerActivity.updateSubtitleState(activity)
                    }
                } else if (lang == "Subtitle Style\u2026") {
                    if (dialog.isShowing) {
                        dialog.dismiss()
                    }
                    // Unlike the off entry, the style dialog opens even when the menu was already
                    // closed.
                    SubtitleStyles.showDialog(activity, { PlayerActionLambda(activity, 18)() }, { PlayerActionLambda(activity, 19)() })
                } else {
                    // The tapped row is recorded in the shared Ref before the options are shown;
                    // an empty container has no first child, so focus is left unchanged.
                    selectedView.element = view
                    AddonPlayerActivity.showSubtitleOptions(dialog, container, lang, optionMap, options, selectedView, activity)
                    container.getChildAt(0)?.requestFocus()
                }
            }
            2 -> {
                val provider = first as ProfileAvatarStore
                val profileId = second as String
                val avatar = third as AvatarOption
                val refChanged = fourth as Ref.BooleanRef
                val onAvatarUpdated = fifth as () -> Unit
                val onClose = sixth as DispatchLambda2
                val activity = host as AppCompatActivity
                // The avatar is saved before the shared BooleanRef is set, so the caller that owns
                // the flag sees the change only after it is stored.
                provider.setAvatar(profileId, avatar.id)
                refChanged.element = true
                onAvatarUpdated()
                val session = AccountSessionStore(activity).readSession()
                if (session != null) {
                    // The refresh runs on the IO dispatcher in the activity's lifecycleScope, so
                    // it is cancelled with the activity. It is skipped when no session is stored.
                    activity.lifecycleScope.launch(Dispatchers.IO) { PlaylistRefreshCoroutine(false, activity, session) }
                }
                // onClose runs right away and does not wait for the launched refresh.
                onClose.invoke()
            }
            3 -> {
                val searchQuery = first as Ref.ObjectRef<*>
                val searchInput = second as EditText
                val activeSourcePlaylistId = third as Ref.ObjectRef<*>
                val browsingGroupId = fourth as Ref.ObjectRef<Any?>
                val showAllFlat = fifth as Ref.BooleanRef
                val refreshList = sixth as Ref.ObjectRef<*>
                val recyclerView = host as RecyclerView
                // A query of only whitespace counts as empty. A non-blank query is cleared, and
                // nothing else changes on that press.
                if ((searchQuery.element as String).trim().length > 0) {
                    searchInput.setText("")
                } else if (activeSourcePlaylistId.element != null) {
                    // leave a group or the flat list, else show everything flat
                    if (browsingGroupId.element == null && !showAllFlat.element) {
                        showAllFlat.element = true
                    } else {
                        // For example, inside a group (id set, flat off) one press clears the id;
                        // the next press finds both unset and switches to flat.
                        browsingGroupId.element = null
                        showAllFlat.element = false
                    }
                    (refreshList.element as () -> Unit).invoke()
                    // Nothing happens when the query is empty and no source playlist is active.
                    recyclerView.scrollToPosition(0)
                }
            }
        }
    }
}
