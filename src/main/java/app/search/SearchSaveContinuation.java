package app.search;

import app.kotlin.SyncCoordinator;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for SyncCoordinator.autoSave: L$0 and L$1 keep saved locals, label holds the resume
 * point and result holds the value resumed with. invokeSuspend re-enters autoSave with this
 * object.
 */
public final class SearchSaveContinuation extends ContinuationImpl {
   public Object L$0;
   public Object L$1;
   public int label;
   public Object result;

   public SearchSaveContinuation(Continuation completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks this call as a resumption of the suspended function.
      this.label |= Integer.MIN_VALUE;
      return SyncCoordinator.autoSave(null, this);
   }
}
