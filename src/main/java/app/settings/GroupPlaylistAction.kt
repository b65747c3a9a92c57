/*
 * Packs three deferred actions into one function object. Each secondary constructor puts its
 * arguments into the shared untyped slots under a fixed variant number, and invoke casts the slots
 * back to the types that variant stored. Variant 0 checks a group name and playlist choice,
 * creates the group through GroupSettingsStore, saves the account change and hands off to
 * SettingsViewFactory.postPendingScroll. Variant 1 reads PlaylistSetupDialog's form and then
 * either reports an error and focuses a field, or shows a loading step and launches the playlist
 * check. Variant 2 goes back, runs the removal callback and may reopen the playlist page.
 */
package app.settings

import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import java.io.Serializable
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlinx.coroutines.launch
import tv.mitalin.iptv.addon.AppUiTranslator
import tv.mitalin.iptv.data.AccountSyncManager
import tv.mitalin.iptv.data.GroupSettingsStore
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.model.Channel
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

/**
 * Deferred action whose meaning depends on [variant]:
 * 0 creates a channel group, 1 validates the playlist setup form,
 * 2 removes one form entry and reopens the playlist form.
 */
internal class GroupPlaylistAction private constructor(
    val variant: Int,
    val target: KeyEvent.Callback?,
    val host: Any?,
    val option: Any?,
    val items: Any?,
    val subject: Any?,
    val reference: Any?,
    val store: Any?,
    val extra: Any?,
    val dialog: Any?,
    val callback: Any?
) : () -> Unit {
    /**
     * Slots for variant 0: target is the name field, host the context, option the all-playlists
     * flag, items the selected ids, subject the channel, reference the playlist list, store the
     * group store, extra the scroll flag, dialog the dialog and callback the completion function.
     */
    constructor(
        nameField: EditText,
        context: Context,
        allPlaylists: BooleanRef,
        selectedPlaylistIds: LinkedHashSet<Long>,
        channel: Channel,
        playlists: ObjectRef<List<PlaylistEntity>?>,
        groupStore: GroupSettingsStore,
        scrollPending: BooleanRef,
        createGroupDialog: BackAwareDialog,
        onGroupCreated: Function2<*, *, *>
    ) : this(0, nameField, context, allPlaylists, selectedPlaylistIds, channel, playlists, groupStore, scrollPending, createGroupDialog, onGroupCreated)

    /**
     * Variant 1 reorders its arguments: serverField goes to target, setupDialog to host, errorView
     * to option, passwordField to items, nameField to subject, fileLabel to reference, epgField to
     * store, usernameField to extra, and the two checkboxes to dialog and callback. validateForm
     * casts by exactly this mapping.
     */
    constructor(
        setupDialog: PlaylistSetupDialog,
        errorView: TextView,
        fileLabel: TextView?,
        serverField: EditText?,
        usernameField: EditText?,
        passwordField: EditText?,
        nameField: EditText,
        epgField: EditText,
        m3uFileCheck: CheckBox?,
        localFileCheck: CheckBox?
    ) : this(1, serverField, setupDialog, errorView, passwordField, nameField, fileLabel, epgField, usernameField, m3uFileCheck, localFileCheck)

    /**
     * Variant 2 stores activity in target, key in host, playlist in option, form in items,
     * editState in subject, action in reference, stepDialogTitle in store, localFileUri in extra,
     * onDismiss in dialog and onRemove in callback.
     */
    constructor(
        activity: SettingsHubActivity,
        onRemove: (String) -> Unit,
        key: String,
        playlist: PlaylistEntity,
        localFileUri: String,
        form: List<Pair<String, *>>,
        editState: Any?,
        action: String,
        stepDialogTitle: String,
        onDismiss: () -> Unit
    ) : this(2, activity, key, playlist, form, editState, action, stepDialogTitle, localFileUri, onDismiss, onRemove)

    override fun invoke() {
        // Any variant other than 0 or 1 runs the removal branch, so the numbers passed by the
        // constructors must match these cases.
        when (this.variant) {
            0 -> createGroup()
            1 -> validateForm()
            else -> removeAndNotify()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun createGroup() {
        val nameField = target as EditText
        val newName = nameField.text?.toString()?.trim() ?: ""
        val ctx = host as Context
        // The check runs on the trimmed text, so "   " becomes "" and is rejected, as is any name
        // longer than 128 characters.
        if (newName.isEmpty() || newName.length > 128) {
            nameField.error = AppUiTranslator.translateText(ctx, "Enter a group name")
            nameField.requestFocus()
            return
        }
        val allPlaylists = option as BooleanRef
        val selectedPlaylistIds = items as LinkedHashSet<Long>
        // With the all-playlists flag off, an empty selection is refused; with the flag on, the
        // selected set may be empty.
        if (!allPlaylists.element && selectedPlaylistIds.isEmpty()) {
            Toast.makeText(ctx, AppUiTranslator.translateText(ctx, "Select All playlists or at least one playlist"), Toast.LENGTH_SHORT).show()
            return
        }
        val chan = subject as Channel
        // Prefer the channel's own playlist, then the first selected one, then the first known playlist
        val playlistId = chan.playlistId.takeIf { it > 0L }
            ?: selectedPlaylistIds.firstOrNull()
            ?: ((reference as ObjectRef<*>).element as List<*>?)?.firstOrNull()?.let { (it as PlaylistEntity).id }
            ?: return
        // If none of the three sources gives a playlist id, the chain above returns before
        // anything is stored.
        val k2 = store as GroupSettingsStore
        // The group is anchored to the resolved playlistId, but its channel ref keeps the
        // channel's own playlistId, which may be 0 or less when a fallback was used.
        val groupId = k2.createGroup(
            playlistId,
            newName,
            channelRefs = listOf(Pair(chan.playlistId, chan.streamId)),
            assignedPlaylistIds = selectedPlaylistIds.toList()
        )
        // Settings are read after creation so that the new groupId exists, then written back with
        // only showInAllPlaylists changed.
        k2.saveSettings(playlistId, groupId, k2.getSettings(groupId, playlistId).copy(showInAllPlaylists = allPlaylists.element))
        AccountSyncManager.saveAccountChange(ctx.applicationContext)
        SettingsViewFactory.postPendingScroll(extra as BooleanRef, ctx, dialog as BackAwareDialog, callback as Function2<*, *, *>, newName, true)
    }

    private fun validateForm() {
        val setupDialog = host as PlaylistSetupDialog
        val serverField = target as EditText?
        val usernameField = extra as EditText?
        val passwordField = items as EditText?
        val state = setupDialog.readForm(subject as EditText, serverField, usernameField, passwordField, store as EditText, dialog as CheckBox?, callback as CheckBox?)
        val sourceType = setupDialog.selectedType
        val serverUrl = state.server
        val login = state.username
        // The first matching check wins. For example, an Xtream source with a URL and username but
        // a blank password gets the username-and-password message.
        val error = when {
            sourceType == PlaylistSource.LOCAL && state.fileUri == null -> "Choose a local playlist file."
            sourceType != PlaylistSource.LOCAL && serverUrl.isBlank() -> "Enter the server or playlist URL."
            setupDialog.selectedType == PlaylistSource.XTREAM && (login.isBlank() || state.password.isBlank()) -> "Enter your username and password."
            setupDialog.selectedType == PlaylistSource.STALKER && login.isBlank() -> "Enter the MAC address registered with your provider."
            else -> null
        }
        if (error == null) {
            // The keyboard is closed before the loading step is shown; Back on that step cancels
            // the check and returns to the form.
            setupDialog.hideKeyboard()
            val type = setupDialog.selectedType
            val back: () -> Unit = { setupDialog.loadJob?.cancel(); setupDialog.showPlaylistForm(null) }
            setupDialog.showDialog("Checking playlist", type.title, setupDialog.createLoadingView("Reading playlist details\u2026"), null, Pair("Back", back))
            // The job is kept on the dialog so the Back handler above can cancel it, and
            // lifecycleScope also cancels it when the owner is destroyed.
            setupDialog.loadJob = setupDialog.lifecycleOwner.lifecycleScope.launch { setupDialog.loadPlaylist(type, state) }
        } else {
            val errorView = option as TextView
            errorView.text = error
            errorView.visibility = View.VISIBLE
            // Focus the first field that needs attention
            val focusTarget: View? = if (setupDialog.selectedType == PlaylistSource.LOCAL) {
                // Local sources focus the file label. Other sources fall through in order, so a
                // Stalker source with a blank login lands on usernameField, and an Xtream one with
                // only the password blank lands on passwordField.
                reference as TextView?
            } else if (serverUrl.isBlank()) {
                serverField
            } else if (login.isBlank()) {
                usernameField
            } else {
                passwordField
            }
            // The chosen field can be null when that field was not supplied, and then nothing
            // takes focus.
            focusTarget?.requestFocus()
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun removeAndNotify() {
        val activity = target as SettingsHubActivity
        // Navigation back happens before the removal callback runs and before the stores are
        // notified.
        activity.goBack()
        val onRemove = callback as (String) -> Unit
        val key = host as String
        onRemove.invoke(key)
        LocalStoreRegistry.notifyChanged(activity.applicationContext)
        // Keeps the form pairs whose first value differs from the removed key. For example,
        // removing "b" from pairs keyed "a" and "b" leaves one, so the page is reopened if the
        // activity is not finishing.
        val remaining = (items as Iterable<*>).filterNot { (it as Pair<*, *>).first == key }
        // The playlist's page is shown again with what is left of its entries.
        if (remaining.isNotEmpty() && !activity.isFinishing) activity.showPlaylistDetail(option as PlaylistEntity, store as String?)
    }
}
