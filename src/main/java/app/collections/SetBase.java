/*
 * Adapts AbstractSet so subclasses supply count(); the final size() simply returns it.
 */
package app.collections;

import java.util.AbstractSet;
import java.util.Set;

public abstract class SetBase extends AbstractSet implements Set, b1.b_2 {
   public SetBase() {}

   public SetBase(int i) {}

   public abstract int count();

   @Override
   public final int size() {
      return this.count();
   }
}
