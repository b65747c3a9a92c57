/*
 * Signs out by clearing local stores and showing a toast. It then starts LoginActivity in a
 * cleared new task with force_account_login set, and finishes this activity.
 */
package app.settings

import android.content.Intent
import android.widget.Toast
import tv.mitalin.iptv.data.LocalStoreRegistry
import tv.mitalin.iptv.ui.login.LoginActivity
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

suspend fun SettingsHubActivity.signOut() {
  LocalStoreRegistry.clearStores(this);
  Toast.makeText(this, "Signed out", Toast.LENGTH_SHORT).show();
  val settingsActivity = this;
  val intent = Intent(settingsActivity, LoginActivity::class.java);
  intent.putExtra("force_account_login", true);
  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK);
  settingsActivity.startActivity(intent);
  this.finish();
}
