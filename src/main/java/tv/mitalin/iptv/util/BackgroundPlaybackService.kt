/*
 * Keeps live playback running in the background. onCreate takes a partial wake lock and a Wi-Fi
 * lock, onStartCommand posts a silent ongoing notification titled with PlaybackState's current
 * channel and moves the service to the foreground, and onDestroy releases both locks. A start
 * intent with the stop action ends the service instead. The companion instance lets other code
 * reach the running service while it exists.
 */
package tv.mitalin.iptv.util

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import android.content.pm.ServiceInfo
import androidx.core.app.ServiceCompat
import tv.mitalin.iptv.R

class BackgroundPlaybackService : Service() {
    companion object {
        @Volatile
        var instance: BackgroundPlaybackService? = null
    }

    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        
        // If acquiring fails, wakeLock stays null and the service runs without it; onDestroy
        // handles null.
        try {
            if (wakeLock == null) {
                val pm = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                // The partial lock keeps the CPU awake with the screen off and is acquired without
                // a timeout. It is not reference-counted, so the single release in onDestroy frees
                // it.
                val lock = pm?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MitalinIPTV:BackgroundPlaybackWakeLock")?.apply {
                    setReferenceCounted(false)
                }
                lock?.acquire()
                wakeLock = lock
            }
        } catch (t: Throwable) {}

        try {
            if (wifiLock == null) {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // High-performance mode also holds with the screen off or in the background,
                // which low-latency mode does not; from API 34 the system treats it as low-latency.
                val lockType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                } else {
                    @Suppress("DEPRECATION")
                    WifiManager.WIFI_MODE_FULL_HIGH_PERF
                }
                val lock = wm?.createWifiLock(lockType, "MitalinIPTV:BackgroundPlaybackWifiLock")?.apply {
                    setReferenceCounted(false)
                }
                lock?.acquire()
                wifiLock = lock
            }
        } catch (t: Throwable) {}
    }

    override fun onDestroy() {
        try {
            // Each lock is copied to a local and released only while still held; the field is
            // cleared either way.
            val lock = wakeLock
            if (lock != null && lock.isHeld) lock.release()
        } catch (t: Throwable) {}
        wakeLock = null
        
        try {
            val lock = wifiLock
            if (lock != null && lock.isHeld) lock.release()
        } catch (t: Throwable) {}
        wifiLock = null
        
        // Cleared only if it still points to this service, so a newer registered instance is not
        // wiped.
        if (instance == this) instance = null
        super.onDestroy()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop request ends the service before any notification is posted.
        if (intent?.action == "tv.mitalin.iptv.action.STOP_BACKGROUND_PLAYBACK") {
            stopSelf()
            return START_NOT_STICKY
        }
        
        try {
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist only from API 26, and there the builder's channel id
            // below must name a registered channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val ch = NotificationChannels.createChannel()
                NotificationChannels.clearSound(ch)
                nm.createNotificationChannel(ch)
            }
            
            // A null channel, a null name or a blank name such as "  " all fall back to the
            // unknown_channel string.
            val channelName = PlaybackState.currentChannel?.name?.takeIf { !it.isBlank() } ?: getString(R.string.unknown_channel)
            
            val builder = NotificationCompat.Builder(this, "background_playback_channel")
                .setContentTitle(channelName)
                .setContentText("Playing in background")
                .setSmallIcon(R.drawable.notification_smallicon)
                .setOngoing(true)
                .setSilent(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                
            val notification = builder.build()
            
            // The media-playback service type can only be passed from API 29; older versions use
            // the two-argument call with the same notification id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, 9402, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
            } else {
                startForeground(9402, notification)
            }
        } catch (t: Throwable) {
            // Any failure while building the notification or going foreground stops the service,
            // and onDestroy then releases the locks.
            stopSelf()
        }
        
        // Not restarted by the system after being killed; failures above stop the service and still
        // reach here.
        return START_NOT_STICKY
    }

    /**
     * Returning null makes the service start-only, so clients can't bind to it.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
