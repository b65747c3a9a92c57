/*
 * Translates English UI text into the chosen app language using per-language JSON dictionaries
 * from assets, and rewrites text and hints across view trees. activeLanguageCode resolves and
 * caches the language preference, and dictionaryFor loads each dictionary once. translateText
 * tries exact, trimmed and decorated forms of a string. applyToViewTree walks views through
 * translateTextView, which remembers each view's source text and the last translation it wrote, so
 * later passes can retranslate or restore English without looking up already translated text.
 * installOnActivity repeats the walk on global layouts of the activity's decor view.
 */
package tv.mitalin.iptv.addon

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

/** Translates app UI copy using local assets (English source text -> active UI locale). */
object AppUiTranslator {
    /**
     * Keyed by language code; a missing or unparsable asset is stored as an empty map, so it is
     * not read again.
     */
    private val dicts = ConcurrentHashMap<String, Map<String, String>>()

    /** Source text per view and the last translation applied, to tell our own changes from new text. */
    private val originalTextByView = WeakHashMap<TextView, String>()
    private val originalHintByView = WeakHashMap<TextView, String>()
    private val lastTranslatedTextByView = WeakHashMap<TextView, String>()
    private val lastTranslatedHintByView = WeakHashMap<TextView, String>()
    /**
     * Decor views that already carry a layout listener, so installOnActivity registers at most one
     * per decor.
     */
    private val attachedRoots = WeakHashMap<View, ViewTreeObserver.OnGlobalLayoutListener>()

    @kotlin.concurrent.Volatile
    private var cachedRawLanguage: String? = null

    @kotlin.concurrent.Volatile
    private var listenerPrefs: SharedPreferences? = null

    /**
     * Roots already translated to a non-English language. When switching
     * back to English, only these (or views under them) are walked again.
     */
    private val translatedRoots = WeakHashMap<View, Boolean>()

    @kotlin.concurrent.Volatile
    private var hasAppliedNonEnglish: Boolean = false

    /**
     * A null key also clears the cache, so after any such change the next call reads app_language
     * afresh.
     */
    private val prefChangeListener: SharedPreferences.OnSharedPreferenceChangeListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == null || key == "app_language") {
                cachedRawLanguage = null
            }
        }

    /**
     * Examples: "pt-BR" gives "pt", "zh_TW" gives "zh", "nb" gives "no", and "system" or blank
     * gives the default locale's language.
     */
    fun activeLanguageCode(context: Context): String {
        val prefs = (context.applicationContext ?: context).getSharedPreferences("addon_layout_prefs", Context.MODE_PRIVATE)
        if (listenerPrefs !== prefs) {
            listenerPrefs?.unregisterOnSharedPreferenceChangeListener(prefChangeListener)
            prefs.registerOnSharedPreferenceChangeListener(prefChangeListener)
            listenerPrefs = prefs
            cachedRawLanguage = null
        }

        var raw = cachedRawLanguage
        if (raw == null) {
            raw = (prefs.getString("app_language", "system") ?: "system").trim().lowercase()
            cachedRawLanguage = raw
        }

        // The system locale is read on every call rather than cached, so a change there applies
        // without invalidating anything.
        if (raw.isBlank() || raw == "system") {
            raw = Locale.getDefault().language.lowercase()
        }
        return when {
            raw == "nb" || raw == "nn" -> "no"
            raw.startsWith("zh") -> "zh"
            raw.contains("-") -> raw.substringBefore("-")
            raw.contains("_") -> raw.substringBefore("_")
            else -> raw
        }
    }

    /**
     * English and blank codes have no dictionary, so callers return the source text; only entries
     * with a non-empty key and value are kept.
     */
    private fun dictionaryFor(context: Context, lang: String): Map<String, String> {
        if (lang == "en" || lang.isBlank()) return emptyMap()
        return dicts.getOrPut(lang) {
            runCatching {
                InputStreamReader(context.assets.open("i18n/$lang.json"), Charsets.UTF_8).use { reader ->
                    val text = BufferedReader(reader).readText()
                    val o = JSONObject(text)
                    buildMap {
                        val keys = o.keys()
                        while (keys.hasNext()) {
                            val k = keys.next()
                            val v = o.optString(k, "")
                            if (k.isNotEmpty() && v.isNotEmpty()) put(k, v)
                        }
                    }
                }
            }.getOrDefault(emptyMap())
        }
    }

    /**
     * Attempts run in order: exact match, trimmed match, [PRO] stem, icon prefix, ellipsis, then
     * bullet-joined parts. If none matches, raw is returned unchanged.
     */
    fun translateText(context: Context, raw: String, lang: String = activeLanguageCode(context)): String {
        if (raw.isBlank()) return raw
        if (lang == "en") return raw
        val dict = dictionaryFor(context, lang)
        if (dict.isEmpty()) return raw

        dict[raw]?.let { return it }

        val key = raw.trim()
        dict[key]?.let {
            // Keep the original leading and trailing whitespace around the translation.
            val left = raw.substring(0, raw.length - raw.trimStart().length)
            val trailStart = raw.trimEnd().length
            val right = raw.substring(trailStart)
            return left + it + right
        }

        // "[PRO]" badge suffix: translate the text before it.
        if (key.endsWith("  [PRO]") || key.endsWith(" [PRO]")) {
            val stem = key.removeSuffix("  [PRO]").removeSuffix(" [PRO]").trim()
            dict[stem]?.let { return "$it  [PRO]" }
        }

        val prefixes = listOf("✎ ", "+ ", "★ ", "☆ ", "• ", "− ")
        // Only the first matching prefix is tried; the prefix itself is kept untranslated.
        prefixes.firstOrNull { key.startsWith(it) }?.let { p ->
            val rest = key.removePrefix(p).trim()
            dict[rest]?.let { return "$p$it" }
        }
        when {
            key.endsWith("…") -> dict[key.removeSuffix("…").trim()]?.let { return "$it…" }
            key.endsWith("...") -> dict[key.removeSuffix("...").trim()]?.let { return "$it..." }
        }
        // Text joined by bullets: translate each part when possible.
        val bulletSeparators = listOf(" • ", " · ", "  ·  ")
        // Each part is translated recursively and the parts are rejoined only if at least one
        // changed. Otherwise the next separator is tried. Untranslated parts are kept trimmed.
        for (sep in bulletSeparators) {
            if (!key.contains(sep)) continue
            val parts = key.split(sep)
            var anySingle = false
            val translated = parts.map { part ->
                val p = part.trim()
                val t = translateText(context, p, lang)
                if (t != p) anySingle = true
                t
            }
            if (anySingle) return translated.joinToString(sep)
        }
        return raw
    }

    /**
     * For a non-English language, this marks the root and translates it. For English, it walks
     * again only if this root or its window root was marked, restoring the saved source text. The
     * flag is cleared once no marked roots remain.
     */
    fun applyToViewTree(root: View) {
        val ctx = root.context ?: return
        val lang = activeLanguageCode(ctx)
        if (lang != "en") {
            hasAppliedNonEnglish = true
            translatedRoots[root] = java.lang.Boolean.TRUE
            walkAndTranslate(root, ctx, lang)
        } else if (hasAppliedNonEnglish) {
            // Removal applies only to the root passed in; a marked window root stays marked while
            // its subtrees are restored.
            if (translatedRoots.remove(root) == true || translatedRoots.containsKey(root.rootView)) {
                walkAndTranslate(root, ctx, lang)
                if (translatedRoots.isEmpty()) {
                    hasAppliedNonEnglish = false
                }
            }
        }
    }

    private fun walkAndTranslate(view: View, context: Context, lang: String) {
        if (view is TextView) {
            translateTextView(view, context, lang)
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                walkAndTranslate(view.getChildAt(i), context, lang)
            }
        }
    }

    /**
     * If the current value equals the translation written last time, the saved original is the
     * source. Otherwise the app set new text, which becomes the new source. Example: "Search" was
     * translated to "Buscar". The next pass sees "Buscar", matches it, and uses "Search" again; if
     * the app sets "Filter", that becomes the source.
     */
    private fun translateTextView(view: TextView, context: Context, lang: String) {
        val hintBefore = view.hint?.toString()
        if (!hintBefore.isNullOrBlank()) {
            val hintSrc =
                if (hintBefore == lastTranslatedHintByView[view]) {
                    originalHintByView[view] ?: hintBefore
                } else {
                    originalHintByView[view] = hintBefore
                    hintBefore
                }
            val hintNew = if (lang == "en") hintSrc else translateText(context, hintSrc, lang)
            if (hintNew != hintBefore) {
                // In English the last-written value is dropped, so the restored source is treated
                // as the app's own text on later passes.
                if (lang == "en") lastTranslatedHintByView.remove(view) else lastTranslatedHintByView[view] = hintNew
                view.hint = hintNew
            }
        }

        // EditText content is left as is; only its hint is translated.
        if (view is EditText) return
        val textBefore = view.text?.toString()
        if (textBefore.isNullOrBlank()) return
        val textSrc =
            if (textBefore == lastTranslatedTextByView[view]) {
                originalTextByView[view] ?: textBefore
            } else {
                originalTextByView[view] = textBefore
                textBefore
            }
        val newText = if (lang == "en") textSrc else translateText(context, textSrc, lang)
        // Writing only on change keeps the repeated passes from the layout listener from setting
        // text that is already correct.
        if (newText != textBefore) {
            if (lang == "en") lastTranslatedTextByView.remove(view) else lastTranslatedTextByView[view] = newText
            view.text = newText
        }
    }

    /**
     * Translates immediately, then adds one layout listener per decor. The listener holds the
     * activity and decor only weakly and does nothing once the activity is finishing or destroyed.
     */
    fun installOnActivity(activity: Activity) {
        val decor = activity.window?.decorView ?: return
        applyToViewTree(decor)
        if (!attachedRoots.containsKey(decor)) {
            val activityRef = WeakReference(activity)
            val decorRef = WeakReference(decor)
            val l =
                ViewTreeObserver.OnGlobalLayoutListener {
                    val a = activityRef.get()
                    val d = decorRef.get()
                    if (a != null && d != null && !a.isFinishing && !a.isDestroyed) {
                        applyToViewTree(d)
                    }
                }
            attachedRoots[decor] = l
            decor.viewTreeObserver.addOnGlobalLayoutListener(l)
        }
    }

    /**
     * Forces the next activeLanguageCode call to reread app_language from preferences.
     */
    fun invalidateLanguageCache() {
        cachedRawLanguage = null
    }
}
