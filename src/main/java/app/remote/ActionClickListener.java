/*
 * Click handler that sends one remote key through RemoteDialogs.sendKey for the stored activity,
 * device and text view. Kind 0 sends "toggle_favourite" and any other kind sends "go_live", both
 * with zero numeric arguments.
 */
package app.remote;

import android.view.View;
import android.widget.TextView;

public final class ActionClickListener implements android.view.View.OnClickListener {
    public final int kind;
    public final TextView view;
    public final androidx.appcompat.app.AppCompatActivity host;
    public final DiscoveryManager device;

    public ActionClickListener(TextView view, androidx.appcompat.app.AppCompatActivity host, DiscoveryManager device, int kind) {
        this.kind = kind;
        this.view = view;
        this.host = host;
        this.device = device;
    }

    @Override
    public final void onClick(View it) {
        switch (this.kind) {
            case 0:
                RemoteDialogs.sendKey(this.host, this.device, this.view, "toggle_favourite", 0, 0L, 0.0F);
                break;

            default:
                RemoteDialogs.sendKey(this.host, this.device, this.view, "go_live", 0, 0L, 0.0F);
                break;
        }
    }
}
