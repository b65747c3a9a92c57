/*
 * Comparator whose ordering is chosen by the type passed to the constructor. 0 puts default audio
 * renditions first, 1 orders sample batches by ascending segment sequence, and 2 and 3 order files
 * by name in descending order. Any other value orders pairs by the severity level that
 * ContentAdvisoryDefaults.severityLevels maps their second element to, in ascending order.
 */
package tv.mitalin.iptv.util;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

import java.io.File;
import java.util.Comparator;
import java.util.Map;

public final class SortComparator implements Comparator {
    public final int switching_field;

    public SortComparator(int type) {
        this.switching_field = type;
    }

    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        switch (this.switching_field) {
            case 0:
                // The arguments are swapped, so a true isDefault sorts before false.
                return ComparisonsKt.compareValues((Boolean) ((HlsAudioRendition) obj2).isDefault(), (Boolean) ((HlsAudioRendition) obj).isDefault());
            case 1:
                return ComparisonsKt.compareValues((Long) ((SampleBatch) obj).getSegment().getSequence(), (Long) ((SampleBatch) obj2).getSegment().getSequence());
            case 2:
                return ComparisonsKt.compareValues(((File) obj2).getName(), ((File) obj).getName());
            case 3:
                return ComparisonsKt.compareValues(((File) obj2).getName(), ((File) obj).getName());
            default:
                Pair pair = (Pair) obj;
                Object severityLevels = ContentAdvisoryDefaults.severityLevels;
                Integer num = (Integer) ((Map) severityLevels).get(pair.getSecond());
                // An unmapped value counts as level 3; for example, against a value mapped to 1 it
                // compares as 3 against 1 and sorts after it.
                Integer level = num != null ? num.intValue() : 3;
                Integer num2 = (Integer) ((Map) severityLevels).get(((Pair) obj2).getSecond());
                return ComparisonsKt.compareValues(level, (Integer) (num2 != null ? num2.intValue() : 3));
        }
    }
}
