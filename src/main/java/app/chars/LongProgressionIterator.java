/*
 * Walks a long progression from first toward last by step, handing out values through nextLong or
 * the boxed next. A positive step needs first <= last and any other step needs first >= last;
 * otherwise the iterator starts empty.
 */
package app.chars;

import java.util.Iterator;
import java.util.NoSuchElementException;

import markers.MappedMarker;

/**
 * An iterator that goes through the [LongProgression].
 */
public final class LongProgressionIterator implements Iterator, MappedMarker {
   public boolean hasRemaining;
   public final long last;
   public long next;
   public final long step;
   
   public final long nextLong() {
      long value = next;
      // Only an exact hit on last clears hasRemaining; the next call after that throws
      // NoSuchElementException.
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
      return this.nextLong();
   }
   
   @Override
   public final void remove() {
      throw new UnsupportedOperationException("Operation is not supported for read-only collection");
   }
   
   public LongProgressionIterator(long first, long last, long step) {
      this.step = step;
      this.last = last;
      boolean hasElements;
      if (step > 0L) {
         if (first <= last) {
            hasElements = true;
         } else {
            hasElements = false;
         }
      } else if (first >= last) {
         hasElements = true;
      } else {
         hasElements = false;
      }
      
      this.hasRemaining = hasElements;
      if (!hasElements) {
         // When the progression is empty, next is parked on last, so a call to nextLong takes the
         // value == last branch and throws.
         first = last;
      }
      
      this.next = first;
   }
}
