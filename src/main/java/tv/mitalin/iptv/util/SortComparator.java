package tv.mitalin.iptv.util;

import app.model.Pair;
import app.kotlin.AppHelpers;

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
                return AppHelpers.compareNullable(((HlsAudioRendition) obj2).isDefault, ((HlsAudioRendition) obj).isDefault);
            case 1:
                return AppHelpers.compareNullable(((SampleBatch) obj).segment.sequenceNumber, ((SampleBatch) obj2).segment.sequenceNumber);
            case 2:
                return AppHelpers.compareNullable(((File) obj2).getName(), ((File) obj).getName());
            case 3:
                return AppHelpers.compareNullable(((File) obj2).getName(), ((File) obj).getName());
            default:
                Pair pair = (Pair) obj;
                Object severityLevels = ContentAdvisoryDefaults.severityLevels;
                Integer num = (Integer) ((Map) severityLevels).get(pair.second);
                Integer level = num != null ? num.intValue() : 3;
                Integer num2 = (Integer) ((Map) severityLevels).get(((Pair) obj2).second);
                return AppHelpers.compareNullable(level, num2 != null ? num2.intValue() : 3);
        }
    }
}
