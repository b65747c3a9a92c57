package app.chars;

import java.util.Iterator;

import markers.MappedMarker;

/**
 * A progression of values of type `Long`.
 */
public abstract class LongProgression implements Iterable, MappedMarker {
   public final long first;
   public final long last;
   public final long step;
   
   /**
    * Creates LongProgression within the specified bounds of a closed range.
    *
    * The progression is defined with the `first` value equal to [start], the `last` value equal to
    * the last value in the range that is reachable from [start] using [step] steps,
    * and the [step] value of 1.
    * If the progression is empty, its first value is generally greater than its last value.
    *
    * @param start the start of the range.
    * @param endInclusive the inclusive end of the range.
    */
   public LongProgression(long start, long endInclusive) {
      // first is stored before start is reused as scratch space below.
      this.first = start;
      long remainder;
      // Any value modulo 1 is 0, so the adjustment subtracts 0 and last equals endInclusive. For
      // example 3..7 gives last 7. When start is not below the end, the branch is skipped and last
      // is still endInclusive, so 9..4 stays empty with first above last.
      if (start < endInclusive) {
         remainder = endInclusive % 1L;
         long endMod = remainder;
         if (remainder < 0L) {
            endMod = remainder + 1L;
         }
         
         remainder = start % 1L;
         long startMod = remainder;
         if (remainder < 0L) {
            startMod = remainder + 1L;
         }
         
         endMod -= startMod;
         remainder = endMod % 1L;
         start = remainder;
         if (remainder < 0L) {
            start = remainder + 1L;
         }
         
         endInclusive -= start;
      }
      
      remainder = endInclusive;
      this.last = remainder;
      this.step = 1L;
   }
   
   @Override
   public final Iterator iterator() {
      return new LongProgressionIterator(first, last, step);
   }
}
