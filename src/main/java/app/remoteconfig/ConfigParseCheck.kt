/*
 * Validator that accepts text only when AppHelpers.parseRemoteConfig returns non-null.
 */
package app.remoteconfig

import app.kotlin.AppHelpers

internal object ConfigParseCheck : (String) -> Boolean {
    override fun invoke(text: String): Boolean {
        return AppHelpers.parseRemoteConfig(text) != null
    }
}
