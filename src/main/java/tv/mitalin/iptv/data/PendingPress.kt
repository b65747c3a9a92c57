/*
 * Pairs a key-down event with a mutable handled flag, and equality covers both fields.
 */
package tv.mitalin.iptv.data

import android.view.KeyEvent

/**
 * A key-down event and whether it has been handled.
 */
class PendingPress(val down: KeyEvent) {
    var handled: Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is PendingPress) return false
        if (down != other.down) return false
        return handled == other.handled
    }

    /**
     * Mixes the same two fields that equals compares, so flipping handled changes the hash too.
     */
    override fun hashCode(): Int = down.hashCode() * 31 + handled.hashCode()

    override fun toString(): String = "PendingPress(down=$down, handled=$handled)"
}
