/*
 * Coroutine body that builds search rows for a query by calling the activity's buildSearchRows
 * with the captured filter, four channel lists, query text and recallIds, and returns its result.
 * create copies every captured value into a new instance for the given completion, and invoke runs
 * that copy once with Unit. The lists are held by reference, so the rows reflect their contents at
 * the time the body runs.
 */
package app.search;

import java.util.List;
import java.util.Set;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.ui.search.SearchActivity;

public final class SearchQueryContinuation extends SuspendLambda implements TwoArgFunction {
   public final List channelsA;
   public final List channelsB;
   public final List channelsC;
   public final List channelsD;
   public final EventDialog filter;
   public final String query;
   public final Set recallIds;
   public final SearchActivity activity;

   public SearchQueryContinuation(SearchActivity activity, EventDialog filter, List channelsA, List channelsB, List channelsC, List channelsD, String query, Set recallIds, Continuation completion) {
      super(2, completion);
      this.activity = activity;
      this.filter = filter;
      this.channelsA = channelsA;
      this.channelsB = channelsB;
      this.channelsC = channelsC;
      this.channelsD = channelsD;
      this.query = query;
      this.recallIds = recallIds;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      String query = this.query;
      Set recallIds = this.recallIds;
      return new SearchQueryContinuation(this.activity, this.filter, this.channelsA, this.channelsB, this.channelsC, this.channelsD, query, recallIds, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SearchQueryContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      // The arguments follow the constructor's order after the activity: filter, lists A to D,
      // query, then recallIds.
      return this.activity.buildSearchRows(this.filter, this.channelsA, this.channelsB, this.channelsC, this.channelsD, this.query, this.recallIds);
   }
}
