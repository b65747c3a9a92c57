package app.settings

import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.mitalin.iptv.ui.settings.ThirdPartyNoticesActivity

suspend fun ThirdPartyNoticesActivity.loadText(view: TextView) {
  val activity = this;
  // Reading runs on the IO dispatcher; the text is set back on the caller's dispatcher.
  val loadedText = withContext(Dispatchers.IO) { loadThirdPartyNotices(activity) }.toString();
  view.text = loadedText;
}

/** Starts [loadText] in the activity's lifecycle scope, so loading stops when it is destroyed. */
fun ThirdPartyNoticesActivity.launchLoadText(view: TextView) {
  lifecycleScope.launch { loadText(view) }
}
