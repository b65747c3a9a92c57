package app.search;

import tv.mitalin.iptv.ui.search.SearchActivity;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

/**
 * Resume state for SearchActivity.getOrBuildGuideKeyIndex (the cached guide key index). L$0 keeps
 * its one saved local.
 */
public final class SearchResultContinuation extends ContinuationImpl {
   public kotlinx.coroutines.Deferred L$0;
   public int label;
   public Object result;

   public SearchResultContinuation(Continuation completion) {
      super(completion);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks this call as a resumption of the suspended function.
      this.label |= Integer.MIN_VALUE;
      // The arguments are null on resumption; the saved values come from this object.
      return SearchActivity.getOrBuildGuideKeyIndex(null, null, this);
   }
}
