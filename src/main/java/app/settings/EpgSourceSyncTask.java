/*
 * A coroutine body that adds one registered EPG source to a playlist's selected source IDs and
 * then asks the registry to sync that playlist. create copies the four captured values into a new
 * instance for each run. invoke creates that instance and returns whatever its body returns. The
 * body saves the new selection first and only then requests the sync, so the sync call comes after
 * the selection is written.
 */
package app.settings;

import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import tv.mitalin.iptv.data.EpgSourceRegistry;
import tv.mitalin.iptv.data.RegisteredEpgSource;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class EpgSourceSyncTask extends SuspendLambda implements Function2<Object, Object, Object> {
   public final EpgSourceRegistry repository;
   public final PlaylistEntity playlist;
   public final Set ids;
   public final RegisteredEpgSource source;

   public EpgSourceSyncTask(EpgSourceRegistry repository, PlaylistEntity playlist, Set ids, RegisteredEpgSource source, Continuation continuation) {
      super(2, continuation);
      this.repository = repository;
      this.playlist = playlist;
      this.ids = ids;
      this.source = source;
   }

   @Override
   public final Continuation create(Object value, Continuation continuation) {
      Set ids = this.ids;
      RegisteredEpgSource source = this.source;
      return new EpgSourceSyncTask(repository, playlist, ids, source, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((EpgSourceSyncTask) this.create((CoroutineScope) scope, (Continuation) continuation)).invokeSuspend(kotlin.Unit.INSTANCE);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
      kotlin.ResultKt.throwOnFailure(state);
      PlaylistEntity playlist = this.playlist;
      long playlistId = playlist.getId();
      // The selection is the existing ids in the set's iteration order with the source's id
      // appended. For ids {3, 5} and source id 7 this gives [3, 5, 7]. If the source id is already
      // in the set, it appears twice in the list.
      List selection = CollectionsKt.plus(CollectionsKt.toList(ids), source.getId());
      EpgSourceRegistry repository = this.repository;
      // Both true flags are passed through unchanged; their meaning is defined by
      // setPlaylistSelections.
      repository.setPlaylistSelections(playlistId, selection, true, true);
      // The registry's sync result becomes the task's result.
      return repository.syncPlaylistPlan(playlist);
   }
}
