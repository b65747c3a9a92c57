/*
 * Closed long range with value semantics in which every empty range (first greater than last)
 * equals every other and hashes to -1.
 */
package app.chars;

/**
 * A range of values of type `Long`.
 */
public final class LongRange extends LongProgression {
   public static final LongRange EMPTY = new LongRange(1L, 0L);
   
   @Override
   public final boolean equals(Object obj) {
      boolean res;
      if (obj instanceof LongRange) {
         LongRange other = (LongRange) obj;
         if (this.first <= this.last || other.first <= other.last) {
            if (this.first != other.first || this.last != other.last)
               return false;
         }
         res = true;
      } else {
         res = false;
      }
      return res;
   }
   
   @Override
   public final int hashCode() {
      // Each bound is folded to 32 bits by xoring its high half into its low half, then the two
      // are combined as 31 * first + last; 1..3 gives 34.
      return this.first > this.last ? -1 : (int) (((long) 31 * (this.first ^ (this.first >>> 32)) + (this.last ^ (this.last >>> 32))));
   }
   
   @Override
   public final String toString() {
      return this.first + ".." + this.last;
   }
   
   public LongRange(long first, long last) {
      super(first, last);
   }
}
