/*
 * Describes an ascending char progression with a fixed step of 1, whose last value is computed
 * once by AppHelpers.lastProgressionValue and whose iterator starts fresh on each call.
 */
package app.chars;

import java.util.Iterator;

import markers.MappedMarker;
import util.AppHelpers;

/**
 * A progression of values of type `Char`.
 */
public abstract class CharProgression implements Iterable, MappedMarker {
   public final char first;
   public final char last;
   public final int step;
   
   public CharProgression(char first, char endInclusive) {
      this.first = first;
      this.last = (char) AppHelpers.lastProgressionValue(first, endInclusive, 1);
      this.step = 1;
   }
   
   @Override
   public final Iterator iterator() {
      return new CharProgressionIterator(first, last, step);
   }
}
