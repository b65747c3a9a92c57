/*
 * The mode picks the behaviour. Mode 0 re-renders a newly created directory through the renderer
 * held in the Ref. Modes 1 and 2 test the Ref's string for a case-insensitive prefix or suffix.
 */
package app.ui

import java.io.File

class PathFilterCallback(
    private val renderRef: kotlin.jvm.internal.Ref.ObjectRef<Any?>,
    private val mode: Int,
) : (Any?) -> Any {

    override fun invoke(op: Any?): Any {
        return when (mode) {
            0 -> {
                val created = op as File
                (renderRef.element!! as (File, Boolean) -> Unit).invoke(created, true)
                // Returns Unit because the declared result type is Any.
                Unit
            }
            1 -> {
                // An empty prefix gives false rather than true; for example, "Movies" with prefix
                // "mov" gives true.
                val prefix = op as String
                (if (prefix.length > 0) (renderRef.element as String).startsWith(prefix, true) else false)
            }
            else -> {
                // Same rule for suffixes: "clip.MKV" ends with "mkv" when case is ignored, and an
                // empty suffix gives false.
                val suffix = op as String
                (if (suffix.length > 0) {
                    (renderRef.element as String).endsWith(suffix, true)
                } else {
                    false
                })
            }
        }
    }
}
