/*
 * Groups a formats map, a list of samples and an absoluteTimestamps flag, and finds the earliest
 * sample time. equals, hashCode and toString cover all three fields.
 */
package tv.mitalin.iptv.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

public final class RecordingSamples {
    public final LinkedHashMap formats;
    public final ArrayList samples;
    public final boolean absoluteTimestamps;

    public RecordingSamples(final LinkedHashMap formats, final ArrayList samples, final boolean absoluteTimestamps) {
        this.formats = formats;
        this.samples = samples;
        this.absoluteTimestamps = absoluteTimestamps;
    }

    /**
     * Scans the samples once, seeding with the first sample's getTimeUs and keeping any smaller
     * later value; for example, times 500, 200 and 900 give 200. An empty list throws IOException
     * instead of returning a value.
     */
    public final long getMinimumTimestamp()
            throws IOException {
        Iterator iterator = this.samples.iterator();
        Long minimum;
        if (!iterator.hasNext()) {
            minimum = null;
        } else {
            minimum = ((RecordingSample) iterator.next()).getTimeUs();
            while (iterator.hasNext()) {
                final Long time = ((RecordingSample) iterator.next()).getTimeUs();
                // Strictly greater, so a tie keeps the earlier value.
                if (((Comparable) minimum).compareTo(time) > 0) {
                    minimum = time;
                }
            }
        }
        if (minimum == null) {
            throw new IOException("HLS segment has no audio/video samples");
        }
        return minimum;
    }

    @Override
    public final boolean equals(final Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof RecordingSamples)) {
            return false;
        } else {
            RecordingSamples recordingSamples = (RecordingSamples) o;
            return formats.equals(recordingSamples.formats) && samples.equals(recordingSamples.samples) && absoluteTimestamps == recordingSamples.absoluteTimestamps;
        }
    }

    @Override
    public final int hashCode() {
        // 1231 and 1237 are Boolean.hashCode's values for true and false. The fields used are the
        // ones equals compares, so equal instances hash alike.
        return (samples.hashCode() + formats.hashCode() * 31) * 31 + (absoluteTimestamps ? 1231 : 1237);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("RecordingSamples(formats=");
        sb.append(formats);
        sb.append(", samples=");
        sb.append(samples);
        sb.append(", absoluteTimestamps=");
        return sb.append(absoluteTimestamps).append(")").toString();
    }
}
