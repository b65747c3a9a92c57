/*
 * Pairs a directory with a label and treats two roots as equal only when both the label and the
 * directory are equal.
 */
package app.ui

import java.io.File

class StorageRoot(
    val dir: File,
    val label: String,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is StorageRoot) {
            return false
        }
        if (label != other.label) {
            return false
        }
        if (dir != other.dir) {
            return false
        }
        return true
    }

    /**
     * The hash uses the same two fields as equals, so equal roots always produce equal hashes.
     */
    override fun hashCode(): Int = label.hashCode() * 31 + dir.hashCode()

    override fun toString(): String = "StorageRoot(label=$label, dir=$dir)"
}
