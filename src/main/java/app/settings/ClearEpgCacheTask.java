/*
 * A coroutine body that calls TraktSyncCache.clearProfile with the settings activity and the
 * stored key. create copies the activity and key into a fresh instance for each run, and invoke
 * builds that instance and runs its body straight away.
 */
package app.settings;

import j$.util.concurrent.ConcurrentHashMap;

import app.tracking.TraktSyncCache;
import tv.mitalin.iptv.ui.settings.SettingsHubActivity;

public final class ClearEpgCacheTask extends T0.i_2 implements a1.p_2 {
   public final SettingsHubActivity activity;
   public final String key;

   public ClearEpgCacheTask(SettingsHubActivity activity, String key, R0.d_2 continuation) {
      super(2, continuation);
      this.activity = activity;
      this.key = key;
   }

   @Override
   public final R0.d_2 create(Object value, R0.d_2 continuation) {
      return new ClearEpgCacheTask(activity, key, continuation);
   }

   @Override
   public final Object invoke(Object scope, Object continuation) {
      // invoke ignores the value the body returns and hands back the unit value itself.
      ClearEpgCacheTask task = (ClearEpgCacheTask) this.create((j1.B_2) scope, (R0.d_2) continuation);
      N0.n_2 unit = N0.n_2.a;
      task.invokeSuspend(unit);
      return unit;
   }

   @Override
   public final Object invokeSuspend(Object state) {
      S0.a_2 suspended = S0.a_2.COROUTINE_SUSPENDED;
      B1.m_2.Q(state);
      ConcurrentHashMap entries = TraktSyncCache.entries;
      String key = this.key;
      // This is the task's only work. It is a plain call with no continuation passed, so the body
      // completes within this single invocation.
      TraktSyncCache.clearProfile(activity, key);
      return N0.n_2.a;
   }
}
