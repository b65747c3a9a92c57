package app.search;

import android.content.SharedPreferences;

import tv.mitalin.iptv.addon.AppUiTranslator;
import tv.mitalin.iptv.ui.search.SearchActivity;

/**
 * SharedPreferences listener whose behavior depends on id: 0 counts each change on
 * SearchActivity.prefChangeCount, and any other id passes the preferences and changed key to
 * AppUiTranslator.
 */
public final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
   public final int id;

   public PreferenceChangeListener(int id) {
      this.id = id;
   }

   @Override
   public final void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
      // Every nonzero id, negative ones included, takes the default branch.
      switch(this.id) {
      case 0:
         SearchActivity.prefChangeCount.incrementAndGet();
         break;
      default:
         AppUiTranslator.onPreferenceChanged(preferences, key);
      }

   }
}
