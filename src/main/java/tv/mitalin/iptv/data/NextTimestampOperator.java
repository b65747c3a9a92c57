package tv.mitalin.iptv.data;

import java.util.function.LongUnaryOperator;

// Returns a timestamp that is at least the current time and strictly after the previous value.
public final class NextTimestampOperator implements LongUnaryOperator {
    public final int mode;

    public NextTimestampOperator(int mode) {
        this.mode = mode;
    }

    @Override
    public final long applyAsLong(long time) {
        // Both branches compute the same value; mode does not change the result.
        if (mode != 0) {
            // A previous value of 1000 with the clock at 900 gives 1001; with the clock at 2000 it
            // gives 2000. At Long.MAX_VALUE, time + 1 wraps negative, so the clock wins.
            return Math.max(System.currentTimeMillis(), time + 1);
        }
        return Math.max(time + 1, System.currentTimeMillis());
    }

    public final LongUnaryOperator andThen(LongUnaryOperator after) {
        return LongUnaryOperator.super.andThen(after);
    }

    public final LongUnaryOperator compose(LongUnaryOperator before) {
        return LongUnaryOperator.super.compose(before);
    }
}
