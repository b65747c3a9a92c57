/*
 * Comparator that moves saved items ahead of the rest: saved leagues first in modes 0 and 2, live
 * events first in mode 1 unless the teams filter is on, and saved sports first in any other mode.
 * Each mode compares a key with only two values, so items with equal keys keep whatever order the
 * sort gives ties.
 */
package app.sports.hub;

import java.util.Comparator;
import java.util.Set;

import kotlin.comparisons.ComparisonsKt;
import tv.mitalin.iptv.data.sports.SportsEvent;
import tv.mitalin.iptv.data.sports.SportsLeague;
import tv.mitalin.iptv.data.sports.SportsStatus;
import tv.mitalin.iptv.data.sports.SportsText;
import tv.mitalin.iptv.ui.sports.SportsHubActivity;
import tv.mitalin.iptv.ui.sports.SportsHubActivity.SportsHubCompanion;

public final class SportsSortComparator implements Comparator {
    public final int mode;
    public final SportsHubActivity hub;

    public SportsSortComparator(SportsHubActivity hubActivity, int mode) {
        this.mode = mode;
        this.hub = hubActivity;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            case 0:
                SportsLeague l1 = (SportsLeague)o1;
                SportsHubCompanion companion = SportsHubActivity.dateFormatCache;
                SportsHubActivity hubActivity = this.hub;
                // The key is "not saved", and false sorts before true, so comparing a saved league
                // with an unsaved one returns a negative value. The saved-id set is fetched again
                // for each side of every comparison.
                Boolean leagueResult1 = !hubActivity.getPreferences().savedLeagueIds().contains(l1.getId());
                SportsLeague l2 = (SportsLeague)o2;
                Boolean leagueResult2 = !hubActivity.getPreferences().savedLeagueIds().contains(l2.getId());
                return ComparisonsKt.compareValues(leagueResult1, leagueResult2);
            case 1:
                SportsEvent e1 = (SportsEvent)o1;
                SportsHubCompanion companion2 = SportsHubActivity.dateFormatCache;
                SportsHubActivity hubActivity2 = this.hub;
                // While the teams filter is active both keys are 1, so every pair compares equal
                // and this mode imposes no order.
                Integer eventResult1 = (!hubActivity2.isTeamsFilterActive() && e1.getStatus() == SportsStatus.LIVE) ? 0 : 1;
                SportsEvent e2 = (SportsEvent)o2;
                Integer eventResult2 = (!hubActivity2.isTeamsFilterActive() && e2.getStatus() == SportsStatus.LIVE) ? 0 : 1;
                return ComparisonsKt.compareValues(eventResult1, eventResult2);
            case 2:
                SportsLeague s1 = (SportsLeague)o1;
                SportsHubCompanion companion3 = SportsHubActivity.dateFormatCache;
                SportsHubActivity hubActivity3 = this.hub;
                Boolean r1 = !hubActivity3.getPreferences().savedLeagueIds().contains(s1.getId());
                SportsLeague s2 = (SportsLeague)o2;
                Boolean r2 = !hubActivity3.getPreferences().savedLeagueIds().contains(s2.getId());
                return ComparisonsKt.compareValues(r1, r2);
            default:
                // Saved sports sort first: "not saved" is false for them.
                String sport1 = (String)o1;
                SportsHubCompanion companion4 = SportsHubActivity.dateFormatCache;
                SportsHubActivity hubActivity4 = this.hub;
                Set<String> savedSports = hubActivity4.getPreferences().savedSports();
                Boolean notSaved1 = true;
                for (String savedName : savedSports) {
                    // Matching uses sameSport rather than equals and stops at the first saved name
                    // that matches. An empty saved set makes every sport compare equal.
                    if (SportsText.INSTANCE.sameSport(savedName, sport1)) {
                        notSaved1 = false;
                        break;
                    }
                }
                String sport2 = (String)o2;
                Set<String> saved2 = hubActivity4.getPreferences().savedSports();
                Boolean notSaved2 = true;
                for (String spName : saved2) {
                    if (SportsText.INSTANCE.sameSport(spName, sport2)) {
                        notSaved2 = false;
                        break;
                    }
                }
                return ComparisonsKt.compareValues(notSaved1, notSaved2);
        }
    }
}
