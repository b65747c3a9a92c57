package app.search;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.ui.search.SearchActivity;

/**
 * Resume state for SearchActivity.loadSearchIndex, which keeps an activity and a SearchTimingState
 * across suspension in L$0 and L$1. invokeSuspend records the resumed value, flags the resumption
 * and calls loadSearchIndex again with the captured activity and this object.
 */
public final class SearchTimingContinuation extends ContinuationImpl {
   public SearchActivity L$0;
   public SearchTimingState L$1;
   public int label;
   public Object result;
   public final SearchActivity activity;

   public SearchTimingContinuation(SearchActivity activity, ContinuationImpl completion) {
      super(completion);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks this call as a resumption of the suspended function.
      this.label |= Integer.MIN_VALUE;
      return SearchActivity.loadSearchIndex(this.activity, this);
   }
}
