/*
 * Keeps the app's layout, appearance and behaviour settings in one private SharedPreferences file.
 * Each setting is a property whose getter reads the stored value with a fixed fallback and whose
 * setter writes it at once through the KTX edit block, which applies asynchronously but updates
 * the in-memory values right away. Nothing is cached here except the continue-watching style
 * default, which is chosen once at construction, so every read goes to SharedPreferences. A few
 * properties add logic: the language setter and resetAll clear the translator's language cache,
 * the expand delay is clamped, and the catalog lists are stored as Gson JSON.
 * observeContinueWatchingAppearance binds a change listener to a lifecycle so callers can redraw
 * continue-watching cards while started.
 */
package tv.mitalin.iptv.addon

import android.app.UiModeManager
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration

import androidx.core.content.edit
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Construct on any Context; the system service and package manager are only queried inside init,
 * and no reference to the Context is kept in a field.
 */
class AddonLayoutStore(context: Context) {
    /**
     * Android returns the same SharedPreferences object for the same file name within a process,
     * so every AddonLayoutStore instance shares these values and their change listeners.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Computed once in init and used only as the continue-watching style fallback when nothing is
     * stored, so a device mode change after construction has no effect on it.
     */
    private val defaultContinueWatchingStyle: String

    /**
     * On TV the UI mode check alone is enough; otherwise the package feature checks still run.
     */
    init {
        // TV devices default to the wide continue-watching card style.
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // The safe cast means a missing UiModeManager makes the first comparison false instead of
        // throwing, and detection then depends only on the leanback or television system features.
        val isTv = uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            context.packageManager.let {
                it.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
                    it.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
            }
        // For example, a phone in normal UI mode without either feature gets "poster". A device
        // reporting UI_MODE_TYPE_TELEVISION gets "wide" even if it lacks the features.
        defaultContinueWatchingStyle = if (isTv) "wide" else "poster"
    }

    /**
     * Any string is stored as given; the getter only guarantees "system" when the key is absent.
     */
    var appLanguage: String
        get() = prefs.getString(KEY_APP_LANGUAGE, "system") ?: "system"
        set(value) {
            prefs.edit { putString(KEY_APP_LANGUAGE, value) }
            // Runs after the write, and the in-memory value is already updated at that point, so
            // the next translation lookup that reloads the language sees the new value.
            AppUiTranslator.invalidateLanguageCache()
        }

    var heroSectionEnabled: Boolean
        get() = prefs.getBoolean(KEY_HERO, true)
        set(value) = prefs.edit { putBoolean(KEY_HERO, value) }

    var continueWatchingEnabled: Boolean
        get() = prefs.getBoolean(KEY_CW_ENABLED, true)
        set(value) = prefs.edit { putBoolean(KEY_CW_ENABLED, value) }

    /**
     * Like the other String settings, the value is neither validated nor normalised. Callers must
     * handle unknown values, since whatever is written is read back unchanged.
     */
    var continueWatchingSortMode: String
        get() = prefs.getString(KEY_CW_SORT, "default") ?: "default"
        set(value) = prefs.edit { putString(KEY_CW_SORT, value) }

    var posterLabelsEnabled: Boolean
        get() = prefs.getBoolean(KEY_POSTER_LABELS, true)
        set(value) = prefs.edit { putBoolean(KEY_POSTER_LABELS, value) }

    var catalogAddonNameEnabled: Boolean
        get() = prefs.getBoolean(KEY_ADDON_NAME, true)
        set(value) = prefs.edit { putBoolean(KEY_ADDON_NAME, value) }

    var catalogTypeSuffixEnabled: Boolean
        get() = prefs.getBoolean(KEY_CATALOG_TYPE, true)
        set(value) = prefs.edit { putBoolean(KEY_CATALOG_TYPE, value) }

    var showAddonLogo: Boolean
        get() = prefs.getBoolean(KEY_ADDON_LOGO, true)
        set(value) = prefs.edit { putBoolean(KEY_ADDON_LOGO, value) }

    /**
     * Unlike the expand delay, the dp size and radius values are stored and returned without any
     * range check, so zero or negative values pass through.
     */
    var posterCardWidthDp: Int
        get() = prefs.getInt(KEY_POSTER_WIDTH, 134)
        set(value) = prefs.edit { putInt(KEY_POSTER_WIDTH, value) }

    var posterCardCornerRadiusDp: Int
        get() = prefs.getInt(KEY_POSTER_RADIUS, 12)
        set(value) = prefs.edit { putInt(KEY_POSTER_RADIUS, value) }

    /**
     * The fallback is the device-based value from init, not a constant. After a reset, a phone and
     * a TV therefore read different styles.
     */
    var continueWatchingCardStyle: String
        get() = prefs.getString(KEY_CW_STYLE, defaultContinueWatchingStyle) ?: defaultContinueWatchingStyle
        set(value) = prefs.edit { putString(KEY_CW_STYLE, value) }

    var streamBadgePlacement: String
        get() = prefs.getString(KEY_BADGE_POSITION, "bottom") ?: "bottom"
        set(value) = prefs.edit { putString(KEY_BADGE_POSITION, value) }

    var showFileSizeBadges: Boolean
        get() = prefs.getBoolean(KEY_SIZE_BADGES, true)
        set(value) = prefs.edit { putBoolean(KEY_SIZE_BADGES, value) }

    var modernSidebarEnabled: Boolean
        get() = prefs.getBoolean(KEY_MODERN_SIDEBAR, false)
        set(value) = prefs.edit { putBoolean(KEY_MODERN_SIDEBAR, value) }

    var modernSidebarBlurEnabled: Boolean
        get() = prefs.getBoolean(KEY_MODERN_SIDEBAR_BLUR, false)
        set(value) = prefs.edit { putBoolean(KEY_MODERN_SIDEBAR_BLUR, value) }

    var settingsStyle: String
        get() = prefs.getString(KEY_SETTINGS_STYLE, "classic") ?: "classic"
        set(value) = prefs.edit { putString(KEY_SETTINGS_STYLE, value) }

    var sidebarCollapsedByDefault: Boolean
        get() = prefs.getBoolean(KEY_COLLAPSE_SIDEBAR, false)
        set(value) = prefs.edit { putBoolean(KEY_COLLAPSE_SIDEBAR, value) }

    var startupSplashEnabled: Boolean
        get() = prefs.getBoolean(KEY_STARTUP_SPLASH, true)
        set(value) = prefs.edit { putBoolean(KEY_STARTUP_SPLASH, value) }

    var appFont: String
        get() = prefs.getString(KEY_APP_FONT, "default") ?: "default"
        set(value) = prefs.edit { putString(KEY_APP_FONT, value) }

    var randomEpisodeEnabled: Boolean
        get() = prefs.getBoolean(KEY_RANDOM_EPISODE, true)
        set(value) = prefs.edit { putBoolean(KEY_RANDOM_EPISODE, value) }

    var focusedPosterBackdropExpandEnabled: Boolean
        get() = prefs.getBoolean(KEY_EXPAND_POSTER, true)
        set(value) = prefs.edit { putBoolean(KEY_EXPAND_POSTER, value) }

    var fullscreenHeroBackdropEnabled: Boolean
        get() = prefs.getBoolean(KEY_HERO_FULLSCREEN, false)
        set(value) = prefs.edit { putBoolean(KEY_HERO_FULLSCREEN, value) }

    var detailPageTrailerButtonEnabled: Boolean
        get() = prefs.getBoolean(KEY_TRAILER_BUTTON, true)
        set(value) = prefs.edit { putBoolean(KEY_TRAILER_BUTTON, value) }

    /**
     * The value is clamped on both write and read. Setting 15 stores 10, setting -3 stores 0, and
     * a stored value outside 0..10 is also pulled back into range when read.
     */
    var focusedPosterBackdropExpandDelaySeconds: Int
        get() = prefs.getInt(KEY_EXPAND_DELAY, 3).coerceIn(0, 10)
        set(value) = prefs.edit { putInt(KEY_EXPAND_DELAY, value.coerceIn(0, 10)) }

    var focusedPosterBackdropTrailerEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTOPLAY_TRAILER, true)
        set(value) = prefs.edit { putBoolean(KEY_AUTOPLAY_TRAILER, value) }

    var focusedPosterBackdropTrailerMuted: Boolean
        get() = prefs.getBoolean(KEY_TRAILER_MUTED, true)
        set(value) = prefs.edit { putBoolean(KEY_TRAILER_MUTED, value) }

    var amoledMode: Boolean
        get() = prefs.getBoolean(KEY_AMOLED, false)
        set(value) = prefs.edit { putBoolean(KEY_AMOLED, value) }

    var amoledSurfacesMode: Boolean
        get() = prefs.getBoolean(KEY_AMOLED_SURFACES, false)
        set(value) = prefs.edit { putBoolean(KEY_AMOLED_SURFACES, value) }

    var smoothBringIntoViewEnabled: Boolean
        get() = prefs.getBoolean(KEY_SMOOTH_BRING, true)
        set(value) = prefs.edit { putBoolean(KEY_SMOOTH_BRING, value) }

    var rgb565Enabled: Boolean
        get() = prefs.getBoolean(KEY_RGB565, true)
        set(value) = prefs.edit { putBoolean(KEY_RGB565, value) }

    var fastHorizontalNavigationEnabled: Boolean
        get() = prefs.getBoolean(KEY_FAST_H_NAV, false)
        set(value) = prefs.edit { putBoolean(KEY_FAST_H_NAV, value) }

    var confirmExitEnabled: Boolean
        get() = prefs.getBoolean(KEY_CONFIRM_EXIT, false)
        set(value) = prefs.edit { putBoolean(KEY_CONFIRM_EXIT, value) }

    var sentryReportsEnabled: Boolean
        get() = prefs.getBoolean(KEY_SENTRY, true)
        set(value) = prefs.edit { putBoolean(KEY_SENTRY, value) }

    var playbackIssueReportsEnabled: Boolean
        get() = prefs.getBoolean(KEY_PLAYBACK_ISSUE_REPORTS, false)
        set(value) = prefs.edit { putBoolean(KEY_PLAYBACK_ISSUE_REPORTS, value) }

    /**
     * Writing null through putString removes the key, so the getter returns null again rather than
     * an empty string.
     */
    var selectedDiscoverCatalogKey: String?
        get() = prefs.getString(KEY_DISCOVER_CATALOG_KEY, null)
        set(value) = prefs.edit { putString(KEY_DISCOVER_CATALOG_KEY, value) }

    var discoverEnabled: Boolean
        get() = prefs.getBoolean(KEY_DISCOVER, true)
        set(value) = prefs.edit { putBoolean(KEY_DISCOVER, value) }

    var discoverLocation: String
        get() = prefs.getString(KEY_DISCOVER_LOCATION, "search") ?: "search"
        set(value) = prefs.edit { putString(KEY_DISCOVER_LOCATION, value) }

    var preferExternalMetaAddonDetail: Boolean
        get() = prefs.getBoolean(KEY_PREFER_EXTERNAL_META, false)
        set(value) = prefs.edit { putBoolean(KEY_PREFER_EXTERNAL_META, value) }

    var hideUnreleasedContent: Boolean
        get() = prefs.getBoolean(KEY_HIDE_UNRELEASED, false)
        set(value) = prefs.edit { putBoolean(KEY_HIDE_UNRELEASED, value) }

    var showFullReleaseDate: Boolean
        get() = prefs.getBoolean(KEY_FULL_RELEASE_DATE, false)
        set(value) = prefs.edit { putBoolean(KEY_FULL_RELEASE_DATE, value) }

    var playerStatsHudEnabled: Boolean
        get() = prefs.getBoolean(KEY_STATS_HUD, false)
        set(value) = prefs.edit { putBoolean(KEY_STATS_HUD, value) }

    var alwaysShowLandscapeClearlogo: Boolean
        get() = prefs.getBoolean(KEY_ALWAYS_CLEARLOGO, false)
        set(value) = prefs.edit { putBoolean(KEY_ALWAYS_CLEARLOGO, value) }

    var modernLandscapePostersEnabled: Boolean
        get() = prefs.getBoolean(KEY_LANDSCAPE_POSTERS, false)
        set(value) = prefs.edit { putBoolean(KEY_LANDSCAPE_POSTERS, value) }

    var homeLayout: String
        get() = prefs.getString(KEY_HOME_LAYOUT, "modern") ?: "modern"
        set(value) = prefs.edit { putString(KEY_HOME_LAYOUT, value) }

    var useEpisodeThumbnailsInCw: Boolean
        get() = prefs.getBoolean(KEY_CW_EPISODE_THUMBS, true)
        set(value) = prefs.edit { putBoolean(KEY_CW_EPISODE_THUMBS, value) }

    var blurContinueWatchingNextUp: Boolean
        get() = prefs.getBoolean(KEY_CW_BLUR_NEXT_UP, false)
        set(value) = prefs.edit { putBoolean(KEY_CW_BLUR_NEXT_UP, value) }

    /**
     * Calls onChanged once at every ON_START and again whenever one of the three appearance keys
     * changes while the owner is started. Changes made while stopped are not delivered, but the
     * call at the next ON_START covers them. The observer is added to the lifecycle and never
     * removed here.
     */
    internal fun observeContinueWatchingAppearance(owner: LifecycleOwner, onChanged: () -> Unit) {
        // Only these keys trigger the callback. Changing continueWatchingEnabled, the sort mode,
        // showNextUpInCw or any other setting does not.
        val keys = setOf(
            KEY_CW_STYLE,
            KEY_CW_EPISODE_THUMBS,
            KEY_CW_BLUR_NEXT_UP,
        )
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            // The listener is held as a field of the observer so that the same instance is
            // registered and unregistered. SharedPreferences keeps listeners only weakly, so this
            // field, reachable through the lifecycle's observer list, is what keeps it alive.
            private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key == null || key in keys) {
                    onChanged()
                }
            }

            override fun onStart(owner: LifecycleOwner) {
                // Registration comes before the immediate callback, so a write made between the
                // two is still seen, either by the callback or by the listener.
                prefs.registerOnSharedPreferenceChangeListener(listener)
                // This call brings the UI up to date with anything written while the owner was
                // stopped or before it first started.
                onChanged()
            }

            override fun onStop(owner: LifecycleOwner) {
                // After onStop no further callbacks arrive until the next onStart registers the
                // same listener again.
                prefs.unregisterOnSharedPreferenceChangeListener(listener)
            }
        })
    }

    var showUnairedNextUp: Boolean
        get() = prefs.getBoolean(KEY_SHOW_UNAIRED, true)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_UNAIRED, value) }

    var nextUpFromFurthestEpisode: Boolean
        get() = prefs.getBoolean(KEY_NEXT_UP_FURTHEST, true)
        set(value) = prefs.edit { putBoolean(KEY_NEXT_UP_FURTHEST, value) }

    var blurUnwatchedEpisodes: Boolean
        get() = prefs.getBoolean(KEY_BLUR_UNWATCHED, false)
        set(value) = prefs.edit { putBoolean(KEY_BLUR_UNWATCHED, value) }

    var episodeOptionsOverlayStyle: String
        get() = prefs.getString(KEY_EPISODE_OVERLAY, "blur") ?: "blur"
        set(value) = prefs.edit { putString(KEY_EPISODE_OVERLAY, value) }

    var episodeRatingsVisibility: String
        get() = prefs.getString(KEY_EPISODE_RATINGS, "show") ?: "show"
        set(value) = prefs.edit { putString(KEY_EPISODE_RATINGS, value) }

    var showNextUpInCw: Boolean
        get() = prefs.getBoolean(KEY_SHOW_NEXT_UP_CW, true)
        set(value) = prefs.edit { putBoolean(KEY_SHOW_NEXT_UP_CW, value) }

    var continueWatchingAutoPlay: Boolean
        get() = prefs.getBoolean(KEY_CW_AUTO_PLAY, true)
        set(value) = prefs.edit { putBoolean(KEY_CW_AUTO_PLAY, value) }

    var homeImdbRatingsShown: Boolean
        get() = prefs.getBoolean(KEY_HOME_RATINGS, true)
        set(value) = prefs.edit { putBoolean(KEY_HOME_RATINGS, value) }

    /**
     * Both an absent key and a stored string that Gson cannot parse produce an empty list, because
     * runCatching turns the parse exception into the default.
     */
    var catalogOrder: List<String>
        get() {
            val raw = prefs.getString(KEY_CATALOG_ORDER, null) ?: return emptyList()
            // The anonymous TypeToken subclass captures the full generic type, so Gson builds a
            // List of String and not a raw list.
            val type = object : TypeToken<List<String>>() {}.type
            return runCatching<List<String>> { gson.fromJson(raw, type) }.getOrDefault(emptyList())
        }
        set(value) {
            // An empty list is stored as a JSON empty array rather than removing the key; the
            // getter returns an empty list in both cases.
            prefs.edit { putString(KEY_CATALOG_ORDER, gson.toJson(value)) }
        }

    /**
     * Read the same way as catalogOrder, falling back to an empty set when the key is missing or
     * the JSON fails to parse.
     */
    var disabledCatalogs: Set<String>
        get() {
            val raw = prefs.getString(KEY_DISABLED_CATALOGS, null) ?: return emptySet()
            val type = object : TypeToken<Set<String>>() {}.type
            // Deserialising into a Set collapses duplicate entries in the stored JSON, so writing
            // a value and reading it back can yield fewer elements.
            return runCatching<Set<String>> { gson.fromJson(raw, type) }.getOrDefault(emptySet())
        }
        set(value) {
            // The whole set is written as one JSON array. Adding a single catalog means reading
            // the set, copying it with the new entry and assigning it back.
            prefs.edit { putString(KEY_DISABLED_CATALOGS, gson.toJson(value)) }
        }

    var customPosterUrlPattern: String
        get() = prefs.getString(KEY_CUSTOM_POSTER, "") ?: ""
        set(value) = prefs.edit { putString(KEY_CUSTOM_POSTER, value) }

    var rememberLastProfileEnabled: Boolean
        get() = prefs.getBoolean(KEY_REMEMBER_PROFILE, true)
        set(value) = prefs.edit { putBoolean(KEY_REMEMBER_PROFILE, value) }

    var cardDepthEnabled: Boolean
        get() = prefs.getBoolean(KEY_CARD_DEPTH, false)
        set(value) = prefs.edit { putBoolean(KEY_CARD_DEPTH, value) }

    /**
     * Like the edge strength and coverage values below, this is not clamped, so callers must keep
     * it within whatever range they draw with.
     */
    var cardDepthSheenStrength: Int
        get() = prefs.getInt(KEY_CARD_DEPTH_SHEEN, 10)
        set(value) = prefs.edit { putInt(KEY_CARD_DEPTH_SHEEN, value) }

    var cardDepthEdgeStrength: Int
        get() = prefs.getInt(KEY_CARD_DEPTH_EDGE, 42)
        set(value) = prefs.edit { putInt(KEY_CARD_DEPTH_EDGE, value) }

    var cardDepthEdgeCoverage: Int
        get() = prefs.getInt(KEY_CARD_DEPTH_COVERAGE, 50)
        set(value) = prefs.edit { putInt(KEY_CARD_DEPTH_COVERAGE, value) }

    var colorTheme: String
        get() = prefs.getString(KEY_COLOR_THEME, "graphite") ?: "graphite"
        set(value) = prefs.edit { putString(KEY_COLOR_THEME, value) }

    /**
     * clear() removes every key in this file, so each getter falls back to its default. The
     * continue-watching style goes back to the device-based value and the language goes back to
     * "system".
     */
    fun resetAll() {
        prefs.edit { clear() }
        // Clearing the translator cache after the clear stops it from keeping the previous
        // language now that the stored value is gone.
        AppUiTranslator.invalidateLanguageCache()
    }

    /**
     * The key strings are the names stored on the device. Renaming one makes the existing saved
     * value unreachable, and its setting silently returns to its default.
     */
    companion object {
        private const val PREFS_NAME = "addon_layout_prefs"
        private const val KEY_APP_LANGUAGE = "app_language"
        private const val KEY_HERO = "hero_section"
        private const val KEY_CW_ENABLED = "continue_watching_enabled"
        private const val KEY_CW_SORT = "continue_watching_sort"
        private const val KEY_POSTER_LABELS = "poster_labels"
        private const val KEY_ADDON_NAME = "addon_name"
        private const val KEY_CATALOG_TYPE = "catalog_type"
        private const val KEY_ADDON_LOGO = "addon_logo"
        private const val KEY_POSTER_WIDTH = "poster_width"
        private const val KEY_POSTER_RADIUS = "poster_radius"
        private const val KEY_CW_STYLE = "continue_watching_style"
        private const val KEY_BADGE_POSITION = "badge_position"
        private const val KEY_SIZE_BADGES = "size_badges"
        private const val KEY_MODERN_SIDEBAR = "modern_sidebar"
        private const val KEY_MODERN_SIDEBAR_BLUR = "modern_sidebar_blur"
        private const val KEY_SETTINGS_STYLE = "settings_style"
        private const val KEY_COLLAPSE_SIDEBAR = "collapse_sidebar"
        private const val KEY_STARTUP_SPLASH = "startup_splash"
        private const val KEY_APP_FONT = "app_font"
        private const val KEY_RANDOM_EPISODE = "random_episode"
        private const val KEY_AMOLED = "amoled_mode"
        private const val KEY_SMOOTH_BRING = "smooth_bring_into_view"
        private const val KEY_RGB565 = "rgb565"
        private const val KEY_FAST_H_NAV = "fast_horizontal_navigation"
        private const val KEY_CONFIRM_EXIT = "confirm_exit"
        private const val KEY_SENTRY = "sentry_reports"
        private const val KEY_PLAYBACK_ISSUE_REPORTS = "playback_issue_reports"
        private const val KEY_DISCOVER_CATALOG_KEY = "discover_catalog_key"
        private const val KEY_DISCOVER = "discover_enabled"
        private const val KEY_DISCOVER_LOCATION = "discover_location"
        private const val KEY_STATS_HUD = "stats_hud"
        private const val KEY_PREFER_EXTERNAL_META = "prefer_external_meta"
        private const val KEY_ALWAYS_CLEARLOGO = "always_clearlogo"
        private const val KEY_LANDSCAPE_POSTERS = "landscape_posters"
        private const val KEY_HOME_LAYOUT = "home_layout"
        private const val KEY_CW_EPISODE_THUMBS = "cw_episode_thumbnails"
        private const val KEY_CW_BLUR_NEXT_UP = "cw_blur_next_up"
        private const val KEY_SHOW_UNAIRED = "show_unaired_next_up"
        private const val KEY_NEXT_UP_FURTHEST = "next_up_furthest"
        private const val KEY_BLUR_UNWATCHED = "blur_unwatched"
        private const val KEY_EPISODE_OVERLAY = "episode_options_overlay"
        private const val KEY_EPISODE_RATINGS = "episode_ratings"
        private const val KEY_SHOW_NEXT_UP_CW = "show_next_up_cw"
        private const val KEY_CW_AUTO_PLAY = "cw_auto_play"
        private const val KEY_HOME_RATINGS = "home_ratings"
        private const val KEY_CATALOG_ORDER = "catalog_order"
        private const val KEY_DISABLED_CATALOGS = "disabled_catalogs"
        private const val KEY_CUSTOM_POSTER = "custom_poster"
        private const val KEY_HIDE_UNRELEASED = "hide_unreleased"
        private const val KEY_FULL_RELEASE_DATE = "full_release_date"
        private const val KEY_EXPAND_POSTER = "expand_focused_poster"
        private const val KEY_HERO_FULLSCREEN = "hero_fullscreen"
        private const val KEY_TRAILER_BUTTON = "trailer_button"
        private const val KEY_EXPAND_DELAY = "expand_delay"
        private const val KEY_AUTOPLAY_TRAILER = "autoplay_trailer"
        private const val KEY_TRAILER_MUTED = "trailer_muted"
        private const val KEY_AMOLED_SURFACES = "amoled_surfaces"
        private const val KEY_REMEMBER_PROFILE = "remember_last_profile"
        private const val KEY_CARD_DEPTH = "card_depth"
        private const val KEY_CARD_DEPTH_SHEEN = "card_depth_sheen"
        private const val KEY_CARD_DEPTH_EDGE = "card_depth_edge"
        private const val KEY_CARD_DEPTH_COVERAGE = "card_depth_coverage"
        private const val KEY_COLOR_THEME = "color_theme"
        /**
         * A single Gson instance is shared by every store for the catalog order and
         * disabled-catalog JSON.
         */
        private val gson = Gson()
    }

}
