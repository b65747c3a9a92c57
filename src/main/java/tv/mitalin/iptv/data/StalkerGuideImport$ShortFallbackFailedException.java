/*
 * IOException with a fixed message; its fields keep the message and numeric code from both the
 * portal guide attempt and the short EPG fallback attempt. The codes are boxed Integers and may be
 * null.
 */
package tv.mitalin.iptv.data;

import java.io.IOException;

public final class StalkerGuideImport$ShortFallbackFailedException extends IOException {
    public final String fallbackMessage;
    public final Integer portalCode;
    public final String portalMessage;
    public final Integer fallbackCode;

    public StalkerGuideImport$ShortFallbackFailedException(String str, Integer num, String str2, Integer num2) {
        super("Portal guide and short EPG fallback failed");
        this.portalMessage = str;
        this.portalCode = num;
        this.fallbackMessage = str2;
        this.fallbackCode = num2;
    }
}
