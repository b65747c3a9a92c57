/*
 * Mirrors seek bar drags to the remote: while the user drags, the label shows the formatted
 * position and the shared flag is true; on release the flag clears and a seek_to key carries the
 * final progress.
 */
package app.remote

import android.widget.SeekBar
import android.widget.TextView
import kotlin.jvm.internal.Ref

class SeekBarListener(
    private val progressLabel: TextView,
    private val trackingFlag: Ref.BooleanRef,
    private val seekAction: androidx.appcompat.app.AppCompatActivity,
    private val owner: DiscoveryManager,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(bar: SeekBar?, progress: Int, fromUser: Boolean) {
        if (fromUser) {
            progressLabel.setText(
                RemoteDialogs.formatDuration(progress)
            )
        }
    }

    override fun onStartTrackingTouch(bar: SeekBar?) {
        trackingFlag.element = true
    }

    override fun onStopTrackingTouch(bar: SeekBar?) {
        trackingFlag.element = false
        // A null bar seeks to 0.
        val progress = (bar?.getProgress() ?: 0).toLong()
        RemoteDialogs.sendKey(seekAction, owner, bar, "seek_to", valueLong = progress)
    }
}
