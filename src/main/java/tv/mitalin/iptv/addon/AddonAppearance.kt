/*
 * Reads the saved appearance settings from AddonLayoutStore and pushes them onto Android resources
 * and view trees. applyLocale sets the JVM default locale, updates the resource configuration of
 * the context and its application context, and passes the language list to AppCompat. For an
 * activity, it then retranslates the decor view. apply recolors backgrounds for AMOLED, swaps
 * TextView typefaces, then runs AppUiTranslator over the same root. Both of those tree passes go
 * through walk.
 */
package tv.mitalin.iptv.addon

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.graphics.toColorInt
import androidx.core.os.LocaleListCompat
import java.util.Locale

/** Applies the addon area's app-wide appearance settings (accent theme, font, AMOLED, language). */
object AddonAppearance {

    /** Applies the user's UI language for [context]. */
    fun applyLocale(context: Context) {
        val lang = AddonLayoutStore(context).appLanguage
        // "no" becomes "nb,no" so Norwegian Bokmål is tried before the generic tag, and "zh"
        // becomes "zh-CN,zh".
        val tag = when (lang) { "no" -> "nb,no"; "zh" -> "zh-CN,zh"; else -> lang }
        // An empty list for "system" or a blank value lets AppCompat follow the device language.
        val localeList = if (lang != "system" && lang.isNotBlank()) LocaleListCompat.forLanguageTags(tag) else LocaleListCompat.getEmptyLocaleList()
        // Failures while updating resources are swallowed, so setApplicationLocales below still
        // runs.
        runCatching {
            val locale = when {
                // English is used when the system configuration reports no first locale.
                lang == "system" || lang.isBlank() ->
                    (Resources.getSystem().configuration.locales.get(0) ?: Locale.ENGLISH)
                else -> {
                    // This is the single-tag form of the mapping above, for example "zh" gives
                    // Locale zh-CN.
                    val langTag = when (lang) { "no" -> "nb"; "zh" -> "zh-CN"; else -> lang }
                    Locale.forLanguageTag(langTag)
                }
            }
            Locale.setDefault(locale)
            val res = context.resources
            @Suppress("DEPRECATION")
            res.updateConfiguration(Configuration(res.configuration).apply { setLocale(locale) }, res.displayMetrics)
            val appCtx = context.applicationContext
            // The second update is skipped when the context already is the application context.
            if (appCtx != null && appCtx !== context) {
                val appRes = appCtx.resources
                @Suppress("DEPRECATION")
                appRes.updateConfiguration(Configuration(appRes.configuration).apply { setLocale(locale) }, appRes.displayMetrics)
            }
        }
        AppCompatDelegate.setApplicationLocales(localeList)
        if (context is android.app.Activity) {
            val root = context.window?.decorView
            if (root != null) AppUiTranslator.applyToViewTree(root)
        }
    }

    /**
     * Any unlisted or empty theme name falls through to cyan.
     */
    fun accentFor(theme: String): Int = when (theme) {
        "rose" -> "#F27BB0".toColorInt()
        "violet" -> "#9C6BF2".toColorInt()
        "emerald" -> "#2EE67A".toColorInt()
        "jade" -> "#2EE6A8".toColorInt()
        "amber" -> "#F5A93C".toColorInt()
        "crimson" -> "#FF4D6D".toColorInt()
        "gold" -> "#F5C242".toColorInt()
        "ocean" -> "#2E7FE6".toColorInt()
        "arctic_blue" -> "#4FC3F7".toColorInt()
        "rose_gold" -> "#F2A6B6".toColorInt()
        "white" -> "#F5F7FA".toColorInt()
        else -> "#00E5FF".toColorInt() // cyan
    }

    /**
     * With AMOLED both colors are pure black; otherwise the background is a slightly darker shade
     * than the surface.
     */
    fun backgroundFor(amoled: Boolean): Int = if (amoled) Color.BLACK else "#070A10".toColorInt()
    fun surfaceFor(amoled: Boolean): Int = if (amoled) Color.BLACK else "#0E131F".toColorInt()

    fun apply(activity: Activity, rootId: Int, layout: AddonLayoutStore) {
        val root = activity.findViewById<View>(rootId) ?: return
        apply(root, layout)
    }

    /** Applies the appearance settings to the view tree under [root]. */
    fun apply(root: View, layout: AddonLayoutStore) {
        // When AMOLED is off, the root background is left untouched and amoledSurfacesMode has no
        // effect.
        if (layout.amoledMode) {
            root.setBackgroundColor(backgroundFor(true))
            // AMOLED surfaces mode: also turn the dark card background (#0D111A) pure black.
            if (layout.amoledSurfacesMode) walk(root) { v ->
                val cur = v.background
                val surface = "#0D111A".toColorInt()
                // Only plain ColorDrawables with exactly that color are replaced; shapes,
                // gradients and other drawables keep their look.
                if (cur is ColorDrawable && cur.color == surface) v.setBackgroundColor("#000000".toColorInt())
            }
        }
        applyFont(root, layout.appFont)
        AppUiTranslator.applyToViewTree(root)
    }

    /** Tints the background of [view] with [color]. */
    fun tintAccent(view: View, color: Int) {
        view.background?.let { drawable ->
            drawable.setTintList(ColorStateList.valueOf(color))
        }
    }

    private fun applyFont(root: View, font: String) {
        // "default" keeps each view's existing typeface, while an unknown font name forces
        // Typeface.DEFAULT on every TextView.
        if (font == "default") return
        val tf: Typeface = when (font) {
            "serif" -> Typeface.SERIF
            "mono" -> Typeface.MONOSPACE
            "sans" -> Typeface.SANS_SERIF
            else -> Typeface.DEFAULT
        }
        walk(root) { v -> if (v is TextView) v.typeface = tf }
    }

    /**
     * Visits a view before its children, depth first, so the recursion goes as deep as the view
     * tree.
     */
    private fun walk(view: View, block: (View) -> Unit) {
        block(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) walk(view.getChildAt(i), block)
        }
    }
}
