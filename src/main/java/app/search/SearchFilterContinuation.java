/*
 * Coroutine body that turns the captured channels, guide entries, favorites, playlist map,
 * categories, tags and display flags into result rows by passing them all to
 * SearchResultsLoader.buildResultRows, and returns its value. create copies every captured field
 * into a new instance for the given completion, and invoke runs that copy once with Unit. The
 * argument order differs from the constructor's: ids moves from first to last, and activity, tags
 * and ascending follow filter.
 */
package app.search;

import java.util.List;
import java.util.Map;
import java.util.Set;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.ui.search.SearchActivity;

public final class SearchFilterContinuation extends SuspendLambda implements TwoArgFunction {
   public final boolean ascending;
   public final List categories;
   public final List channels;
   public final boolean compactMode;
   public final List epgEntries;
   public final List favorites;
   public final EventDialog filter;
   public final Set ids;
   public final Map playlistMap;
   public final boolean showAdult;
   public final boolean showHidden;
   public final List tags;
   public final SearchActivity activity;

   public SearchFilterContinuation(Set ids, List channels, List epgEntries, List favorites, Map playlistMap, List categories, boolean showHidden, boolean showAdult, boolean compactMode, EventDialog filter, SearchActivity activity, List tags, boolean ascending, Continuation completion) {
      super(2, completion);
      this.ids = ids;
      this.channels = channels;
      this.epgEntries = epgEntries;
      this.favorites = favorites;
      this.playlistMap = playlistMap;
      this.categories = categories;
      this.showHidden = showHidden;
      this.showAdult = showAdult;
      this.compactMode = compactMode;
      this.filter = filter;
      this.activity = activity;
      this.tags = tags;
      this.ascending = ascending;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      List tags = this.tags;
      boolean ascending = this.ascending;
      // Every field has to be passed through here; a new captured value means changing the
      // constructor, this call and the call in invokeSuspend together.
      return new SearchFilterContinuation(this.ids, this.channels, this.epgEntries, this.favorites, this.playlistMap, this.categories, this.showHidden, this.showAdult, this.compactMode, this.filter, this.activity, tags, ascending, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((SearchFilterContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      Set ids = this.ids;
      SearchActivity activity = this.activity;
      List tags = this.tags;
      // The body has no suspension point, so the whole build runs in one step on the coroutine's
      // thread.
      return SearchResultsLoader.buildResultRows(this.channels, this.epgEntries, this.favorites, this.playlistMap, this.categories, this.showHidden, this.showAdult, this.compactMode, this.filter, activity, tags, this.ascending, ids);
   }
}
