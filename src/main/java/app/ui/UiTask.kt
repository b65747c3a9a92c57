/*
 * Packs several unrelated UI and playback actions into one Runnable, selected by kind, with four
 * untyped argument slots and one int. Each constructor fixes kind and the slot layout, and run
 * casts the slots back to the types that constructor stored, so a slot's type depends on kind.
 * Kind 0 loads a logo preview. Kinds 1 and 2 re-apply an EPG guide selection only if focus has not
 * moved meanwhile. Kind 3 completes a licence future with an exception. Any other kind writes an
 * APK download progress line.
 */
package app.ui

import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Format
import androidx.media3.exoplayer.drm.OfflineLicenseHelper
import com.google.common.util.concurrent.SettableFuture
import app.epg2.ChannelHeaderHolder
import app.epg2.ChannelListAdapter
import app.epg2.DayEntry
import app.epg2.DayRailAdapter
import app.epg2.EpgGuideDialog
import app.epg2.GuideListItem
import app.epg2.ProgrammeViewHolder
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

class UiTask : Runnable  {
    /**
     * Chooses the branch taken in run, and only the constructors set it.
     */
    val kind: Int
    val arg1: Any?
    val arg2: Any?
    val arg3: Any?
    val arg4: Any?
    val intValue: Int

    /**
     * Kind 0 is built by the logo preview watcher, with intValue carrying the accent colour passed
     * on to the preview loader.
     */
    constructor(intValue: Int, previewImage: ImageView, statusTv: TextView, activity: AppCompatActivity, text: String) {
        kind = 0
        arg1 = text
        arg2 = previewImage
        arg3 = statusTv
        arg4 = activity
        this.intValue = intValue
    }

    /**
     * Used for kinds 1 and 2, where the caller supplies kind. intValue is the programme or item
     * index that run checks again before acting.
     */
    constructor(dialog: EpgGuideDialog, arg2: Any?, arg3: Any?, intValue: Int, arg4: Any?, kind: Int) {
        this.kind = kind
        arg1 = dialog
        this.arg2 = arg2
        this.arg3 = arg3
        this.intValue = intValue
        this.arg4 = arg4
    }

    constructor(licenseHelper: OfflineLicenseHelper, intValue: Int, data: ByteArray, future: SettableFuture<*>, format: Format) {
        kind = 3
        arg1 = licenseHelper
        this.intValue = intValue
        arg2 = data
        arg3 = future
        arg4 = format
    }

    /**
     * This slot layout differs from the others: the activity sits in arg2 and the done-megabytes
     * text sits in arg1.
     */
    constructor(activity: SettingsHubActivity, statusView: TextView, percent: Int, mbDone: String, mbTotal: String) {
        kind = 4
        arg2 = activity
        arg3 = statusView
        intValue = percent
        arg1 = mbDone
        arg4 = mbTotal
    }

    override fun run() {
        when (kind) {
            0 -> {
                val text = arg1 as String
                val previewImage = arg2 as ImageView
                val statusTv = arg3 as TextView
                val activity = arg4 as AppCompatActivity
                LogoDialogs.loadPreview(intValue, previewImage, statusTv, activity, text)
            }

            1 -> {
                val dialog = arg1 as EpgGuideDialog
                val holder = arg2 as ChannelHeaderHolder
                val dayRailAdapter = arg3 as DayRailAdapter
                val currentDay = arg4 as DayEntry
                // Selection is applied only if the dialog is still open, the day rail is still the
                // active list and the header still has focus, so a delayed task cannot override a
                // newer move.
                if (dialog.dialog.isShowing && dialog.activeList == dialog.dayRailList && holder.container.hasFocus()) {
                    dayRailAdapter.selectProgramme(intValue, currentDay, false)
                }

            }

            2 -> {
                val dialog2 = arg1 as EpgGuideDialog
                val rv = arg2 as ChannelListAdapter
                val programmeViewHolder = arg3 as ProgrammeViewHolder
                val loadingProgramme = arg4 as GuideListItem
                val index2 = intValue
                if (dialog2.dialog.isShowing && dialog2.activeList == rv.recyclerView && programmeViewHolder.rootView.hasFocus()) {
                    val currentIndex = programmeViewHolder.bindingAdapterPosition
                    // Both the holder's position and the item's identity must still match. For
                    // example, a holder recycled to position 5 ignores a task queued for index 4.
                    if (currentIndex == index2 && rv.items.getOrNull(index2) === loadingProgramme) {
                        rv.onItemFocus(index2, loadingProgramme)
                    }

                }

            }

            3 -> {
                val licenseHelper = arg1 as OfflineLicenseHelper
                val data = arg2 as ByteArray
                val future = arg3 as SettableFuture<*>
                val format = arg4 as Format
                // The licence session work of this lambda is private to Media3's
                // OfflineLicenseHelper, which runs its own copy; this one only ends the future.
                future.setException(UnsupportedOperationException("Offline licence of ${format.sampleMimeType} (mode $intValue, ${data.size} bytes) is handled by $licenseHelper"))
            }

            else -> {
                val activity = arg2 as SettingsHubActivity
                val statusView = arg3 as TextView
                val mbDone = arg1 as String
                val mbTotal = arg4 as String
                // Progress posted after the settings screen closes is dropped instead of being
                // written to a detached view.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    statusView.text = "Downloading APK: ${intValue}% (${mbDone} / ${mbTotal} MB)..."
                }

            }
        }

    }
}
