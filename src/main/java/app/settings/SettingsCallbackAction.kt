/*
 * Serves as a four-argument callback whose behaviour is chosen by kind. Kind 0 takes a playlist
 * id, group id, name and flag, and notifies the activity. It then either opens the add-to-group
 * dialog or shows the custom group detail. Every other kind acts as a SQLite cursor factory for
 * the SupportSQLiteQuery held in target.
 */
package app.settings

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteCursorDriver
import android.database.sqlite.SQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import androidx.sqlite.db.SupportSQLiteProgram
import tv.mitalin.iptv.ui.settings.SettingsHubActivity

internal class SettingsCallbackAction(
    private val kind: Int,
    private val target: Any,
) : (Any?, Any?, Any?, Any?) -> Any? {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Any? {
        return when (kind) {
            0 -> {
                // Arguments are cast without checks, so a wrong type throws ClassCastException.
                val playlistId = (p1 as Number).toLong()
                val newGroupId = p2 as String
                val name = p3 as String
                val promptAdd = p4 as Boolean
                val activity = target as SettingsHubActivity
                activity.onSettingsChanged()
                if (promptAdd) {
                    ChannelDialogs.showAddToGroupDialog(activity, playlistId, newGroupId, name, GroupActionCallback(activity, playlistId, newGroupId, 5))
                } else { SettingsHubActivity.showCustomGroupDetail(activity, playlistId, newGroupId, "cg:add") }
                Unit
            }
            else -> {
                // Cursor factory: binds the query's arguments before the cursor is created
                val driver = p2 as SQLiteCursorDriver
                val editTable = p3 as String?
                val query = p4 as SQLiteQuery?
                val program = query!!
                (target as SupportSQLiteQuery).bindTo(object : SupportSQLiteProgram {
                    override fun bindNull(index: Int) = program.bindNull(index)
                    override fun bindLong(index: Int, value: Long) = program.bindLong(index, value)
                    override fun bindDouble(index: Int, value: Double) = program.bindDouble(index, value)
                    override fun bindString(index: Int, value: String) = program.bindString(index, value)
                    override fun bindBlob(index: Int, value: ByteArray) = program.bindBlob(index, value)
                    override fun clearBindings() = program.clearBindings()
                    override fun close() = program.close()
                })
                SQLiteCursor(driver, editTable, query)
            }
        }
    }
}
