/*
 * Search row for a day header with the same four fields and the same equality, hashing and text as
 * DayHeaderItem. It is never equal to a DayHeaderItem, because equals accepts only DayHeaderRow.
 */
package app.search;

public final class DayHeaderRow extends SearchRow {
   public final boolean collapsed;
   public final int count;
   public final boolean isCatchup;
   public final String label;

   public DayHeaderRow(String label, int count, boolean isCatchup, boolean collapsed) {
      this.label = label;
      this.isCatchup = isCatchup;
      this.count = count;
      this.collapsed = collapsed;
   }

   @Override
   public boolean equals(Object other) {
      if (this == other) {
         return true;
      } else {
         if (other instanceof DayHeaderRow) {
            DayHeaderRow row = (DayHeaderRow)other;
            if (this.label.equals(row.label) && this.isCatchup == row.isCatchup && this.count == row.count && this.collapsed == row.collapsed) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int hashCode() {
      // The booleans map to 1231 for true and 1237 for false, as Boolean.hashCode does, and are
      // folded in with 31.
      return ((this.label.hashCode() * 31 + (this.isCatchup ? 1231 : 1237)) * 31 + this.count) * 31 + (this.collapsed ? 1231 : 1237);
   }

   @Override
   public String toString() {
      return "DayHeader(label=" + this.label + ", isCatchup=" + this.isCatchup + ", count=" + this.count + ", collapsed=" + this.collapsed + ")";
   }
}
