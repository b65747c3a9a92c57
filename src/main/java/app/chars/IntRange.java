/*
 * Closed int range in which every empty range (first greater than last) counts as one value, so
 * EMPTY, 1..0 and 5..2 compare equal and all hash to -1.
 */
package app.chars;

/**
 * A range of values of type `Int`.
 */
public final class IntRange extends IntProgression {
   public static final IntRange EMPTY = new IntRange(1, 0, 1);
   
   @Override
   public final boolean equals(Object obj) {
      boolean res;
      if (obj instanceof IntRange) {
         if (!this.isEmpty() || !((IntRange) obj).isEmpty()) {
            IntRange other = (IntRange) obj;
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
      // Non-empty ranges hash as first * 31 + last, so 1..3 gives 34.
      return this.isEmpty() ? -1 : this.first * 31 + this.last;
   }
   
   @Override
   public final boolean isEmpty() {
      return this.first > this.last;
   }
   
   @Override
   public final String toString() {
      return this.first + ".." + this.last;
   }
   
   public IntRange(int first, int last) {
      super(first, last, 1);
   }
   
   public IntRange(int first, int last, int step) {
      super(first, last, step);
   }
   
   public final boolean contains(int value) {
      // Checks the bounds only; step plays no part.
      return this.first <= value && value <= this.last;
   }
}
