/*
 * A video renderer that gives the set-output-surface workaround to more decoders, on top of the
 * base renderer's own choice.
 */
package tv.mitalin.iptv.util

import android.os.Build
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer

@UnstableApi
internal class WorkaroundVideoRenderer(
    builder: MediaCodecVideoRenderer.Builder
) : MediaCodecVideoRenderer(builder) {
    /**
     * All checks ignore case: one named device with matching decoders, two decoder prefixes on any
     * device, or vendor-branded devices using that vendor's decoders.
     */
    override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean =
        Build.DEVICE.equals("coffey", true) && (name.startsWith("c2.amlogic.", true) || name.startsWith("OMX.amlogic.", true)) ||
            name.startsWith("c2.mtk.", true) || name.startsWith("OMX.MTK.", true) ||
            (Build.MANUFACTURER.equals("NVIDIA", true) || Build.BRAND.equals("NVIDIA", true)) && (name.startsWith("OMX.Nvidia.", true) || name.startsWith("c2.nvidia.", true)) ||
            super.codecNeedsSetOutputSurfaceWorkaround(name)
}
