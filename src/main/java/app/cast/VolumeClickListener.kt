/*
 * Changes the cast volume by 5 percent per click: down for mode 0 and up for any other mode. The
 * seek bar, the percentage label and the cast manager are all updated together.
 */
package app.cast

import android.view.View
import android.widget.SeekBar
import android.widget.TextView

class VolumeClickListener(
    private val volumeSeek: SeekBar,
    private val volumeValueLabel: TextView,
    private val castManager: CastDiscoveryManager,
    private val mode: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (mode == 0) {
            val v = volumeSeek.progress - 5
            // Keeps the value within 0–100. For example, progress 3 gives -2, which becomes 0, and
            // 98 + 5 gives 100.
            val vol = v.coerceIn(0, 100)
            volumeSeek.progress = vol
            volumeValueLabel.text = "$vol%"
            // Converts the percentage to a 0.0–1.0 fraction, so 45 becomes 0.45.
            castManager.setVolume(vol / 100f)
        } else {
            val v = volumeSeek.progress + 5
            // Clamping mirrors the decrease branch, so repeated clicks stop at 100.
            val vol = v.coerceIn(0, 100)
            volumeSeek.progress = vol
            volumeValueLabel.text = "$vol%"
            castManager.setVolume(vol / 100f)
        }
    }
}
