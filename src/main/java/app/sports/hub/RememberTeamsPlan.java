/*
 * Value object grouping three collections, with equals, hashCode and toString all built from the
 * three fields in declaration order.
 */
package app.sports.hub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class RememberTeamsPlan {
    public final ArrayList badges;
    public final HashMap catalogueUpdates;
    public final List toPersist;

    public RememberTeamsPlan(ArrayList arrayList, HashMap hashMap, List list) {
        this.badges = arrayList;
        this.catalogueUpdates = hashMap;
        this.toPersist = list;
    }

    /**
     * Compares the three collections using their own equals. All three fields must be non-null, or
     * this throws.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof RememberTeamsPlan) {
                RememberTeamsPlan other = (RememberTeamsPlan) obj;
                return this.badges.equals(other.badges) && this.catalogueUpdates.equals(other.catalogueUpdates) && this.toPersist.equals(other.toPersist);
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Computes (badges * 31 + catalogueUpdates) * 31 + toPersist, and int overflow wraps
        // silently. For example, hashes 1, 2 and 3 give (31 + 2) * 31 + 3 = 1026.
        int hash = this.badges.hashCode() * 31;
        int remapHash = this.catalogueUpdates.hashCode();
        return this.toPersist.hashCode() + (((remapHash + hash) * 31));
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("RememberTeamsPlan(badges=");
        sb.append(this.badges);
        sb.append(", catalogueUpdates=");
        sb.append(this.catalogueUpdates);
        sb.append(", toPersist=");
        sb.append(this.toPersist);
        sb.append(")");
        return sb.toString();
    }
}
