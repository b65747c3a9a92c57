/*
 * Turns sport names, icon keys, symbols and emoji into square icon drawables or image views. Input
 * text is first normalized to a key, and the key is mapped to a bundled drawable resource where
 * one exists. That resource is decoded with power-of-two subsampling, scaled to the requested
 * pixel size and kept in a shared LRU cache keyed by resource id and size. Keys with no resource,
 * or whose resource cannot be loaded, get a drawn SportsIconDrawable instead. Unrecognized text
 * becomes a sport guessed from its words, with the trophy key as the last fallback.
 */
package app.sports.hub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import java.util.Locale
import tv.mitalin.iptv.R

object SportsIcons {
    /**
     * Holds up to 96 bitmaps, counted as entries because sizeOf is not overridden, and is shared
     * by all callers. Keys are "resId:sizePx", so one resource at two sizes takes two entries.
     */
    val bitmapCache = LruCache<String, Bitmap>(96)

    // Bundled drawable resource ids for the icon keys that have one.
    fun sportIconResource(key: String): Int? =
        when (key) {
            "baseball" -> R.drawable.ic_sport_baseball
            "combat" -> R.drawable.ic_sport_combat
            "hockey" -> R.drawable.ic_sport_hockey
            "search" -> R.drawable.ic_sport_search
            "soccer" -> R.drawable.ic_sport_soccer
            "tennis" -> R.drawable.ic_sport_tennis
            "trophy" -> R.drawable.ic_sport_trophy
            "american_football" -> R.drawable.ic_sport_american_football
            "calendar" -> R.drawable.ic_sport_calendar
            "rugby_league" -> R.drawable.ic_sport_rugby_league
            "afl" -> R.drawable.ic_sport_afl
            "pin", "venue" -> R.drawable.ic_sport_venue
            "sub" -> R.drawable.ic_sport_sub
            "bell" -> R.drawable.ic_sport_bell
            "golf" -> R.drawable.ic_sport_golf
            "darts" -> R.drawable.ic_sport_darts
            "rugby" -> R.drawable.ic_sport_rugby
            "stats" -> R.drawable.ic_sport_stats
            "users", "lineups" -> R.drawable.ic_sport_lineups
            "motorsport" -> R.drawable.ic_sport_motorsport
            "basketball" -> R.drawable.ic_sport_basketball
            "cricket" -> R.drawable.ic_sport_cricket
            "cycling" -> R.drawable.ic_sport_cycling
            "netball" -> R.drawable.ic_sport_netball
            else -> null
        }

    /**
     * Tries the sources in order: a cached or freshly decoded bitmap, then the resource loaded
     * through AppCompat, then a drawn icon. Each result has its bounds set to a sizePx square.
     */
    fun createSportDrawable(
        context: Context,
        keyOrSymbol: String,
        sizeDp: Int,
        iconColor: Int
    ): Drawable {
        // Converts dp to pixels, truncates, and raises the result to at least 16. For example, 28
        // dp at density 2.0 gives 56 px, while 4 dp at density 1.0 becomes 16 px.
        val sizePx = (sizeDp * context.resources.displayMetrics.density)
            .toInt()
            .coerceAtLeast(16)
        val iconKey = normalizeIconKey(keyOrSymbol)
        val resId = sportIconResource(iconKey)
        // Only keys with a bundled resource try the bitmap paths; every other key goes straight to
        // the drawn icon.
        if (resId != null) {
            val cacheKey = "$resId:$sizePx"
            val cachedBitmap = bitmapCache.get(cacheKey)
            // On a cache miss, the resource is decoded twice: first for its dimensions only, then
            // subsampled.
            val scaledBitmap = cachedBitmap ?: run {
                val boundsOptions = android.graphics.BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }
                // With inJustDecodeBounds set, no bitmap is returned; only outWidth and outHeight
                // in the options are filled.
                android.graphics.BitmapFactory.decodeResource(context.resources, resId, boundsOptions)
                // Largest power-of-two sample size whose decoded bitmap still covers the target size.
                val sampleSize = generateSequence(1) { it * 2 }
                    .first {
                        // For a 512 px source and sizePx 56: 512/2, 512/4 and 512/8 are not below
                        // 56, but 512/16 = 32 is, so the sample size is 8 and the decode yields 64
                        // px before scaling. A source of 40 px gives 40/2 < 56, so the sample size
                        // is 1.
                        boundsOptions.outWidth / (it * 2) < sizePx ||
                            boundsOptions.outHeight / (it * 2) < sizePx
                    }
                val decodedOptions = android.graphics.BitmapFactory.Options().apply {
                    inSampleSize = sampleSize
                }
                val decoded = android.graphics.BitmapFactory.decodeResource(context.resources, resId, decodedOptions)
                // Scaling to sizePx by sizePx always gives a square, so a non-square source is
                // stretched. Only a successful decode is cached, so a null decode is tried again
                // on the next call and falls through to the AppCompat path here.
                decoded
                    ?.let { Bitmap.createScaledBitmap(it, sizePx, sizePx, true) }
                    ?.also { bitmapCache.put(cacheKey, it) }
            }
            // Passing the resources to BitmapDrawable sets its target density from the display.
            if (scaledBitmap != null) {
                return BitmapDrawable(context.resources, scaledBitmap).apply {
                    setBounds(0, 0, sizePx, sizePx)
                }
            }
            // runCatching turns a loading failure into null, so the drawn fallback is used instead
            // of an exception.
            val drawable = runCatching { AppCompatResources.getDrawable(context, resId) }.getOrNull()
            if (drawable != null) {
                // A loaded bitmap drawable is rescaled into a new square bitmap. Any other
                // drawable is mutated and sized through its bounds only.
                return if (drawable is BitmapDrawable && drawable.bitmap != null) {
                    val bitmap = drawable.bitmap
                    val scaled = Bitmap.createScaledBitmap(bitmap, sizePx, sizePx, true)
                    BitmapDrawable(context.resources, scaled).apply {
                        setBounds(0, 0, sizePx, sizePx)
                    }
                } else {
                    drawable.mutate().apply {
                        setBounds(0, 0, sizePx, sizePx)
                    }
                }
            }
        }
        // No bundled icon could be loaded, so draw one for the key.
        return SportsIconDrawable(iconKey, sizePx, iconColor).apply {
            setBounds(0, 0, sizePx, sizePx)
        }
    }

    /**
     * Wraps createSportDrawable in an ImageView whose layout params fix both sides to the same
     * pixel size the drawable uses, with FIT_CENTER keeping the image inside.
     */
    fun createSportImageView(
        context: Context,
        keyOrSymbol: String,
        sizeDp: Int,
        iconColor: Int
    ): ImageView {
        val sizePx = (sizeDp * context.resources.displayMetrics.density)
            .toInt()
            .coerceAtLeast(16)
        val iconKey = normalizeIconKey(keyOrSymbol)
        sportIconResource(iconKey)
        return ImageView(context).apply {
            scaleType = ImageView.ScaleType.FIT_CENTER
            // The already normalized key is normalized again inside createSportDrawable. Every key
            // that normalization can return maps back to itself, so the icon chosen does not
            // change.
            setImageDrawable(createSportDrawable(context, iconKey, sizeDp, iconColor))
            layoutParams = ViewGroup.LayoutParams(sizePx, sizePx)
        }
    }

    // Maps symbols and emoji to icon keys; any other text falls back to a sport guessed from its words.
    fun normalizeIconKey(value: String): String =
        when (val key = value.trim()) {
            "\u2699\ufe0f", "\u2699", "settings" -> "settings"
            "\u229e", "grid" -> "grid"
            "\u2637", "\u2630", "list" -> "list"
            "\uD83D\uDD04", "sub" -> "sub"
            "\uD83D\uDD14", "bell" -> "bell"
            "\u2606", "star_outline" -> "star_outline"
            "\u2B50", "\u2605", "star_filled" -> "star_filled"
            "\uD83C\uDFC6",
            "trophy" -> "trophy"
            "\uD83C\uDF10", "\u2601", "globe" -> "globe"
            "\uD83D\uDCC5", "calendar" -> "calendar"
            "\uD83D\uDCCD",
            "\uD83C\uDFDF\uFE0F",
            "\uD83C\uDFDF",
            "pin" -> "pin"
            "venue" -> "venue"
            "\uD83D\uDCCA", "\u0131l\u0131", "stats" -> "stats"
            "\uD83D\uDC65", "users" -> "users"
            "lineups" -> "lineups"
            "\uD83D\uDD0D", "search" -> "search"
            "\u2315", "search_control" -> "search_control"
            "\uD83C\uDFAF", "darts" -> "darts"
            "\uD83C\uDFC0", "basketball" ->
                "basketball"
            "afl" ->
                "afl"
            "\uD83C\uDFCF", "cricket" -> "cricket"
            "\u26BD", "soccer" -> "soccer"
            "\uD83C\uDFC9", "rugby" -> "rugby"
            "\uD83E\uDD4A", "combat" -> "combat"
            "\uD83C\uDFBE", "tennis" -> "tennis"
            "\u26F3", "golf" -> "golf"
            "\uD83C\uDFD2", "hockey" -> "hockey"
            "\uD83C\uDFC8", "american_football" -> "american_football"
            "rugby_league" -> "rugby_league"
            "\uD83C\uDFCE\uFE0F",
            "\uD83C\uDFCE",
            "motorsport" -> "motorsport"
            "\uD83D\uDEB4", "cycling" -> "cycling"
            "\u26BE", "baseball" -> "baseball"
            "netball" -> "netball"
            "\uD83D\uDCFA", "tv" -> "tv"
            "\u2197", "external" -> "external"
            "\u21BB", "\u21BA", "replay" -> "replay"
            "\u25C9", "eye_open" -> "eye_open"
            "\u25CC", "eye_closed" -> "eye_closed"
            else ->
                inferSportKey(key)
        }

    /**
     * Checks substrings of the lowercased text in a fixed order, and the first match wins.
     * "Australian football" skips soccer because of the "australian" exclusion and then matches
     * afl. "Rugby league" is tested before plain "rugby", and "Super League" also gives
     * rugby_league. Null, empty or unmatched text gives "trophy".
     */
    fun inferSportKey(raw: String?): String {
        // Locale.ROOT keeps lowercasing independent of the device locale; under a Turkish locale,
        // for example, "I" would otherwise lowercase to a dotless i and miss matches.
        val value = raw.orEmpty().lowercase(Locale.ROOT)
        return when {
            "soccer" in value || ("football" in value && "american" !in value && "australian" !in value && "aussie" !in value) -> "soccer"
            "basketball" in value || "nba" in value || "wnba" in value || "nbl" in value -> "basketball"
            "american" in value || "nfl" in value || "gridiron" in value || "ncaa football" in value -> "american_football"
            "australian" in value || "afl" in value || "aussie" in value || "footy" in value -> "afl"
            "rugby league" in value || "nrl" in value || "super league" in value || "state of origin" in value -> "rugby_league"
            "rugby" in value -> "rugby"
            "netball" in value -> "netball"
            "baseball" in value || "mlb" in value -> "baseball"
            "hockey" in value || "nhl" in value || "ice" in value -> "hockey"
            "tennis" in value || "atp" in value || "wta" in value -> "tennis"
            "golf" in value || "pga" in value || "lpga" in value -> "golf"
            "motor" in value || "racing" in value || "formula" in value || "f1" in value || "motogp" in value || "nascar" in value || "supercars" in value -> "motorsport"
            "fight" in value || "mma" in value || "ufc" in value || "boxing" in value || "combat" in value -> "combat"
            "cricket" in value || "ipl" in value || "bbl" in value || "t20" in value || "odi" in value -> "cricket"
            "dart" in value -> "darts"
            "cycl" in value || "tour de" in value -> "cycling"
            else -> "trophy"
        }
    }
}
