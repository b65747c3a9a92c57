package tv.mitalin.iptv.data;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReminderPrefs {
    public final SharedPreferences prefs;

    public ReminderPrefs(Context context) {
        // Mode 0 is Context.MODE_PRIVATE, so reminder_prefs is readable only by this app.
        this.prefs = context.getSharedPreferences("reminder_prefs", 0);
    }
}
