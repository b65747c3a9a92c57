/*
 * Minimal RecyclerView holder that only wraps a given item view and keeps no other references.
 */
package app.sports.hub;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class PlaceholderViewHolder extends RecyclerView.ViewHolder {
    public PlaceholderViewHolder(View view) {
        super(view);
    }
}
