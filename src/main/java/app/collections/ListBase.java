/*
 * Adapts AbstractList to subclasses that implement count() and removeAt(). The final size() and
 * remove(int) only forward to them, so subclass behaviour lives in that abstract pair.
 */
package app.collections;

import java.util.AbstractList;
import java.util.List;

public abstract class ListBase extends AbstractList implements List, b1.b_2 {
   public ListBase() {}

   public ListBase(int i) {}

   public abstract int count();

   @Override
   public final int size() {
      return this.count();
   }

   @Override
   public final Object remove(int index) {
      return this.removeAt(index);
   }

   public abstract Object removeAt(int index);
}
