/*
 * Bridges to the native dovi library. The static initializer tries to load it and records success
 * in available. convertRpu calls the native converter only while available is true and otherwise
 * returns its input unchanged.
 */
package tv.mitalin.iptv.util;

import kotlin.ResultKt;

import kotlin.Result;

public final class LibDoviBridge {
    public static final boolean available;

    public static final LibDoviBridge INSTANCE = new LibDoviBridge();
    /**
     * A fixed flags value passed as the third argument to the native conversion call.
     */
    private static final int ALLOW_8_TO_5 = 8;

    static {
        boolean z;
        try {
            // Any Throwable from loading, such as UnsatisfiedLinkError, leaves available false
            // instead of failing class initialisation.
            System.loadLibrary("dovi");
            Object objNativeVersion;
            try {
                // A failure of the version probe is caught here and turned into "unknown", so it
                // does not stop available from being set to true.
                objNativeVersion = INSTANCE.nativeVersion();
            } catch (Throwable th) {
                objNativeVersion = ResultKt.createFailure(th);
            }
            String version = (String) (objNativeVersion instanceof Result.Failure ? "unknown" : objNativeVersion);
            z = true;
        } catch (Throwable th2) {
            z = false;
        }
        available = z;
    }

    // Returns the converted RPU, or the input unchanged when conversion is unavailable or fails.
    public final byte[] convertRpu(int mode, byte[] rpu) {
        if (available) {
            try {
                // A null result or any Throwable from the native call falls through to returning
                // rpu itself. A non-null input therefore always yields a non-null array.
                byte[] bArrNativeConvertRpu = nativeConvertRpu(rpu, mode, ALLOW_8_TO_5);
                if (bArrNativeConvertRpu != null) {
                    return bArrNativeConvertRpu;
                }
            } catch (Throwable th) {
            }
        }
        return rpu;
    }

    private final native byte[] nativeConvertRpu(byte[] rpu, int mode, int flags);

    private final native String nativeVersion();
}
