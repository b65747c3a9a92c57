package app.settings;

import java.util.ArrayList;
import java.util.Set;

import tv.mitalin.iptv.data.EpgSourceRegistry;
import tv.mitalin.iptv.data.RegisteredEpgSource;
import tv.mitalin.iptv.data.db.PlaylistEntity;

public final class EpgSourceSyncTask extends T0.i_2 implements a1.p_2 {
   public final EpgSourceRegistry repository;
   public final PlaylistEntity playlist;
   public final Set ids;
   public final RegisteredEpgSource source;

   public EpgSourceSyncTask(EpgSourceRegistry repository, PlaylistEntity playlist, Set ids, RegisteredEpgSource source, R0.d_2 continuation) {
      super(2, continuation);
      this.repository = repository;
      this.playlist = playlist;
      this.ids = ids;
      this.source = source;
   }

   @Override
   public final R0.d_2 create(Object value, R0.d_2 continuation) {
      Set ids = this.ids;
      RegisteredEpgSource source = this.source;
      return new EpgSourceSyncTask(repository, playlist, ids, source, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      return ((EpgSourceSyncTask) this.create((j1.B_2) scope, (R0.d_2) continuation)).invokeSuspend(N0.n_2.a);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      PlaylistEntity playlist = this.playlist;
      long playlistId = playlist.getId();
      ArrayList selection = O0.l_2.Q0(O0.l_2.Z0(ids), source.getId());
      EpgSourceRegistry repository = this.repository;
      // Selections are saved before syncPlaylistPlan runs, so the plan is built from the updated
      // set.
      repository.setPlaylistSelections(playlistId, selection, true, true);
      // The sync result becomes the task's result.
      return repository.syncPlaylistPlan(playlist);
   }
}
