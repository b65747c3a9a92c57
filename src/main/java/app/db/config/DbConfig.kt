/*
 * Immutable holder bundling a context, optional name, a callback and two boolean flags.
 */
package app.db.config

import android.content.Context
import androidx.recyclerview.widget.j_2

class DbConfig(
    val context: Context,
    val name: String?,
    val callback: j_2,
    val migrationAllowed: Boolean,
    val crossProcess: Boolean,
)
