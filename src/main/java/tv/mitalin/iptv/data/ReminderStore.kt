/*
 * Keeps all reminders as one JSON array string under the key "reminders" in private shared
 * preferences. Every change reads the whole list, edits it and writes it back with apply.
 */
package tv.mitalin.iptv.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class ReminderStore(context: Context) {
    val prefs = context.getSharedPreferences("reminders", Context.MODE_PRIVATE)
    private val gson = Gson()

    fun addReminder(reminder: Reminder) {
        val list = getReminders().toMutableList()
        // A reminder counts as a duplicate if it has the same playlist, stream and start time; its
        // id is not compared, and duplicates are dropped silently.
        if (list.none { it.playlistId == reminder.playlistId && it.streamId == reminder.streamId && it.startUnix == reminder.startUnix }) {
            list.add(reminder)
            prefs.edit().putString("reminders", gson.toJson(list)).apply()
        }
    }

    fun removeReminder(id: Long) {
        // An unknown id rewrites the list unchanged.
        prefs.edit().putString("reminders", gson.toJson(getReminders().filter { it.id != id })).apply()
    }

    fun getReminders(): List<Reminder> {
        val json = prefs.getString("reminders", "[]") ?: "[]"
        return try {
            // Unreadable or null JSON yields an empty list, so the next add replaces the stored
            // value.
            gson.fromJson(json, object : TypeToken<List<Reminder>>() {}.type) ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    companion object
}
