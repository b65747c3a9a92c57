/*
 * RecyclerView holder that only wraps an item view, adding no fields or binding logic.
 */
package app.addon.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class SimpleViewHolder extends RecyclerView.ViewHolder {
    public SimpleViewHolder(View itemView) {
        super(itemView);
    }
}
