package tv.mitalin.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReminderPrefs {
    public final SharedPreferences prefs;

    public ReminderPrefs(Context context) {
        // reminder_prefs is readable only by this app.
        this.prefs = context.getSharedPreferences("reminder_prefs", Context.MODE_PRIVATE);
    }
}
