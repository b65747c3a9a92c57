package tv.mitalin.iptv.ui.multiview;

import kotlin.ranges.RangesKt;

public final class MultiviewBudget {

    public static final MultiviewBudget INSTANCE = new MultiviewBudget();

    private MultiviewBudget() {
    }

    // A tenth of the given memory, clamped between 4 MiB and 36 MiB.
    public final int totalBytes(long maxMemoryBytes) {
        // For example, 256 MiB of memory gives 26843545 bytes, about 25.6 MiB.
        long j = maxMemoryBytes / 10;
        return (int) RangesKt.coerceIn(j, 4194304L, 37748736L);
    }

    // Splits the budget over 1 to 9 tiles, never below 128 KiB per tile.
    public final int bytesPerTile(int totalBytes, int tileCount) {
        // Tile count is clamped to 1..9, so 0 tiles divides by 1 and 12 tiles by 9.
        int tileBytes = totalBytes / RangesKt.coerceIn(tileCount, 1, 9);
        if (tileBytes < 131072) {
            return 131072;
        }
        return tileBytes;
    }
}
