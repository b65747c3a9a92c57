package app.search;

import java.util.Collection;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.ui.search.SearchActivity;

/**
 * Resume state for SearchActivity.collectChannelsForKeys, which keeps an activity and a Collection
 * across suspension in L$0 and L$1. invokeSuspend saves the resumed value and calls
 * collectChannelsForKeys again with the activity and this object.
 */
public final class SearchUpdateContinuation extends ContinuationImpl {
   public SearchActivity L$0;
   public Collection L$1;
   public int label;
   public Object result;
   public final SearchActivity activity;

   public SearchUpdateContinuation(SearchActivity activity, ContinuationImpl completion) {
      super(completion);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks this call as a resumption of the suspended function.
      this.label |= Integer.MIN_VALUE;
      return SearchActivity.collectChannelsForKeys(this.activity, null, null, this);
   }
}
