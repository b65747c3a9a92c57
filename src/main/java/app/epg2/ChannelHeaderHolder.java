/*
 * RecyclerView view holder whose item view is the given FrameLayout, also keeping a separate
 * TextView reference for the header label.
 */
package app.epg2;

import android.widget.FrameLayout;
import android.widget.TextView;

public final class ChannelHeaderHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
    public final FrameLayout container;
    public final TextView label;
    public ChannelHeaderHolder(FrameLayout container, TextView label) {
        super(container);
        this.container = container;
        this.label = label;
    }
}
