/*
 * OkHttp event listener that keeps AccountApiClient.seenKeys in step with calls in flight. A
 * starting call is added and an ending or failed call is removed. The account_web_sync_enabled
 * preference is read from iptv_player_prefs, with true as the default. When it is off, a starting
 * call is cancelled instead of added. Every access to the set is synchronized on the set itself.
 */
package tv.mitalin.iptv.data;

import android.content.Context;

import java.io.IOException;
import java.util.Set;


public final class WebSyncSocketListener extends okhttp3.EventListener {
    public final Context context;

    public WebSyncSocketListener(Context context) {
        this.context = context;
    }

    @Override
    public final void callStart(okhttp3.Call webSocket) {
        Set<okhttp3.Call> seenKeys = AccountApiClient.seenKeys;
        Context context = this.context;
        boolean enabled;
        // the call is tracked only while account web sync is enabled, otherwise it is cancelled
        synchronized (seenKeys) {
            enabled = context.getSharedPreferences("iptv_player_prefs", Context.MODE_PRIVATE).getBoolean("account_web_sync_enabled", true);
            if (enabled) {
                seenKeys.add(webSocket);
            }
        }
        if (!enabled) {
            webSocket.cancel();
        }
    }

    @Override
    public final void callEnd(okhttp3.Call webSocket) {
        Set seenKeys = AccountApiClient.seenKeys;
        synchronized (seenKeys) {
            // Removing a call that was never added, such as one cancelled at start, leaves the set
            // unchanged.
            seenKeys.remove(webSocket);
        }
    }

    @Override
    public final void callFailed(okhttp3.Call webSocket, IOException e) {
        Set seenKeys = AccountApiClient.seenKeys;
        synchronized (seenKeys) {
            seenKeys.remove(webSocket);
        }
    }
}
