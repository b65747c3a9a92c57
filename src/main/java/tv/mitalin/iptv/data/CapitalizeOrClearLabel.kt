/*
 * Acts as a one-argument function whose behaviour is picked by mode: mode 0 marks playlist
 * settings as having a dirty label, and any other mode capitalizes the first letter of a word.
 */
package tv.mitalin.iptv.data

import java.util.Locale

class CapitalizeOrClearLabel(private val mode: Int) : kotlin.jvm.functions.Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (mode) {
            0 -> {
                val settings = value as PlaylistSettingsManager.PlaylistSettings
                // Settings that are already dirty come back as the same instance, not a copy.
                return if (!settings.labelDirty) settings.copy(labelDirty = true) else settings
            }
            else -> {
                val value = value as String
                // Words that already contain an uppercase letter are left as they are.
                if (value.any { it in 'A'..'Z' }) return value
                // For example "news" becomes "News", while "NBC" or "iTV" has already been
                // returned unchanged by the check above.
                return value.replaceFirstChar { current ->
                    if (current.isLowerCase()) current.titlecase(Locale.ROOT) else current.toString()
                }
            }
        }
    }

    companion object {
        @JvmField
        val CAPITALIZE_WORD = CapitalizeOrClearLabel(1)
    }
}
