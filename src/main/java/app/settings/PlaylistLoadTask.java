/*
 * A coroutine body that loads one playlist's category list from CatalogueCache, using the settings
 * activity as the context. invoke builds a fresh instance through create and runs its body
 * straight away, so the category list becomes the task's result. The body has no suspension point.
 */
package app.settings;

import java.util.List;

import kotlin.collections.EmptyList;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class PlaylistLoadTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final SettingsHubActivity activity;

   public final PlaylistEntity playlist;

   public PlaylistLoadTask(SettingsHubActivity activity, PlaylistEntity playlist, Continuation continuation) {
      super(2, continuation);
      this.activity = activity;
      this.playlist = playlist;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      // The value argument is ignored. Each run builds a fresh CatalogueCache from the activity.
      return new PlaylistLoadTask(activity, playlist, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // The unit value passed in only feeds throwOnFailure at the start of the body; it is
      // otherwise unused.
      return ((PlaylistLoadTask) this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      kotlin.ResultKt.throwOnFailure(state);
      // The lookup is keyed by the playlist's id. A non-null result from the cache is returned
      // unchanged.
      List categories = (new CatalogueCache(activity)).getCategories(playlist.getId());
      List result = categories;
      // A null result from getCategories is replaced with the empty list, so callers are not given null
      // by this task.
      if (categories == null) {
         result = EmptyList.INSTANCE;
      }

      return result;
   }
}
