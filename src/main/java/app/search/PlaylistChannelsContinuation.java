/*
 * Coroutine body that returns a new ArrayList of the activity's channels whose playlist id equals
 * the captured playlistId, in the activity's order. invoke builds a fresh instance for the
 * completion and runs it at once with Unit. The activity's channels field is read when the body
 * runs, not when the coroutine is created.
 */
package app.search;

import java.util.ArrayList;
import java.util.Collection;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.search.SearchActivity;

public final class PlaylistChannelsContinuation extends SuspendLambda implements TwoArgFunction {
   public final SearchActivity activity;
   public final Long playlistId;

   public PlaylistChannelsContinuation(SearchActivity activity, Long playlistId, Continuation completion) {
      super(2, completion);
      this.activity = activity;
      this.playlistId = playlistId;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      return new PlaylistChannelsContinuation(this.activity, this.playlistId, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((PlaylistChannelsContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      Iterable channels = this.activity.channels;
      Collection filtered = new ArrayList();

      for (Object element : channels) {
         // Example: with playlistId 7 and channels in playlists 7, 3 and 7, the result holds the
         // first and third channel.
         long channelPlaylistId = ((Channel)element).getPlaylistId();
         Long wanted = this.playlistId;
         // Only channels of the requested playlist are kept; no playlist keeps none.
         if (wanted == null || channelPlaylistId != wanted.longValue()) {
            continue;
         }

         filtered.add(element);
      }

      return filtered;
   }
}
