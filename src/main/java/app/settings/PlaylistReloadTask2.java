/*
 * A coroutine body that reads a playlist's categories from a CatalogueCache built on the settings
 * activity and returns them. create copies the activity and playlist into a new instance, and
 * invoke runs that instance's body at once.
 */
package app.settings;

import java.util.List;

import tv.mitalin.iptv.data.CatalogueCache;
import tv.mitalin.iptv.data.db.PlaylistEntity;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class PlaylistReloadTask2 extends T0.i_2
      implements a1.p_2 {
   public final SettingsHubActivity activity;

   public final PlaylistEntity playlist;

   public PlaylistReloadTask2(SettingsHubActivity activity, PlaylistEntity playlist, R0.d_2 continuation) {
      super(2, continuation);
      this.activity = activity;
      this.playlist = playlist;
   }

   @Override
   public final R0.d_2 create(Object value, R0.d_2 continuation) {
      return new PlaylistReloadTask2(activity, playlist, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // invoke returns the body's result directly, which is the category list.
      return ((PlaylistReloadTask2) this.create((j1.B_2) scope, (R0.d_2) continuation)).invokeSuspend(N0.n_2.a);
   }

   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      List categories = (new CatalogueCache(activity)).getCategories(playlist.getId());
      List result = categories;
      // A null list from the cache is replaced by the value in O0.u_2.e before it is returned.
      if (categories == null) {
         result = O0.u_2.e;
      }

      return result;
   }
}
