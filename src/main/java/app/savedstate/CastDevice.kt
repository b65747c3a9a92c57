/*
 * Builds a saved-state Bundle in one of two modes fixed at construction: mode 0 registers itself
 * with the registry under the Restarter key and saves its string set as classes_to_restore, while
 * mode 1 keeps a host, calls getDelegate and returns an empty bundle.
 */
package app.savedstate

import android.os.Bundle
import app.savedstate.d_2
import app.savedstate.e_2
import j.k

class CastDevice : d_2 {
    val kind: Int
    val data: Any

    constructor(registry: e_2) : this(0, mutableSetOf<String>()) {
        registry.c("androidx.savedstate.Restarter", this)
    }

    constructor(host: k) : this(1, host)

    private constructor(kind: Int, data: Any) {
        this.kind = kind
        this.data = data
    }

    override fun a(): Bundle {
        val bundle = Bundle()
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val classes = data as MutableSet<String>
                bundle.putStringArrayList("classes_to_restore", ArrayList(classes))
            }
            else -> {
                val host = data as k
                host.getDelegate()
            }
        }
        return bundle
    }
}
