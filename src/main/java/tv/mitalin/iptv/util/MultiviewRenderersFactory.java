/*
 * Renderers factory whose getCodecAdapterFactory returns the MultiviewCodecFactory given at
 * construction in place of the base factory's own.
 */
package tv.mitalin.iptv.util;

import android.content.Context;

import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;

import tv.mitalin.iptv.ui.multiview.MultiviewCodecFactory;

public final class MultiviewRenderersFactory extends AudioSubtitleRenderersFactory {
    public final MultiviewCodecFactory codecFactory;

    public MultiviewRenderersFactory(Context context, MultiviewCodecFactory codecFactory, boolean enableTunneling) {
        // Only context and enableTunneling vary per instance; the other base arguments are fixed.
        super(context, enableTunneling, null, false, false, 1.0f, 0);
        this.codecFactory = codecFactory;
    }

    @Override
    public final MediaCodecAdapter.Factory getCodecAdapterFactory() {
        return this.codecFactory;
    }
}
