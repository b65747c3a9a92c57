/*
 * Function-interface selectors that read season or episode fields from a MetaVideo, some with a
 * fallback to 0. Two plain lambdas sit beside them: a no-op Int consumer and a lookup of a
 * throwable's cause.
 */
package app.player

import tv.mitalin.iptv.addon.MetaVideo

internal fun interface MetaVideoSelector<T> {
    operator fun invoke(video: MetaVideo): T

    companion object {
        /**
         * A missing season becomes 0.
         */
        val seasonOrZero = MetaVideoSelector { it.season ?: 0 }
        val discard: (Int) -> Unit = { }
        /**
         * A null episode falls back to number, and then to 0.
         */
        val episodeOrNumber = MetaVideoSelector { it.episode ?: it.number ?: 0 }
        val seasonAltThree = MetaVideoSelector { it.season }
        val episodeAltThree = MetaVideoSelector { it.episode }
        val seasonAltTwo = MetaVideoSelector { it.season }
        val episodeAltTwo = MetaVideoSelector { it.episode }
        val seasonAlt = MetaVideoSelector { it.season }
        val episodeAlt = MetaVideoSelector { it.episode }
        val season = MetaVideoSelector { it.season }
        val episode = MetaVideoSelector { it.episode }
        val cause: (Throwable) -> Throwable? = { it.cause }
    }
}
