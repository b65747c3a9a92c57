package app.settings

import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import tv.mitalin.iptv.data.EpgSourceRegistry
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal suspend fun SettingsHubActivity.addEpgSource(target: TextView, url: String, name: String?) {
        // The source is validated while being added, on the IO dispatcher.
        val result = kotlinx.coroutines.withContext(Dispatchers.IO) {
            EpgSourceRegistry.get(this@addEpgSource).addCustomSource(url, name, validate = true)
        }
        // Failure shows the error on target, with a generic message when the exception has none.
        result.fold(
            onSuccess = {
                startEpgSync(false)
                showEpgLibrary("epglib:add")
            },
            onFailure = { target.text = it.message ?: "Could not add source." },
        )
    }
