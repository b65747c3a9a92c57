/*
 * IOException with a fixed message, signalling an upload that a newer profile snapshot replaced.
 */
package tv.mitalin.iptv.data;

import java.io.IOException;

public final class WatchStateSupersededException extends IOException {
    public WatchStateSupersededException() {
        super("A newer profile snapshot superseded this upload.");
    }
}
