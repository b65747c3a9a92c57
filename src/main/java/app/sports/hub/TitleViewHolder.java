/*
 * Holder whose whole item view is a single TextView, also kept as titleView for setting the title.
 */
package app.sports.hub;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class TitleViewHolder extends RecyclerView.ViewHolder {
    public final TextView titleView;

    public TitleViewHolder(TextView textView) {
        super(textView);
        this.titleView = textView;
    }
}
