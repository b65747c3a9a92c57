package app.settings

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.ThirdPartyNoticesActivity

suspend fun ThirdPartyNoticesActivity.loadText(view: TextView) {
  val activity = this;
  // Reading runs on the IO dispatcher; the text is set back on the caller's dispatcher.
  val loadedText = withContext(Dispatchers.IO) { activity.readNoticesText() };
  view.text = loadedText;
}
