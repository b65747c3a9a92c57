/*
 * Runs a stored directory renderer on one folder when invoked as a click callback; the renderer is
 * read from a shared reference at call time.
 */
package app.ui

import java.io.File
import kotlin.jvm.internal.Ref

class DirCallback(val renderDirRef: Ref.ObjectRef<((File, Boolean) -> Unit)?>, val dir: File, val kind: Int) : () -> Unit  {
    override fun invoke() {
        when (kind) {
            0 -> {
                // Reading the reference here lets the renderer be assigned after this callback is
                // built; a still-null reference fails with UninitializedPropertyAccessException.
                val renderDir = renderDirRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property renderDir has not been initialized")
                renderDir(dir, true)
            }

            else -> {
                val renderDir = renderDirRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property renderDir has not been initialized")
                renderDir(dir, true)
            }
        }

    }
}
