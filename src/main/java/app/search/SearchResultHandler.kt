/*
 * Activity-result callback whose mode chooses the flow. Mode 0 handles the result of the
 * channel-options screen, and every other mode handles a voice-recognition result.
 */
package app.search

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.lifecycle.lifecycleScope
import app.ui.VoiceSearchUtil
import kotlinx.coroutines.launch
import tv.mitalin.iptv.ui.search.SearchActivity

class SearchResultHandler(
    private val activity: SearchActivity,
    private val mode: Int,
) : ActivityResultCallback<ActivityResult> {
    override fun onActivityResult(result: ActivityResult) {
        val act = activity
        when (mode) {
            0 -> {
                if (result.resultCode == Activity.RESULT_OK) {
                    // On success the "channel_options" group is marked expanded before the search
                    // is rerun.
                    act.expandedGroups.add("channel_options")
                    val channel = act.pendingChannel
                    // The pending channel is cleared in both branches, so a later result cannot
                    // reuse it.
                    act.pendingChannel = null
                    if (channel != null) {
                        act.lifecycleScope.launch {
                            // channelsLoaded is reset before the search is rerun with the current
                            // input text, which is treated as empty when null.
                            act.channelsLoaded = false
                            act.performSearch(act.searchInput.text?.toString().orEmpty())
                        }
                    }
                } else {
                    act.pendingChannel = null
                }
            }
            else -> {
                // A null or blank transcript is ignored, leaving the current query unchanged.
                val transcript = VoiceSearchUtil.parseSpeechResult(result.data, result.resultCode)
                if (!transcript.isNullOrBlank()) act.applyQueryText(transcript)
            }
        }
    }
}
