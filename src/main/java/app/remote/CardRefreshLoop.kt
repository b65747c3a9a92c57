/*
 * Feeds every selected device status into the remote's now-playing card. refresh builds one
 * NowPlayingUpdater from the views it holds, then passes it each status that store.selected emits.
 * The seek-drag flag and the last-state holder are shared references, so the caller and the
 * updater see the same values. The updater writes each status into lastState and reads the drag
 * flag before moving the seek bar.
 */
package app.remote

import android.graphics.drawable.GradientDrawable
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.host.HostActivity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.collectLatest

internal class CardRefreshLoop(
    private val focusColor: Int,
    private val store: DiscoveryManager,
    private val dp: DpToPxConverter,
    private val inputBg: GradientDrawable,
    private val textInput: EditText,
    private val posterView: ImageView,
    private val transportRow: LinearLayout,
    private val optionsRow: LinearLayout,
    private val seekBar: SeekBar,
    private val nowPlayingTitle: TextView,
    private val nowPlayingSubtitle: TextView,
    private val nowPlayingMeta: TextView,
    private val browsingTitle: TextView,
    private val browsingSubtitle: TextView,
    private val playPauseBtn: TextView,
    private val favoriteBtn: TextView,
    private val currentTime: TextView,
    private val totalTime: TextView,
    private val liveBadge: TextView,
    private val muteBtn: TextView,
    private val scope: HostActivity,
    private val seekBarDragging: Ref.BooleanRef,
    private val lastState: Ref.ObjectRef<RemoteStatus?>,
) {
    suspend fun refresh() {
        val updater = NowPlayingUpdater(
            focusColor,
            store,
            dp,
            scope,
            inputBg,
            textInput,
            posterView,
            transportRow,
            optionsRow,
            seekBar,
            nowPlayingTitle,
            nowPlayingSubtitle,
            nowPlayingMeta,
            browsingTitle,
            browsingSubtitle,
            playPauseBtn,
            favoriteBtn,
            currentTime,
            totalTime,
            liveBadge,
            muteBtn,
            seekBarDragging,
            lastState,
        )
        // Suspends while the flow is collected, passing each new status, null included, to update.
        store.selected.collectLatest { updater.update(it) }
    }
}
