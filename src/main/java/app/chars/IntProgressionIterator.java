/*
 * Walks an int progression from first toward last by step, handing out values through nextInt or
 * the boxed next. The constructor decides from the sign of step whether the progression is empty,
 * and nextInt clears hasRemaining only when it hits last exactly.
 */
package app.chars;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.MappedMarker;

/**
 * An iterator that goes through the [IntProgression].
 */
public final class IntProgressionIterator implements Iterator, MappedMarker {
   public boolean hasRemaining;
   public final int last;
   public int next;
   public final int step;
   
   public final int nextInt() {
      int value = next;
      // Reaching last ends the walk: with first 1, last 3 and step 1 the calls return 1, 2, 3, and
      // a fourth call throws.
      if (value == last) {
         if (!hasRemaining)
            throw new NoSuchElementException();
         hasRemaining = false;
      } else {
         next += step;
      }
      
      return value;
   }
   
   @Override
   public final boolean hasNext() {
      return hasRemaining;
   }
   
   @Override
   public final Object next() {
      return this.nextInt();
   }
   
   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
   
   public IntProgressionIterator(int first, int last, int step) {
      boolean hasElements = true;
      this.step = step;
      this.last = last;
      if (step > 0) {
         if (first > last) {
            hasElements = false;
         }
      } else if (first < last) {
         hasElements = false;
      }
      
      this.hasRemaining = hasElements;
      if (!hasElements) {
         first = last;
      }
      
      this.next = first;
   }
}
