package app.remote

import tv.mitalin.iptv.util.PlaybackState

/**
 * Main-thread actions the remote runs before it changes what the TV shows: RESET_FIRST releases
 * the shared player before a profile switch, RESET_SECOND stops it when the profile's screen time
 * has run out.
 */
enum class TimeOrResetAction : () -> Any? {
    RESET_FIRST {
        override fun invoke(): Any? {
            PlaybackState.release(false)
            return Unit
        }
    },
    RESET_SECOND {
        override fun invoke(): Any? {
            PlaybackState.stop(false)
            return Unit
        }
    },
}
