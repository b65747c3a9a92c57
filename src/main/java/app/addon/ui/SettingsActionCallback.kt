/*
 * Packs four unrelated zero-argument actions into one callback type. Each secondary constructor
 * fixes kind and stores its arguments in the untyped slots flag and first to sixth, in an order
 * that differs from its parameter list. invoke switches on kind and casts the slots back. Kind 0
 * deletes a resume entry and launches ResumeRefreshAction. Kind 1 opens a path-entry dialog, and
 * kind 2 saves an edited EPG source name or URL. Any other kind saves a playlist, either a portal
 * login or plain credentials.
 */
package app.addon.ui

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import app.settings.EpgSourceSaver
import app.settings.PlaylistSaveTask
import app.settings.PortalPlaylistSaveTask
import app.settings.SelectorFunctions
import app.ui.AlertDialogBuilder
import app.ui.DialogCallback
import app.ui.OptionsDialog
import app.ui.LayoutFactory
import epg.sync.DialogActionLambda
import java.io.File
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import tv.mitalin.iptv.IptvApplication
import tv.mitalin.iptv.addon.MetaDetail
import tv.mitalin.iptv.data.ChannelHelper
import tv.mitalin.iptv.data.RegisteredEpgSource
import tv.mitalin.iptv.data.AccountKeyHasher
import tv.mitalin.iptv.data.db.PlaylistEntity
import tv.mitalin.iptv.data.db.ResumePlaybackEntity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

// kind selects which of the dialog actions this callback performs.
class SettingsActionCallback private constructor(
    val kind: Int,
    val flag: Boolean,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val fourth: Any?,
    val fifth: Any?,
    val sixth: Any?,
) : Lambda<Any?>(0), () -> Any? {

    /**
     * The casts in each branch must match the slot order of the matching constructor; a mismatch
     * fails with ClassCastException only when the callback runs.
     */
    override fun invoke(): Any? {
        when (kind) {
            // Slots: first target, second id, third title, fourth resume entry, fifth position
            // pair, sixth meta detail.
            0 -> {
                val target = first as ContentMenuBuilder
                // The delete callback runs before ResumeRefreshAction is launched, so it sees the id
                // first.
                target.onDelete?.invoke(second as String)
                // Runs in the target's lifecycleScope, so the refresh is cancelled if that owner
                // is destroyed first.
                target.lifecycleOwner.lifecycleScope.launch {
                    ResumeRefreshAction(
                        target,
                        second as String,
                        third as String,
                        fourth as ResumePlaybackEntity,
                        fifth as Pair<Int, Int>?,
                        flag,
                        sixth as MetaDetail?,
                    ).run()
                }
            }
            1 -> {
                // The file is read from the shared ref when invoke runs, so a selection changed
                // after construction is what gets prefilled.
                val absolutePath = ((second as Ref.ObjectRef<*>).element as File).absolutePath
                val dialog = fourth as Dialog
                val callback2OnResultCallback = third as ((String) -> Unit)?
                val isFolder = flag
                val activity = first as Activity
                // The onCancel ref and the Uri callback go straight to DialogCallback, which
                // receives the result of the path dialog.
                val callback = DialogCallback(
                    isFolder,
                    callback2OnResultCallback,
                    dialog,
                    fifth as Ref.ObjectRef<Function2<File, Boolean, Unit>?>,
                    sixth as ((android.net.Uri) -> Unit)?,
                    activity,
                )
                val input = EditText(activity)
                input.hint = if (isFolder) "/storage/emulated/0/Download" else "/storage/emulated/0/Download/backup.tmb"
                input.setText(absolutePath)
                // Places the cursor after the prefilled path so typing appends to it.
                input.setSelection(absolutePath.length)
                input.setSingleLine(true)
                input.setTextColor(Color.WHITE)
                input.setHintTextColor(Color.parseColor("#9CA3AF"))
                val builder = AlertDialogBuilder(activity)
                builder.title = if (isFolder) "Enter folder path" else "Enter file path"
                builder.customView = input
                OptionsDialog.initDialogUI(input)
                builder.setPositive("Use path", DialogActionLambda(input, 2, callback))
                builder.setNegative("Cancel")
                builder.show()
            }
            2 -> {
                // Slots: first input, second categoryKey, third sourceLabel, fourth status view,
                // fifth activity, sixth source.
                val value = LayoutFactory.readText(first as EditText)
                val status = fourth as TextView
                // A blank value only shows a message in the status view; nothing is saved.
                if (value.isBlank()) {
                    status.setText("A value is required.")
                } else {
                    val source = sixth as RegisteredEpgSource
                    // flag picks which field the typed value replaces. With flag true, the name is
                    // kept and the value becomes the URL; with flag false, the value becomes the
                    // name and the URL is kept. The offset is always the source's own.
                    val name = if (flag) source.name else value
                    val url = if (!flag) source.url else value
                    val offset = source.offset
                    val activity = fifth as SettingsHubActivity
                    activity.lifecycleScope.launch {
                        EpgSourceSaver(activity, url, offset, second as String, third as String, status, name)()
                    }
                }
            }
            else -> {
                // One entry per line, mapped through pathSegment; blank results are dropped and
                // duplicates removed, keeping the first occurrence and the typed order.
                val entries = (first as EditText).text.toString()
                    .lineSequence()
                    .map { SelectorFunctions.pathSegment(it) as String }
                    .filter { SelectorFunctions.textFilter(it) as Boolean }
                    .distinct()
                    .toList()
                // Slots: first lines input, second primary, third secondary, fourth raw, fifth
                // activity, sixth entity; flag chooses the portal path.
                val primary = LayoutFactory.readText(second as EditText)
                val secondary = LayoutFactory.readText(third as EditText)
                val raw = (fourth as EditText).text.toString()
                val activity = fifth as SettingsHubActivity
                if (flag) {
                    // Any exception from normalizing the server, MAC or password is caught here
                    // instead of escaping invoke.
                    val parsed = runCatching {
                        val server = ChannelHelper.normalizeUrl(primary)
                        val account = ChannelHelper.normalizeMac(secondary)
                        val token = ChannelHelper.buildPassword(account, raw)
                        // Only the short hash of the normalized account is passed on, while the
                        // token is built from the unhashed account.
                        Triple(server, AccountKeyHasher.hashShort(account), token)
                    }
                    if (parsed.isFailure) {
                        // Shows the exception's own message, or the fallback when it has none, and
                        // saves nothing.
                        val message = parsed.exceptionOrNull()?.message ?: "Check portal details"
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    } else {
                        val (server, hash, token) = parsed.getOrThrow()
                        val appContext = activity.applicationContext
                        val entity = sixth as PlaylistEntity
                        // Both save paths launch on IptvApplication.appScope on the main
                        // dispatcher, not the activity's lifecycleScope used by kinds 0 and 2, and
                        // receive the application context alongside the activity.
                        IptvApplication.appScope.launch(
                            Dispatchers.Main,
                            block = PortalPlaylistSaveTask(entity, server, hash, token, appContext, activity, entries),
                        )
                    }
                } else {
                    // The non-portal path passes primary, secondary and raw text without any
                    // normalization.
                    val appContext = activity.applicationContext
                    val entity = sixth as PlaylistEntity
                    IptvApplication.appScope.launch(
                        Dispatchers.Main,
                        block = PlaylistSaveTask(entity, primary, secondary, raw, appContext, activity, entries),
                    )
                }
            }
        }
        // Every kind returns Unit, including the branches that only launch work.
        return Unit
    }

    /**
     * kind 0; flag is passed through unchanged, and pair fills the fifth slot.
     */
    constructor(
        target: ContentMenuBuilder,
        id: String,
        title: String,
        resume: ResumePlaybackEntity,
        pair: Pair<*, *>?,
        flag: Boolean,
        detail: MetaDetail?,
    ) : this(0, flag, target, id, title, resume, pair, detail)

    /**
     * kind 1; isFolder becomes flag, and onSave, onCancel and notifyDb fill the third, fifth and
     * sixth slots.
     */
    constructor(
        activity: Activity,
        selected: Ref.ObjectRef<*>,
        isFolder: Boolean,
        onSave: Function1<*, *>,
        dialog: Dialog,
        onCancel: Ref.ObjectRef<*>,
        notifyDb: Function1<*, *>,
    ) : this(1, isFolder, activity, selected, onSave, dialog, onCancel, notifyDb)

    /**
     * kind 2; categoryKey and sourceLabel move ahead of status and activity in slot order.
     */
    constructor(
        input: EditText,
        status: TextView,
        activity: SettingsHubActivity,
        categoryKey: String,
        flag: Boolean,
        source: RegisteredEpgSource,
        sourceLabel: String,
    ) : this(2, flag, input, categoryKey, sourceLabel, status, activity, source)

    /**
     * kind 3; portal becomes flag, which selects the portal branch in invoke.
     */
    constructor(
        linesInput: EditText,
        primaryInput: EditText,
        secondaryInput: EditText,
        rawInput: EditText,
        portal: Boolean,
        activity: SettingsHubActivity,
        entity: PlaylistEntity,
    ) : this(3, portal, linesInput, primaryInput, secondaryInput, rawInput, activity, entity)
}
