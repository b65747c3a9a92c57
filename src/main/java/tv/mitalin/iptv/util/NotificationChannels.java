/*
 * Builds the background-playback notification channel with importance 2 (IMPORTANCE_LOW) and
 * clears a channel's sound by setting a null sound and null attributes.
 */
package tv.mitalin.iptv.util;

import android.app.NotificationChannel;

public abstract class NotificationChannels {
    public static NotificationChannel createChannel() {
        return new NotificationChannel("background_playback_channel", "Background Playback", 2);
    }

    public static void clearSound(NotificationChannel notificationChannel) {
        notificationChannel.setSound(null, null);
    }
}
