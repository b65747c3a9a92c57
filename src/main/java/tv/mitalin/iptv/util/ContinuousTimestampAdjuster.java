package tv.mitalin.iptv.util;

public final class ContinuousTimestampAdjuster {

    public long offset;
    public long lastTimestamp = -Long.MAX_VALUE;

    public long altOffset;
    public boolean searching;

    /**
     * Remaining samples in the current search window.
     */
    public int searchBudget;

    /**
     * Counts primary-offset hits during the current search, starting at 1. The alternate offset is only adopted while this is at most 1.
     */
    public int switchCount;

    /**
     * Tracks number of consecutive timestamps that match alternate offset.
     */
    public int hitStreak;

    public final long adjust(int mode, long value) {
        // -Long.MAX_VALUE marks an unset time and is passed through unchanged in every mode.
        if (value == -Long.MAX_VALUE) {
            return value;
        }

        switch (mode) {
            case 1:
            case 2:
                long primaryTs = value + offset;

                // FIRST SAMPLE
                if (lastTimestamp == -Long.MAX_VALUE) {
                    lastTimestamp = primaryTs;
                    return primaryTs;
                }

                // Primary offset lands within the accepted window
                boolean insideRange = primaryTs >= lastTimestamp - 2_000_000L && primaryTs <= lastTimestamp + 10_000_000L;

                if (insideRange) {
                    // lastTimestamp only moves forward, so a slightly earlier sample never pulls
                    // the window back.
                    if (primaryTs > lastTimestamp) {
                        lastTimestamp = primaryTs;
                    }
                    // If we are actively dual-probing, each successful primary reduces our dual budget
                    if (searching) {
                        switchCount++;  // count the primary hit
                        hitStreak = 0;  // reset any streak
                        // Alternate hits draw from the same budget, so a search ends after at most
                        // 64 matching samples.
                        if (--searchBudget <= 0) {
                            searching = false;
                        }
                    }
                    return primaryTs;
                }

                // Otherwise, while searching, try the previous offset
                if (searching && searchBudget > 0) {
                    long altTs = value + altOffset;

                    if (altTs >= lastTimestamp - 2_000_000L && altTs <= lastTimestamp + 10_000_000L) {
                        // Use alternate offset for this sample
                        searchBudget--;
                        hitStreak++;

                        if (altTs > lastTimestamp) {
                            lastTimestamp = altTs;
                        }
                        // If hitStreak >= 3 and switchCount <= 1, lock this offset and exit dual-search.
                        if (switchCount <= 1 && hitStreak >= 3) {
                            offset = altOffset;
                            searching = false;
                            searchBudget = 0;
                            switchCount = 0;
                            hitStreak = 0;
                        }
                        return altTs;
                    }
                }

                // Neither offset fits: continue just after the last timestamp
                long jumpTs = lastTimestamp + 20_000L;
                // The old offset is kept so samples still on the previous timeline can match
                // during the search. Example: last 50,000,000 and value 3,000 give jumpTs
                // 50,020,000 and offset 50,017,000.
                altOffset = offset;      // freeze current as alt
                offset = jumpTs - value; // align new offset so that jumpTs == value + offset
                lastTimestamp = jumpTs;

                // Start (or restart) the search window
                searching = true;
                searchBudget = 64;
                // Starts at 1, so one primary hit raises it to 2 and stops the alternate from
                // being adopted.
                switchCount = 1;
                hitStreak = 0;    // reset any partial “hit” streak

                return jumpTs;

            default:
                // Other modes never update lastTimestamp or start a search; they only read state
                // set by modes 1 and 2.
                long mainTs = value + offset;
                // While searching, prefer whichever offset lands closer to the last timestamp
                if (searching && searchBudget > 0) {
                    long last = lastTimestamp;
                    if (last != -Long.MAX_VALUE) {
                        long otherTs = value + altOffset;
                        // On a tie the primary offset wins.
                        if (Math.abs(otherTs - last) < Math.abs(mainTs - lastTimestamp)) {
                            return otherTs;
                        }
                    }
                }
                return mainTs;
        }
    }
}
