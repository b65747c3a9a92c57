package app.ui

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import tv.mitalin.iptv.R

/**
 * The device appearance (prefs "device_appearance": theme, design style, logo background), the
 * theme it applies to screens, and the colours and row backgrounds that follow from it.
 */
object AppearanceHelper {

    private const val PREFS = "device_appearance"

    /** The stored appearance; unknown or missing ids fall back to Blue, Original and Standard. */
    @JvmStatic
    fun loadAppearance(context: Context): AppearanceSelection {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val theme = prefs.getString("theme", null)
        val logos = prefs.getString("logo_background", null)
        val style = prefs.getString("design_style", null)
        return AppearanceSelection(
            ThemeChoice.entries.firstOrNull { it.id == theme } ?: ThemeChoice.BLUE,
            LogoBackgroundChoice.entries.firstOrNull { it.id == logos } ?: LogoBackgroundChoice.ORIGINAL,
            DesignStyleChoice.entries.firstOrNull { it.id == style } ?: DesignStyleChoice.STANDARD,
        )
    }

    @JvmStatic
    fun load(context: Context): AppearanceSelection = loadAppearance(context)

    @JvmStatic
    fun getAppearance(context: Context): AppearanceSelection = loadAppearance(context)

    @JvmStatic
    fun currentTheme(context: Context): AppearanceSelection = loadAppearance(context)

    @JvmStatic
    fun getDisplayMode(context: Context): AppearanceSelection = loadAppearance(context)

    @JvmStatic
    fun settings(context: Context): AppearanceSelection = loadAppearance(context)

    @JvmStatic
    fun prefs(context: Context): AppearanceSelection = loadAppearance(context)

    /** Sets the app theme with the colour theme's overlay; call before super.onCreate. */
    @JvmStatic
    fun applyTheme(activity: Activity, theme: ThemeChoice) {
        activity.setTheme(R.style.Theme_Mitalin)
        activity.theme.applyStyle(theme.overlay, true)
    }

    /** Reapplies the stored theme and repaints the window background in its page colour. */
    @JvmStatic
    fun refreshActivityStyle(activity: Activity) {
        applyTheme(activity, loadAppearance(activity).theme)
        activity.window?.decorView?.setBackgroundColor(resolveThemeColor(activity, R.attr.themePage, Color.parseColor("#0E131D")))
    }

    /** The colour a theme attribute holds, or [fallback] when the theme does not set it. */
    @JvmStatic
    fun resolveThemeColor(context: Context, attr: Int, fallback: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return fallback
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) return value.data
        if (value.resourceId != 0) return runCatching { ContextCompat.getColor(context, value.resourceId) }.getOrDefault(fallback)
        return fallback
    }

    @JvmStatic
    fun resolveColorWithFallback(context: Context, attr: Int, fallback: Int): Int = resolveThemeColor(context, attr, fallback)

    @JvmStatic
    fun resolveColor(context: Context, attr: Int, fallback: Int): Int = resolveThemeColor(context, attr, fallback)

    @JvmStatic
    fun resolveAttrColor(context: Context, attr: Int, fallback: Int): Int = resolveThemeColor(context, attr, fallback)

    @JvmStatic
    fun isMatteStyle(style: DesignStyleChoice): Boolean =
        style == DesignStyleChoice.MATTE || style == DesignStyleChoice.MATTE_LAYERED

    /** Row background of a design style; transparent guides use the glass rows. */
    @JvmStatic
    fun getStyleBackgroundRes(style: DesignStyleChoice, transparent: Boolean): Int = when {
        transparent || style == DesignStyleChoice.GLASS -> R.drawable.style_row_glass
        isMatteStyle(style) -> R.drawable.style_row_matte
        else -> R.drawable.style_row_solid
    }

    @JvmStatic
    fun rowBackground(style: DesignStyleChoice, transparent: Boolean): Int = getStyleBackgroundRes(style, transparent)

    @JvmStatic
    fun getStyleIconRes(style: DesignStyleChoice): Int = getStyleBackgroundRes(style, false)

    @JvmStatic
    fun getStyleSelectorRes(style: DesignStyleChoice): Int = getStyleBackgroundRes(style, false)

    @JvmStatic
    fun setViewBackgroundRes(view: View, resId: Int) {
        view.setBackgroundResource(resId)
    }

    @JvmStatic
    fun applyBackground(view: View, resId: Int) = setViewBackgroundRes(view, resId)

    /** Width of the category rail in dp: the broadcast style has a narrower rail. */
    @JvmStatic
    fun getStyleHeightDp(style: DesignStyleChoice): Int = if (style == DesignStyleChoice.BROADCAST) 200 else 240

    @JvmStatic
    fun sidebarWidthDp(style: DesignStyleChoice): Int = getStyleHeightDp(style)

    /** Text colours of a selected row: dark on the bright solid/glass focus, white on matte. */
    @JvmStatic
    fun createSelectorColors(style: DesignStyleChoice, textColor: Int): ColorStateList {
        val focused = if (isMatteStyle(style)) Color.WHITE else Color.parseColor("#0B0D12")
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf()),
            intArrayOf(focused, textColor),
        )
    }

    /** Text colours of a plain row: [normalColor], and the focused colour when focused. */
    @JvmStatic
    fun createFocusColors(style: DesignStyleChoice, normalColor: Int): ColorStateList = createSelectorColors(style, normalColor)

    /** Puts the logo background of [logos] behind a logo view: none, light or dark. */
    @JvmStatic
    fun setLogoStyle(view: View, logos: LogoBackgroundChoice) {
        val density = view.resources.displayMetrics.density
        view.background = when (logos) {
            LogoBackgroundChoice.ORIGINAL -> null
            LogoBackgroundChoice.LIGHT -> GradientDrawable().apply {
                cornerRadius = 6 * density
                setColor(Color.parseColor("#F2F5F7FA"))
            }
            LogoBackgroundChoice.DARK -> GradientDrawable().apply {
                cornerRadius = 6 * density
                setColor(Color.parseColor("#FF1A1F29"))
            }
        }
    }
}
