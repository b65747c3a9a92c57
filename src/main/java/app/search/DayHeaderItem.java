package app.search;

/**
 * Immutable list entry for a day header that carries its label, entry count, catchup flag and
 * collapsed state, with equality over all four fields.
 */
public final class DayHeaderItem extends ListEntry {
   public final boolean collapsed;
   public final int count;
   public final boolean isCatchup;
   public final String label;

   public DayHeaderItem(String label, int count, boolean isCatchup, boolean collapsed) {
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
         if (other instanceof DayHeaderItem) {
            DayHeaderItem item = (DayHeaderItem)other;
            // label is compared with equals and no null check, so it must be non-null.
            if (this.label.equals(item.label) && this.isCatchup == item.isCatchup && this.count == item.count && this.collapsed == item.collapsed) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public int hashCode() {
      // 1231 and 1237 are the values Boolean.hashCode gives for true and false, so this equals
      // hashing each field in turn with the 31 multiplier.
      return ((this.label.hashCode() * 31 + (this.isCatchup ? 1231 : 1237)) * 31 + this.count) * 31 + (this.collapsed ? 1231 : 1237);
   }

   @Override
   public String toString() {
      return "DayHeader(label=" + this.label + ", isCatchup=" + this.isCatchup + ", count=" + this.count + ", collapsed=" + this.collapsed + ")";
   }
}
