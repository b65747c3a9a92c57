/*
 * Defines three overlay sizes, each carrying a fixed fraction. The values grow from 0.22 to 0.36
 * in declaration order and are read back through getFraction.
 */
package tv.mitalin.iptv.ui.multiview;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public enum OverlaySize {
    SMALL(0.22f),
    MEDIUM(0.28f),
    LARGE(0.36f);

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    private final float fraction;

    OverlaySize(float f) {
        this.fraction = f;
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final float getFraction() {
        return this.fraction;
    }
}
