/*
 * Coroutine body that keeps those of the activity's channels whose playlist id is a key of
 * playlistMap and, when playlistId is set, also equals it. The result is a new ArrayList in the
 * activity's order, and invoke runs a fresh instance for the completion with Unit. Unlike
 * PlaylistChannelsContinuation, a null playlistId here keeps channels instead of none.
 */
package app.search;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import app.coroutines.types.TwoArgFunction;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;

import tv.mitalin.iptv.data.model.Channel;
import tv.mitalin.iptv.ui.search.SearchActivity;

public final class PlaylistFilterContinuation extends SuspendLambda implements TwoArgFunction {
   public final Map playlistMap;
   public final Long playlistId;
   public final SearchActivity activity;

   public PlaylistFilterContinuation(SearchActivity activity, Map playlistMap, Long playlistId, Continuation completion) {
      super(2, completion);
      this.activity = activity;
      this.playlistMap = playlistMap;
      this.playlistId = playlistId;
   }

   @Override
   public final Continuation create(Object value, Continuation completion) {
      Map playlistMap = this.playlistMap;
      Long playlistId = this.playlistId;
      return new PlaylistFilterContinuation(this.activity, playlistMap, playlistId, completion);
   }

   @Override
   public final Object invoke(Object scope, Object completion) {
      return ((PlaylistFilterContinuation)this.create(scope, (Continuation)completion)).invokeSuspend(Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object result) {
      ResultKt.throwOnFailure(result);
      Iterable channels = this.activity.channels;
      Collection filtered = new ArrayList();

      for (Object element : channels) {
         Channel channel = (Channel)element;
         long channelPlaylistId = channel.getPlaylistId();
         // The key is a boxed Long, so the map must be keyed by Long; an Integer key with the same
         // value would not match.
         if (this.playlistMap.containsKey(Long.valueOf(channelPlaylistId))) {
            // Example: map keys 1 and 2 with playlistId 2, and channels in playlists 1, 2 and 3:
            // only the channel in 2 is kept; with a null playlistId, the channels in 1 and 2 are
            // kept.
            Long wanted = this.playlistId;
            // A null playlist id keeps channels of every known playlist.
            if (wanted != null && channel.getPlaylistId() != wanted.longValue()) {
               continue;
            }

            filtered.add(element);
         }
      }

      return filtered;
   }
}
