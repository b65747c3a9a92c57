/*
 * Wraps a native library loaded once per process. The static initializer loads fribidi and
 * mitalin_ass, then records whether libraryVersion meets a minimum. Any load or version failure,
 * including a link error, sets isAvailable to false instead of throwing. Check isAvailable before
 * calling the native methods, which take the long handle that create returns.
 */
package tv.mitalin.iptv.util.ass;

public final class NativeAss {

    public static final NativeAss INSTANCE = new NativeAss();

    static {
        boolean available;
        try {
            // fribidi is loaded before mitalin_ass.
            System.loadLibrary("fribidi");
            System.loadLibrary("mitalin_ass");

            // INSTANCE is already assigned here because its declaration precedes this static
            // block.
            available = INSTANCE.libraryVersion() >= 24_137_728;
        } catch (Throwable th) {
            available = false;
        }
        isAvailable = available;
    }

    public final boolean isAvailable() {
        return isAvailable;
    }

    private NativeAss() {
    }

    public final native boolean script(long handle, byte[] bytes);

    public final native boolean header(long handle, byte[] bytes);

    public final native void font(long handle, String name, byte[] bytes);

    public final native boolean packet(long handle, byte[] bytes, long stream, long duration);

    public final native void prune(long handle, long time);

    public final native void invalidate(long handle);

    public final native int[] render(long handle, long time, int width, int height);

    public final native long create(String handle);

    public final native void destroy(long handle);

    public final native int libraryVersion();

    public final native String bidiVersion();

    private static final boolean isAvailable;

}
