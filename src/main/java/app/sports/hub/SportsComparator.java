/*
 * Comparator whose kind selects one of three orders: team names ascending, event start time
 * ascending with undated events last, or start time descending with undated events also last.
 * Elements are cast according to the kind, so passing teams to an event kind, or events to a team
 * kind, throws ClassCastException.
 */
package app.sports.hub;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import tv.mitalin.iptv.data.sports.SportsEvent;
import tv.mitalin.iptv.data.sports.SportsTeam;

public final class SportsComparator implements Comparator {
    public final int kind;

    public SportsComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.kind) {
            case 0:
                // Kinds 0, 2, 5, 6, 7 and 8 all order teams by name through compareValues, which
                // places a null name before any non-null one.
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 1:
                SportsEvent one = (SportsEvent)o1;
                Long first = one.getStartUnix();
                // A missing start becomes Long.MAX_VALUE, so undated events sort after every dated
                // one. Kinds 1, 3 and 9 share this ascending order.
                long firstValue = (first != null) ? first.longValue() : Long.MAX_VALUE;

                SportsEvent two = (SportsEvent)o2;
                Long second = two.getStartUnix();
                long secondValue = (second != null) ? second.longValue() : Long.MAX_VALUE;

                return ComparisonsKt.compareValues(firstValue, secondValue);
            case 2:
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 3:
                SportsEvent three = (SportsEvent)o1;
                Long thirdFirst = three.getStartUnix();
                long thirdFirstValue = (thirdFirst != null) ? thirdFirst.longValue() : Long.MAX_VALUE;

                SportsEvent four = (SportsEvent)o2;
                Long thirdSecond = four.getStartUnix();
                long thirdSecondValue = (thirdSecond != null) ? thirdSecond.longValue() : Long.MAX_VALUE;

                return ComparisonsKt.compareValues(thirdFirstValue, thirdSecondValue);
            case 4:
                // The operands are swapped, giving newest first. Starts 100 and 200 give
                // compareValues(200, 100) > 0, so the event at 100 goes after the one at 200.
                SportsEvent five = (SportsEvent)o2;
                Long fourthFirst = five.getStartUnix();
                // Long.MIN_VALUE together with the swap still puts an undated event last. For o1
                // undated and o2 at 200, compareValues(200, MIN_VALUE) > 0, so o1 goes after.
                long fourthFirstValue = (fourthFirst != null) ? fourthFirst.longValue() : Long.MIN_VALUE;

                SportsEvent six = (SportsEvent)o1;
                Long fourthSecond = six.getStartUnix();
                long fourthSecondValue = (fourthSecond != null) ? fourthSecond.longValue() : Long.MIN_VALUE;

                return ComparisonsKt.compareValues(fourthFirstValue, fourthSecondValue);
            case 5:
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 6:
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 7:
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 8:
                return ComparisonsKt.compareValues(((SportsTeam)o1).getName(), ((SportsTeam)o2).getName());
            case 9:
                SportsEvent nine1 = (SportsEvent)o1;
                Long seventhFirst = nine1.getStartUnix();
                long seventhFirstValue = (seventhFirst != null) ? seventhFirst.longValue() : Long.MAX_VALUE;

                SportsEvent nine2 = (SportsEvent)o2;
                Long seventhSecond = nine2.getStartUnix();
                long seventhSecondValue = (seventhSecond != null) ? seventhSecond.longValue() : Long.MAX_VALUE;

                return ComparisonsKt.compareValues(seventhFirstValue, seventhSecondValue);
            default:
                // Any kind not listed, including negative values, uses the same newest-first order
                // as kind 4.
                SportsEvent ten1 = (SportsEvent)o2;
                Long eighthFirst = ten1.getStartUnix();
                long eighthFirstValue = (eighthFirst != null) ? eighthFirst.longValue() : Long.MIN_VALUE;
                SportsEvent ten2 = (SportsEvent)o1;
                Long eighthSecond = ten2.getStartUnix();
                long eighthSecondValue = (eighthSecond != null) ? eighthSecond.longValue() : Long.MIN_VALUE;
                return ComparisonsKt.compareValues(eighthFirstValue, eighthSecondValue);
        }
    }
}
