/*
 * Applies one enum option, picked by index, to a theme preview. The other two of theme, logo
 * background and design style are kept from the current selection. The kind says which of the
 * three the options list holds, and the secondary constructor fixes it at 2 for theme choices.
 */
package app.settings

import kotlin.enums.EnumEntries
import app.ui.DesignStyleChoice
import app.ui.LogoBackgroundChoice
import app.ui.ThemeChoice
import app.ui.AppearanceSelection

class AppearanceChoiceLambda(
    private val preview: ThemePreviewView,
    private val selection: AppearanceSelection,
    private val options: EnumEntries<*>,
    private val kind: Int,
) : (Int) -> Unit {
    constructor(preview: ThemePreviewView, options: EnumEntries<*>, selection: AppearanceSelection) : this(
        preview = preview,
        selection = selection,
        options = options,
        kind = 2,
    )

    /**
     * The index must be within options, and the options must be the enum type that the kind
     * expects, or the cast fails.
     */
    override fun invoke(index: Int) {
        when (kind) {
            1 -> { val option = options[index] as LogoBackgroundChoice; preview.applyTheme(selection.theme, option, selection.style) }
            2 -> { val option = options[index] as ThemeChoice; preview.applyTheme(option, selection.logos, selection.style) }
            else -> { val option = options[index] as DesignStyleChoice; preview.applyTheme(selection.theme, selection.logos, option) }
        }
    }
}
