/*
 * Keeps references to a row's container and its title and subtitle views, so an adapter can fill
 * them directly.
 */
package app.settings;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * View holder for a row with a title and a subtitle.
 */
public final class SourceRowViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;
    public final TextView subtitleView;
    public final LinearLayout container;

    public SourceRowViewHolder(
            LinearLayout container,
            TextView titleView,
            TextView subtitleView
    ) {
        // The container is the view RecyclerView lays out and recycles. The constructor does not
        // check that the two text views sit inside it.
        super(container);
        this.container = container;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
    }
}
