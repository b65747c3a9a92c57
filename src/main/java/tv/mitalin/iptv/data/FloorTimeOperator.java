/*
 * Clamps a time so it never falls below a fixed floor, packaged as a LongUnaryOperator.
 */
package tv.mitalin.iptv.data;

import java.util.function.LongUnaryOperator;

public final class FloorTimeOperator implements LongUnaryOperator {
    public final long $floor;

    public FloorTimeOperator(long flor) {
        this.$floor = flor;
    }

    /**
     * andThen and compose delegate to the interface defaults.
     */
    public final LongUnaryOperator andThen(LongUnaryOperator after) {
        return LongUnaryOperator.super.andThen(after);
    }

    @Override
    public final long applyAsLong(long time) {
        // Times at or above the floor pass unchanged: with floor 1000, 900 gives 1000 and 1500
        // gives 1500.
        return Math.max(time, $floor);
    }

    public final LongUnaryOperator compose(LongUnaryOperator before) {
        return LongUnaryOperator.super.compose(before);
    }
}
