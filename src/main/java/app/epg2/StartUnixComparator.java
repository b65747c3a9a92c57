/*
 * Comparator on programme start times, chosen by kind. Kind 0 sorts EpgTimelineProgramme newest
 * first, kind 1 sorts EpgProgrammeEntity oldest first, and any other kind sorts
 * EpgTimelineProgramme oldest first.
 */
package app.epg2;

import java.util.Comparator;

import tv.mitalin.iptv.data.db.EpgProgrammeEntity;
import tv.mitalin.iptv.data.db.EpgTimelineProgramme;

public final class StartUnixComparator implements Comparator {
    public final int kind;
    public StartUnixComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a_obj, Object b_obj) {

        switch (this.kind) {
            case 0:
                // The arguments are swapped for descending order; with starts 100 and 200 the
                // result is positive, so 200 comes first.
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgTimelineProgramme) b_obj).getStartUnix(), ((EpgTimelineProgramme) a_obj).getStartUnix());
            case 1:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgProgrammeEntity) a_obj).getStartUnix(), ((EpgProgrammeEntity) b_obj).getStartUnix());
            default:
                return kotlin.comparisons.ComparisonsKt.compareValues(((EpgTimelineProgramme) a_obj).getStartUnix(), ((EpgTimelineProgramme) b_obj).getStartUnix());

        }
    }
}
