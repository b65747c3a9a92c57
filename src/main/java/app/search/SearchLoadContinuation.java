package app.search;

import java.util.Map;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import tv.mitalin.iptv.ui.search.SearchActivity;

/**
 * Saved state for resuming SearchActivity.resolvePlaybackInfo: the L$ fields and Z$0 hold locals
 * across suspension, label holds the resume point and result holds the value resumed with.
 * invokeSuspend stores that value and re-enters the function with this object.
 */
public final class SearchLoadContinuation extends ContinuationImpl {
   public Object L$0;
   public Object L$1;
   public Object L$2;
   public Map L$3;
   public String L$4;
   public boolean Z$0;
   public int label;
   public Object result;
   public final SearchActivity activity;

   public SearchLoadContinuation(SearchActivity activity, ContinuationImpl completion) {
      super(completion);
      this.activity = activity;
   }

   @Override
   public final Object invokeSuspend(Object result) {
      this.result = result;
      // Marks this call as a resumption of the suspended function.
      this.label |= Integer.MIN_VALUE;
      return SearchActivity.resolvePlaybackInfo(this.activity, null, this);
   }
}
