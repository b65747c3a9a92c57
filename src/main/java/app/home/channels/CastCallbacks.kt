package app.home.channels

import tv.mitalin.iptv.util.PlaybackState

/**
 * What the home screen does just before it casts the previewed channel, from the preview's cast
 * button ([PREVIEW]) or its "play on TV" button ([PLAY_ON_TV]): the local preview stops, so the
 * stream plays on one screen only.
 */
enum class CastCallbacks : () -> Any? {
    PREVIEW,
    PLAY_ON_TV;

    override fun invoke(): Any? {
        PlaybackState.release(false)
        return Unit
    }
}
