package app.player

import android.content.Context
import android.content.Intent
import tv.mitalin.iptv.R
import tv.mitalin.iptv.data.model.Channel

/** Sharing the stream that plays. */
object MediaShareUtils {
    /** Opens the share sheet with the channel name and its stream [url]. */
    fun shareStreamUrl(context: Context, channel: Channel?, url: String) {
        if (url.isBlank()) return
        val text = channel?.name?.let { "$it\n$url" } ?: url
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        runCatching { context.startActivity(Intent.createChooser(send, context.getString(R.string.player_share))) }
    }
}
