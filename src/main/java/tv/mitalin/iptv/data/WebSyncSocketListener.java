package tv.mitalin.iptv.data;

import android.content.Context;

import java.io.IOException;
import java.util.Set;

import calls.HttpCall;
import http.SocketListener;

/**
 * Keeps AccountApiClient.seenKeys matching the open sockets. A socket is added on open and removed
 * on close or failure.
 */
public final class WebSyncSocketListener extends SocketListener {
    public final Context context;

    public WebSyncSocketListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onOpen(HttpCall webSocket) {
        Set seenKeys = AccountApiClient.seenKeys;
        Context context = this.context;
        boolean enabled;
        // the call is tracked only while account web sync is enabled, otherwise it is cancelled
        synchronized (seenKeys) {
            // The preference is read inside the lock, so the check and the add happen together. An
            // unset preference counts as enabled.
            enabled = context.getSharedPreferences("iptv_player_prefs", 0).getBoolean("account_web_sync_enabled", true);
            if (enabled) {
                seenKeys.add(webSocket);
            }
        }
        if (!enabled) {
            // Cancelling happens outside the lock, and a cancelled socket is never added to
            // seenKeys.
            webSocket.cancel();
        }
    }

    @Override
    public final void onClosed(HttpCall webSocket) {
        Set seenKeys = AccountApiClient.seenKeys;
        synchronized (seenKeys) {
            seenKeys.remove(webSocket);
        }
    }

    @Override
    public final void onFailure(HttpCall webSocket, IOException e) {
        Set seenKeys = AccountApiClient.seenKeys;
        synchronized (seenKeys) {
            seenKeys.remove(webSocket);
        }
    }
}
