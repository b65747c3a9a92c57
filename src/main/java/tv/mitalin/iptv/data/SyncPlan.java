/*
 * Immutable value grouping a map of changed entries with JSON arrays of removed, acknowledged and
 * pending items, compared and hashed over all four fields.
 */
package tv.mitalin.iptv.data;

import com.google.gson.JsonArray;

import java.util.LinkedHashMap;

public final class SyncPlan {
    public final LinkedHashMap changed;
    public final JsonArray removed;
    public final JsonArray acknowledgement;
    public final JsonArray pending;

    /**
     * The fourth argument is stored as pending. No argument may be null, because hashCode and
     * equals call methods on every field.
     */
    public SyncPlan(LinkedHashMap changed, JsonArray removed, JsonArray acknowledgement, JsonArray remaining) {
        this.changed = changed;
        this.removed = removed;
        this.acknowledgement = acknowledgement;
        this.pending = remaining;
    }

    @Override
    public final int hashCode() {
        // Each step multiplies by 31 before adding the next field's hash, so field order matters,
        // and int overflow wraps.
        int i = this.changed.hashCode() * 31;
        int i1 = (this.removed.hashCode() + i) * 31;
        int i2 = (this.acknowledgement.hashCode() + i1) * 31;
        return this.pending.hashCode() + i2;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof SyncPlan) {
                SyncPlan plan = (SyncPlan)obj;
                if (this.changed.equals(plan.changed)
                        && this.removed.equals(plan.removed)
                        && this.acknowledgement.equals(plan.acknowledgement)
                        && this.pending.equals(plan.pending)) {
                    return true;
                }
            }

            return false;
        }

        return true;
    }

    @Override
    public final String toString() {
        // The text begins with Plan and uses each field's own toString.
        return "Plan(changed=" + this.changed + ", removed=" + this.removed + ", acknowledgement=" + this.acknowledgement + ", pending=" + this.pending + ")";
    }
}
