/*
 * Binds native encoder calls in ffmpegJNI, loaded when the class initializes. A load failure is
 * not caught and makes the first use of the class fail.
 */
package tv.mitalin.iptv.util.audio;

import java.nio.ByteBuffer;

public final class Ac3Encoder {
    static {
        System.loadLibrary("ffmpegJNI");
    }

    public static final Ac3Encoder INSTANCE = new Ac3Encoder();

    private Ac3Encoder() {
    }

    public final native long create(int type, int sampleRate);

    public final native byte[] encode(long state, ByteBuffer buffer, int offset, int length, boolean endOfStream);

    public final native void close(long state);

}
